// Stand-in for OpenCV 5's org.opencv.features.Feature2D, which OpenCV 4.9 keeps in
// org.opencv.features2d: hands each call on to 4.9's detector.
package org.opencv.features;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class Feature2D {
    private final org.opencv.features2d.Feature2D detector;

    protected Feature2D(org.opencv.features2d.Feature2D detector) {
        this.detector = detector;
    }

    public void detectAndCompute(Mat image, Mat mask, MatOfKeyPoint keypoints, Mat descriptors) {
        detector.detectAndCompute(image, mask, keypoints, descriptors);
    }
}
