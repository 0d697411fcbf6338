package com.pelvenia.pelvenia_mobile;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, with Robolectric as the Android host: loads OpenCV, sets the reference photo from
 * the file named by -Dreference, then scores the file named by -Dframe as a camera frame's
 * luminance plane. Run it as a test: mvn -q test -Dtest=OpenCvMatcherExample -Dreference=A -Dframe=B
 */
@RunWith(RobolectricTestRunner.class)
public class OpenCvMatcherExample {
    @Test
    public void run() throws Exception {
        System.out.println("init: " + OpenCvMatcher.Companion.init(RuntimeEnvironment.getApplication()));
        OpenCvMatcher matcher = new OpenCvMatcher();
        byte[] reference = Files.readAllBytes(Paths.get(System.getProperty("reference")));
        System.out.println("target: " + matcher.setTargetFromBytes(reference));

        Mat frame = Imgcodecs.imread(System.getProperty("frame"), Imgcodecs.IMREAD_GRAYSCALE);
        byte[] luminance = new byte[frame.cols() * frame.rows()];
        frame.get(0, 0, luminance);
        System.out.println("frame: " + matcher.matchFrame(luminance, frame.cols(), frame.rows(), frame.cols()));
    }
}
