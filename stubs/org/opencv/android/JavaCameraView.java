// Stand-in for OpenCV's Android JavaCameraView: opens android.hardware.Camera, starts its preview
// in NV21 at the largest size within the view and the max frame size, and turns each preview
// frame into an RGBA Mat for the listener.
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Opens the default camera with Camera.open() and takes no camera index; a failed or empty open
 * returns false.
 */
public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    protected Camera mCamera;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected boolean initializeCamera(int width, int height) {
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            return false;
        }
        if (mCamera == null) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            boolean fits = size.width <= width && size.height <= height
                    && (mMaxWidth == 0 || size.width <= mMaxWidth) && (mMaxHeight == 0 || size.height <= mMaxHeight);
            if (fits && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(params);
        mFrameWidth = params.getPreviewSize().width;
        mFrameHeight = params.getPreviewSize().height;
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    protected void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }
        mCamera = null;
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        return initializeCamera(width, height);
    }

    @Override
    protected void disconnectCamera() {
        releaseCamera();
    }

    /**
     * Each frame goes to the listener directly on the preview callback, unlike OpenCV, which
     * queues frames for its own worker thread.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final Mat yuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        deliverFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                Mat rgba = new Mat();
                Imgproc.cvtColor(yuv, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                return rgba;
            }
        });
    }
}
