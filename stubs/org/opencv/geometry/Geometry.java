// Stand-in for OpenCV 5's org.opencv.geometry.Geometry: hands on to OpenCV 4.9's org.opencv.calib3d.Calib3d.
package org.opencv.geometry;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

public class Geometry {
    public static final int RANSAC = Calib3d.RANSAC;

    public static Mat findHomography(MatOfPoint2f srcPoints, MatOfPoint2f dstPoints, int method,
                                     double ransacReprojThreshold, Mat mask) {
        return Calib3d.findHomography(srcPoints, dstPoints, method, ransacReprojThreshold, mask);
    }
}
