// Stand-in for OpenCV 5's org.opencv.features.ORB: creates OpenCV 4.9's org.opencv.features2d.ORB.
package org.opencv.features;

/**
 * Only the nine-argument create exists here, unlike OpenCV's ORB, which also has shorter
 * overloads.
 */
public class ORB extends Feature2D {
    public static final int HARRIS_SCORE = org.opencv.features2d.ORB.HARRIS_SCORE;

    private ORB(org.opencv.features2d.ORB orb) {
        super(orb);
    }

    public static ORB create(int nfeatures, float scaleFactor, int nlevels, int edgeThreshold, int firstLevel,
                             int WTA_K, int scoreType, int patchSize, int fastThreshold) {
        return new ORB(org.opencv.features2d.ORB.create(nfeatures, scaleFactor, nlevels, edgeThreshold,
                firstLevel, WTA_K, scoreType, patchSize, fastThreshold));
    }
}
