// Stand-in for OpenCV's Android camera bridge: the view connects its camera once it is enabled
// and laid out, hands each frame to the listener as an RGBA Mat, and disconnects when disabled.
// Frames are not drawn; the listener's returned Mat is dropped.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * Connects the camera on the first state check that finds the view enabled and laid out. A failed
 * connect here only leaves the view disconnected, to be retried on a later check, where OpenCV
 * instead shows an alert dialog.
 */
public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);
        void onCameraViewStopped();
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected float mScale = 0;
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mConnected;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * The format is ignored here, so frames always come as RGBA, unlike OpenCV, which stores it
     * and can hand out gray frames.
     */
    public void SetCaptureFormat(int format) {
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void disableFpsMeter() {
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkCurrentState();
    }

    private void checkCurrentState() {
        if (mEnabled && !mConnected && getWidth() > 0 && getHeight() > 0) {
            mConnected = connectCamera(getWidth(), getHeight());
            if (mConnected && mListener != null) {
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else if (!mEnabled && mConnected) {
            mConnected = false;
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    protected void deliverFrame(CvCameraViewFrame frame) {
        if (mListener != null) {
            mListener.onCameraFrame(frame);
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
