// Stand-in for OpenCV's Android loader: loads the native library "opencv_java5" from java.library.path
// (the build puts OpenCV 4.9's Linux library there under that name).
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            System.loadLibrary("opencv_java5");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
