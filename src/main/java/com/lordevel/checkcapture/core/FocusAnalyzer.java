/*
 * Sets the focus flag in Conditions from the variance of the Laplacian over the central part of a
 * frame. It also offers static sharpness measures. The lifecycle methods do nothing.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

public class FocusAnalyzer implements AnalyzerI {
    private static final String TAG = "CheckCapture::FocusAnalyzer:";


    @Override
    public void start() {

    }

    @Override
    public void release() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean analyze(Mat image, Mat modified, Conditions conditions, CaptureEventsI cpm) {
        // Runs only from LEVEL_LOCK_INIT upward. Always returns false.
        if (conditions.isAtLeastLevel(Conditions.LEVEL_LOCK_INIT)) {
            Mat analyzeFrame;
            // The stored gray frame, when present, is measured in place of the input image.
            if (conditions.quarterGrayFrame() != null) {
                analyzeFrame = conditions.quarterGrayFrame();
            } else {
                analyzeFrame = image;
            }
            // Trims one eighth from each side. For a 480x640 frame, dY=60 and dX=80, so rows 60 to
            // 420 and columns 80 to 560 are measured.
            int dY = analyzeFrame.rows() / 8;
            int dX = analyzeFrame.cols() / 8;
            double focus = FocusAnalyzer.maxLaplacianValue(analyzeFrame, dY, analyzeFrame.rows() - dY, dX, analyzeFrame.cols() - dX);
            boolean goodFocus = focus >= conditions.getFocusThreshold();
            conditions.setGoodFocus(goodFocus);
        }

        return false;
    }

	/* Utility methods */

    public static double varianceOfLaplacian(Mat image) {
        Mat lap = new Mat();
        Imgproc.Laplacian(image, lap, CvType.CV_64F);
        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sig = new MatOfDouble();
        Core.meanStdDev(lap, mu, sig);
        double[] stdDev = sig.get(0, 0);
        lap.release();
        mu.release();
        sig.release();
        return stdDev[0] * stdDev[0];
    }

    /**
     * Variance divided by mean for the first channel; a zero mean gives Infinity or NaN in double
     * arithmetic.
     */
    public static double normalizedGraylevelVariance(Mat image) {
        MatOfDouble means = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(image, means, stddev);
        double[] meanVal = means.get(0, 0);
        double[] stdDev = stddev.get(0, 0);
        means.release();
        stddev.release();
        return (stdDev[0] * stdDev[0]) / meanVal[0];
    }

    /**
     * Multi-channel input is treated as BGRA and converted to gray before measuring.
     * Single-channel input is measured directly through the submatrix view.
     */
    public static double maxLaplacianValue(Mat image, int top, int bottom, int left, int right) {
        Mat wall = image.submat(top, bottom, left, right);
        Mat dupe;
        if (image.channels() != 1) {
            dupe = new Mat();
            Imgproc.cvtColor(wall, dupe, Imgproc.COLOR_BGRA2GRAY);
        } else {
            dupe = wall;
        }
        long startTime = System.currentTimeMillis();
        double rv = varianceOfLaplacian(dupe);
        dupe.release();
        wall.release();
        long duration = System.currentTimeMillis() - startTime;
        Log.i(TAG, "Focus Metric = " + rv + " (" + duration + " msec)");
        return rv;
    }
}
