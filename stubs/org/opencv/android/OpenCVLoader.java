// Stand-in for OpenCV's Android loader: OpenCV's Android build ships only Android native
// libraries, so this hands on to openpnp's loader, which carries the host's natives.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
