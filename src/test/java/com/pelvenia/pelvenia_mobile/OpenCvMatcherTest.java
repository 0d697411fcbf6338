/*
 * Drives OpenCvMatcher under Robolectric with synthetic grayscale pictures: each reference is a
 * seeded picture encoded as PNG, and each frame is a packed or row-padded luminance plane. The
 * maps that come back are checked for precision, keypoint counts and status values. The tests
 * cover a matching frame and an unrelated one, release, reference bytes that do not decode, frames
 * with no target, frames too soon or without features, and row stride.
 */
package com.pelvenia.pelvenia_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenCvMatcherTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    /** Loading OpenCV, the job every other one starts behind. */
    @Before
    public void loadOpenCv() {
        // assertTrue fails every test here, before any Mat is created, whenever init reports
        // false.
        assertTrue(OpenCvMatcher.Companion.init(RuntimeEnvironment.getApplication()));
    }

    /** A grayscale picture of random rectangles, the same for the same seed. */
    private static Mat picture(long seed) {
        // Draws 150 filled rectangles on a uniform 128 background, each side 10 to 69 pixels and
        // possibly cut off at the border. The fixed seed makes picture(1) identical on every call,
        // so a reference and a frame can come from separate calls.
        Random random = new Random(seed);
        Mat picture = new Mat(HEIGHT, WIDTH, CvType.CV_8UC1, new Scalar(128));
        for (int i = 0; i < 150; i++) {
            Point corner = new Point(random.nextInt(WIDTH), random.nextInt(HEIGHT));
            Point opposite = new Point(corner.x + 10 + random.nextInt(60), corner.y + 10 + random.nextInt(60));
            // Thickness -1 fills the rectangle instead of outlining it.
            Imgproc.rectangle(picture, corner, opposite, new Scalar(random.nextInt(256)), -1);
        }
        return picture;
    }

    private static byte[] encoded(Mat picture) {
        MatOfByte png = new MatOfByte();
        Imgcodecs.imencode(".png", picture, png);
        return png.toArray();
    }

    private static byte[] luminance(Mat picture) {
        byte[] plane = new byte[WIDTH * HEIGHT];
        // A freshly created CV_8UC1 Mat is continuous, so one get from (0, 0) copies all rows into
        // a packed plane whose stride is WIDTH.
        picture.get(0, 0, plane);
        return plane;
    }

    private static Map<String, Object> score(Mat target, byte[] frame, int rowStride) {
        // A new matcher for each call keeps an earlier frame from making this one too soon, which
        // the skip test shows the matcher tracks.
        OpenCvMatcher matcher = new OpenCvMatcher();
        matcher.setTargetFromBytes(encoded(target));
        return matcher.matchFrame(frame, WIDTH, HEIGHT, rowStride);
    }

    @Test
    public void setsTheReferencePhoto() {
        Map<String, Object> target = new OpenCvMatcher().setTargetFromBytes(encoded(picture(1)));
        assertEquals(true, target.get("ok"));
        assertTrue((Integer) target.get("keypoints") > 0);
        assertEquals(480, target.get("box"));
        assertEquals(WIDTH, target.get("sourceWidth"));
        assertEquals(HEIGHT, target.get("sourceHeight"));
    }

    @Test
    public void scoresAFrameOfTheSamePictureHighAndAnUnrelatedOneLow() {
        Map<String, Object> same = score(picture(1), luminance(picture(1)), WIDTH);
        assertTrue(same.toString(), (Integer) same.get("precision") >= 80);
        assertTrue((Integer) same.get("inliers") > 0);
        assertTrue((Integer) same.get("good") >= (Integer) same.get("inliers"));
        assertTrue((Integer) same.get("frameKp") > 0);
        assertTrue((Integer) same.get("targetKp") > 0);
        assertEquals(480, same.get("box"));

        Map<String, Object> unrelated = score(picture(1), luminance(picture(2)), WIDTH);
        assertTrue(unrelated.toString(), (Integer) unrelated.get("precision") < 20);
    }

    @Test
    public void releasingTheTargetLeavesNoTarget() {
        OpenCvMatcher matcher = new OpenCvMatcher();
        matcher.setTargetFromBytes(encoded(picture(1)));
        matcher.release();
        assertEquals(OpenCvMatcher.NO_TARGET, matcher.matchFrame(luminance(picture(1)), WIDTH, HEIGHT, WIDTH).get("precision"));
    }

    @Test
    public void bytesThatDoNotDecodeKeepTheEarlierTarget() {
        OpenCvMatcher matcher = new OpenCvMatcher();
        int keypoints = (Integer) matcher.setTargetFromBytes(encoded(picture(1))).get("keypoints");
        // Three bytes that do not decode give ok false, and the frame below still scores against
        // the first picture with its keypoint count.
        assertEquals(false, matcher.setTargetFromBytes(new byte[] {1, 2, 3}).get("ok"));
        Map<String, Object> frame = matcher.matchFrame(luminance(picture(1)), WIDTH, HEIGHT, WIDTH);
        assertTrue(frame.toString(), (Integer) frame.get("precision") >= 80);
        assertEquals(keypoints, frame.get("targetKp"));
    }

    @Test
    public void framesWithoutATargetTooSoonOrWithoutFeaturesAreNotScored() {
        OpenCvMatcher matcher = new OpenCvMatcher();
        byte[] featureless = new byte[WIDTH * HEIGHT];
        assertEquals(OpenCvMatcher.NO_TARGET, matcher.matchFrame(featureless, WIDTH, HEIGHT, WIDTH).get("precision"));

        matcher.setTargetFromBytes(encoded(picture(1)));
        byte[] frame = luminance(picture(1));
        // The featureless frame is scored with precision 0 and no keypoints, yet it still makes
        // the very next frame come back SKIPPED, even though that frame matches the target.
        Map<String, Object> flat = matcher.matchFrame(featureless, WIDTH, HEIGHT, WIDTH);
        assertEquals(OpenCvMatcher.SKIPPED, matcher.matchFrame(frame, WIDTH, HEIGHT, WIDTH).get("precision"));
        assertEquals(0, flat.get("precision"));
        assertEquals(0, flat.get("frameKp"));
    }

    @Test
    public void aPaddedRowStrideScoresAsTheUnpaddedFrame() {
        int rowStride = WIDTH + 64;
        byte[] unpadded = luminance(picture(1));
        // The padding holds random bytes from seed 3, so equal results show that the 64 bytes past
        // each row are ignored. Row 1 starts at 704 here and at 640 in the unpadded plane.
        byte[] padded = new byte[rowStride * HEIGHT];
        new Random(3).nextBytes(padded);
        for (int row = 0; row < HEIGHT; row++) {
            System.arraycopy(unpadded, row * WIDTH, padded, row * rowStride, WIDTH);
        }
        assertEquals(score(picture(1), unpadded, WIDTH), score(picture(1), padded, rowStride));
    }
}
