// Stand-in for OpenCV 5's org.opencv.features.DescriptorMatcher: hands each call on to OpenCV 4.9's
// org.opencv.features2d.DescriptorMatcher.
package org.opencv.features;

import java.util.List;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;

/**
 * Only create and knnMatch exist here, unlike OpenCV's DescriptorMatcher, which also has match,
 * radiusMatch, add and train.
 */
public class DescriptorMatcher {
    public static final int BRUTEFORCE_HAMMING = org.opencv.features2d.DescriptorMatcher.BRUTEFORCE_HAMMING;

    private final org.opencv.features2d.DescriptorMatcher matcher;

    private DescriptorMatcher(org.opencv.features2d.DescriptorMatcher matcher) {
        this.matcher = matcher;
    }

    public static DescriptorMatcher create(int matcherType) {
        return new DescriptorMatcher(org.opencv.features2d.DescriptorMatcher.create(matcherType));
    }

    public void knnMatch(Mat queryDescriptors, Mat trainDescriptors, List<MatOfDMatch> matches, int k) {
        matcher.knnMatch(queryDescriptors, trainDescriptors, matches, k);
    }
}
