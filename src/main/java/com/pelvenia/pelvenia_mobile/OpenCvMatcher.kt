package com.pelvenia.pelvenia_mobile

import android.content.Context
import android.util.Log
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.DMatch
import org.opencv.core.KeyPoint
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.features.DescriptorMatcher
import org.opencv.features.Feature2D
import org.opencv.features.ORB
import org.opencv.geometry.Geometry
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import kotlin.math.roundToInt

/**
 * On-device look-alike scoring of camera frames against a reference photo.
 *
 * Classical pipeline: ORB keypoints + descriptors, ratio-test matching, then a RANSAC
 * homography whose inlier geometry gates the score (a good match must be both many and
 * spatially consistent).
 *
 *  - Target and frames are cropped to the same central square box (BOX_FRACTION of the short side).
 *  - Everything normalised to a fixed WORKING size so we don't extract thousands of
 *    full-resolution keypoints every frame.
 *  - Brute-force Hamming matcher with k=2 for the ratio test.
 *  - Throttle: frames arriving faster than MIN_FRAME_MS are reported as SKIPPED.
 *
 * Precision (0..100): ratio-test good matches + RANSAC inlier geometry.
 */
class OpenCvMatcher {
    private var orb: Feature2D? = null
    private var matcher: DescriptorMatcher? = null

    private var targetKeypoints: MatOfKeyPoint? = null
    private var targetDescriptors: Mat? = null
    private var targetSourceWidth = 0
    private var targetSourceHeight = 0

    /** Keypoints detected in the reference photo (0 = no/invalid target loaded). */
    var targetKeypointCount = 0
        private set

    /** Side (px) of the normalised working box the target was resized to. */
    var boxSize = 0
        private set

    private var lastFrameMs = 0L

    private fun ensureInit() {
        if (orb == null) orb = ORB.create(900, 1.2f, 8, 31, 0, 2, ORB.HARRIS_SCORE, 31, 15)
        if (matcher == null) matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING)
    }

    /**
     * Load the reference photo: crop to the centre box and cache its descriptors.
     * Returns target keypoint count, box size and source dimensions.
     */
    fun setTargetFromBytes(bytes: ByteArray): Map<String, Any> {
        ensureInit()
        val encoded = Mat(1, bytes.size, CvType.CV_8UC1)
        encoded.put(0, 0, bytes)
        // Grayscale decoding matches the single-channel luminance frames, so both sides go through
        // the same pipeline.
        val src = Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_GRAYSCALE)
        encoded.release()
        // On decode failure the previously loaded target, if any, stays in place.
        if (src.empty()) {
            src.release()
            Log.w(TAG, "Reference photo could not be decoded")
            return mapOf("ok" to false, "keypoints" to 0, "box" to 0)
        }
        targetSourceWidth = src.cols()
        targetSourceHeight = src.rows()

        val working = normalise(src)
        src.release()

        // Old native buffers are released before being replaced, because Mats hold native memory
        // the GC does not reclaim.
        targetKeypoints?.release()
        targetDescriptors?.release()
        targetKeypoints = MatOfKeyPoint()
        targetDescriptors = Mat()
        val noMask = Mat()
        orb!!.detectAndCompute(working, noMask, targetKeypoints, targetDescriptors)
        targetKeypointCount = targetKeypoints!!.toList().size
        // Always equals WORKING because normalise resizes to that square.
        boxSize = working.cols()
        working.release(); noMask.release()
        Log.i(TAG, "Target ${targetSourceWidth}x${targetSourceHeight} -> box ${boxSize}x${boxSize} kp=$targetKeypointCount")
        return mapOf(
            "ok" to (targetKeypointCount > 0),
            "keypoints" to targetKeypointCount,
            "box" to boxSize,
            "sourceWidth" to targetSourceWidth,
            "sourceHeight" to targetSourceHeight
        )
    }

    /**
     * Score one camera frame (Y/luminance plane, with row padding) against the loaded target.
     * Frames arriving faster than MIN_FRAME_MS are skipped (returns precision = SKIPPED).
     */
    fun matchFrame(lum: ByteArray, width: Int, height: Int, rowStride: Int): Map<String, Any> {
        ensureInit()
        val tDesc = targetDescriptors
        if (tDesc == null || tDesc.rows() == 0) {
            return score(NO_TARGET, good = 0, inliers = 0, frameKp = 0)
        }
        val now = System.currentTimeMillis()
        // lastFrameMs only advances for processed frames, so a stream of skipped frames never
        // pushes the window forward. The first call always runs because lastFrameMs starts at 0.
        if (now - lastFrameMs < MIN_FRAME_MS) {
            return score(SKIPPED, good = 0, inliers = 0, frameKp = 0)
        }
        lastFrameMs = now

        val frame = Mat(height, width, CvType.CV_8UC1)
        // A rowStride smaller than width is treated as an unpadded buffer whose rows are exactly
        // width bytes apart.
        val stride = if (rowStride >= width) rowStride else width
        val row = ByteArray(width)
        for (r in 0 until height) {
            val off = r * stride
            // Copying stops at the first row the buffer cannot fully supply, so a short buffer is
            // never read past its end.
            if (off + width > lum.size) break
            System.arraycopy(lum, off, row, 0, width)
            frame.put(r, 0, row)
        }
        val working = normalise(frame)
        frame.release()

        val frameKeypoints = MatOfKeyPoint()
        val frameDescriptors = Mat()
        val noMask = Mat()
        orb!!.detectAndCompute(working, noMask, frameKeypoints, frameDescriptors)
        working.release(); noMask.release()
        val frameKp = frameKeypoints.toList().size
        // A featureless frame scores 0 rather than NO_TARGET or SKIPPED.
        if (frameKp == 0 || frameDescriptors.rows() == 0) {
            frameKeypoints.release(); frameDescriptors.release()
            return score(precision = 0, good = 0, inliers = 0, frameKp = 0)
        }

        val knn = ArrayList<MatOfDMatch>()
        matcher!!.knnMatch(frameDescriptors, tDesc, knn, 2)
        val srcIdx = ArrayList<Int>()
        val dstIdx = ArrayList<Int>()
        for (m in knn) {
            val pair = m.toArray()
            m.release()
            // Lowe ratio test: keep the best match only if it is clearly closer than the
            // runner-up. Pairs with fewer than two neighbours, as with a one-descriptor target,
            // are dropped.
            if (pair.size >= 2 && pair[0].distance < RATIO * pair[1].distance) {
                srcIdx.add(pair[0].queryIdx)   // query = frame
                dstIdx.add(pair[0].trainIdx)   // train = target
            }
        }
        val good = srcIdx.size

        // Spatial verification: RANSAC homography, count geometric inliers.
        var inliers = 0
        if (good >= MIN_GOOD) {
            val fk = frameKeypoints.toArray()
            val tk = targetKeypoints!!.toArray()
            val srcPts = ArrayList<Point>(good)
            val dstPts = ArrayList<Point>(good)
            for (i in 0 until good) {
                val qi = srcIdx[i]; val ti = dstIdx[i]
                // Indices are checked against the keypoint arrays before use, and any out-of-range
                // pair is skipped.
                if (qi < fk.size && ti < tk.size) {
                    srcPts.add(Point(fk[qi].pt.x, fk[qi].pt.y))
                    dstPts.add(Point(tk[ti].pt.x, tk[ti].pt.y))
                }
            }
            // A homography needs at least four point correspondences.
            if (srcPts.size >= 4) {
                val srcMat = MatOfPoint2f(); val dstMat = MatOfPoint2f()
                srcMat.fromList(srcPts); dstMat.fromList(dstPts)
                val mask = Mat()
                val h = Geometry.findHomography(srcMat, dstMat, Geometry.RANSAC, RANSAC_REPROJ, mask)
                if (!h.empty() && mask.rows() > 0) {
                    // Non-zero mask entries mark correspondences RANSAC kept as inliers.
                    for (r in 0 until mask.rows()) if (mask.get(r, 0)[0] > 0.5) inliers++
                }
                h.release(); mask.release(); srcMat.release(); dstMat.release()
            }
        }
        frameKeypoints.release(); frameDescriptors.release()

        val inlierRatio = if (good == 0) 0.0 else inliers.toDouble() / good.toDouble()
        val precision = when {
            good < MIN_GOOD -> 0
            // Weak geometry is penalised quadratically. With good=20 and inliers=8 the ratio is
            // 0.40, which gives 16. With good=20 and inliers=15 the ratio is 0.75, which gives 75.
            inliers < MIN_INLIERS || inlierRatio < MIN_INLIER_RATIO -> (inlierRatio * inlierRatio * 100.0).roundToInt()
            else -> (100.0 * inlierRatio).roundToInt()
        }.coerceIn(0, 100)

        Log.d(TAG, "frame kp=$frameKp good=$good inliers=$inliers ratio=$inlierRatio precision=$precision")
        return score(precision, good, inliers, frameKp)
    }

    /**
     * ORB, matcher and boxSize are kept. Afterwards matchFrame returns NO_TARGET until a new
     * target is set.
     */
    fun release() {
        targetKeypoints?.release()
        targetDescriptors?.release()
        targetKeypoints = null
        targetDescriptors = null
        targetKeypointCount = 0
    }

    private fun score(precision: Int, good: Int, inliers: Int, frameKp: Int): Map<String, Any> = mapOf(
        "precision" to precision,
        "good" to good,
        "inliers" to inliers,
        "frameKp" to frameKp,
        "targetKp" to targetKeypointCount,
        "box" to boxSize
    )

    /** Crop to the centre BOX_FRACTION square then resize to WORKING. */
    private fun normalise(src: Mat): Mat {
        // For a 1280x720 frame the short side is 720, so side = 432 and the crop is 432x432 at
        // (424, 144), then resized to 480x480. coerceAtLeast(1) keeps the Rect non-empty for tiny
        // inputs.
        val side = (kotlin.math.min(src.cols(), src.rows()) * BOX_FRACTION).roundToInt().coerceAtLeast(1)
        val x = (src.cols() - side) / 2
        val y = (src.rows() - side) / 2
        val cropped = Mat(src, Rect(x, y, side, side))
        val out = Mat()
        Imgproc.resize(cropped, out, Size(WORKING.toDouble(), WORKING.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        cropped.release()
        return out
    }

    companion object {
        const val NO_TARGET = -1
        const val SKIPPED = -2

        private const val TAG = "OpenCvMatcher"
        private const val WORKING = 480       // working canvas side after box crop
        private const val BOX_FRACTION = 0.6  // centre search box = fraction of short side
        private const val RATIO = 0.75f
        private const val MIN_GOOD = 12
        private const val MIN_INLIERS = 10
        private const val MIN_INLIER_RATIO = 0.45
        private const val RANSAC_REPROJ = 4.0
        private const val MIN_FRAME_MS = 150L

        private var loaded = false
        fun init(context: Context): Boolean {
            // Once loading succeeds, later calls return immediately. A failed load is retried on
            // the next call.
            if (loaded) return true
            // The native library is loaded explicitly before initDebug.
            try { System.loadLibrary("opencv_java5") } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load libopencv_java5.so: $e"); return false
            }
            loaded = try { OpenCVLoader.initDebug() } catch (t: Throwable) {
                Log.e(TAG, "OpenCVLoader.initDebug() threw: $t"); false
            }
            Log.i(TAG, "OpenCV initDebug -> $loaded")
            return loaded
        }
    }
}
