/*
 * Downscales each camera frame and runs it through a fixed chain of analyzers, then scales any
 * drawn overlay back to full size. The constructor sizes two reduced buffers by the decimation
 * factor and builds the chain in order: image, contour, motion, camera, focus, lock, guidance.
 * Each analyzer reads the reduced input and writes into one shared reduced output. All of them
 * share the same Conditions object, so later analyzers see what earlier ones set, such as the lock
 * status that guidance reads. Lifecycle calls are forwarded to every analyzer in the same order.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FrameAnalyzer implements AnalyzerI {
    private static final String TAG = "CC::FrameAnalyzer:";
    private Size choppedSize;
    private Mat choppedMat;
    private Mat scratchChoppedMat;
    private Vector<AnalyzerI> analyzers = new Vector<AnalyzerI>();
    private ContourAnalyzer contourAnalyzer;

    /**
     * Integer division truncates, so a 1280x720 frame with factor 4 gives 320x180 buffers. A
     * factor of zero throws ArithmeticException.
     */
    public FrameAnalyzer(CaptureViewRendererI viewRenderer, CCJavaCameraView frame, int width, int height, int decimationFactor) {
        int dWidth = width/decimationFactor;
        int dHeight = height/decimationFactor;
        choppedSize = new Size(dWidth,dHeight);
        choppedMat = new Mat(choppedSize, CvType.CV_8UC3);
        scratchChoppedMat = new Mat(choppedSize, CvType.CV_8UC3);

        // Order matters: GuidanceAnalyzer is added last, so it reads the lock status that
        // LockAnalyzer wrote during the same frame.
        analyzers.add(new ImageAnalyzer());
        contourAnalyzer = new ContourAnalyzer(dWidth,dHeight);
        analyzers.add(contourAnalyzer);
        analyzers.add(new MotionAnalyzer(frame.getContext()));
        analyzers.add(new CameraAnalyzer(frame));
        analyzers.add(new FocusAnalyzer());
        analyzers.add(new LockAnalyzer());
        analyzers.add(new GuidanceAnalyzer(frame.getContext(), viewRenderer));

    }
    @Override
    public boolean analyze(Mat mat, Mat scratch, Conditions conditions, CaptureEventsI events) {

        // The full-size scratch size is captured first so the reduced output can be scaled back to
        // it at the end.
        Size originalSize = scratch.size();

        long startTime = System.currentTimeMillis();
        // Nearest-neighbour sampling keeps the downscale cheap, and the result goes into the
        // buffer built in the constructor.
        Imgproc.resize(mat, choppedMat, choppedSize, 0, 0, Imgproc.INTER_NEAREST);
        Log.i(TAG, "Frame analyzer resize took " + (System.currentTimeMillis()-startTime) + " msec");

        Mat inputMat = choppedMat;
        Mat outputMat = scratchChoppedMat;

        // The reduced output is cleared only in debug stages; otherwise it keeps whatever earlier
        // frames drew into it.
        if (conditions.getDebugStage()!=Conditions.DebugStage.DBG_STAGE_NONE) {
            outputMat.setTo(new Scalar(0, 0, 0));
        }

        // Results are OR-ed, so one analyzer returning true is enough to push the overlay to full
        // size, and every analyzer still runs. Only steps slower than 25 ms are logged.
        boolean res = false;
        for (AnalyzerI a: analyzers) {
            startTime = System.currentTimeMillis();
            res |= a.analyze(inputMat, outputMat, conditions, events);
            long endTime = System.currentTimeMillis();
            long diff = endTime-startTime;
            if (diff > 25) {
                Log.i(TAG, a + " time took " + diff + " msec");
            }
        }

        // When no analyzer reports drawing, scratch is left untouched at full size.
        if (res) {
            Imgproc.resize(outputMat, scratch, originalSize);
        }
        return res;
    }

    @Override
    public void release() {
        for (AnalyzerI a: analyzers) {
            a.release();
        }
        // After release the chain is empty, so later start or lifecycle calls do nothing.
        analyzers.clear();
        contourAnalyzer = null;
    }

    @Override
    public void start() {
        for (AnalyzerI a: analyzers) {
            a.start();
        }
    }

    @Override
    public void onPause() {
        for (AnalyzerI a: analyzers) {
            a.onPause();
        }
    }

    @Override
    public void onResume() {
        for (AnalyzerI a: analyzers) {
            a.onResume();
        }
    }
}
