/*
 * Chooses one guidance message and icon per frame from the shared Conditions, and shows them only
 * after they stay unchanged for several frames. Checks run in priority order: lighting, contrast,
 * stability, focus, and finally, when guidance is enabled, the lock status. The icon goes to the
 * view renderer, while the text is drawn centered into the reduced output overlay. Because analyze
 * always returns false, that overlay is scaled up only when another analyzer in the chain returns
 * true. Each frame's choice is also logged, with a level, lock and focus summary when there is no
 * message.
 */
package com.lordevel.checkcapture.core;

import android.content.Context;

import com.lordevel.checkcapture.R;
import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class GuidanceAnalyzer implements AnalyzerI {
    private static String TAG = "CheckCapture::GuidanceAnalyzer:";
    private static final int kFontType = Imgproc.FONT_HERSHEY_COMPLEX;
    private static final Scalar mWhiteScalar = new Scalar(255.0, 255.0, 255.0);
    private static final Scalar mRedScalar = new Scalar(255.0, 10.0, 10.0);
    /**
     * A choice must repeat on more than 5 consecutive frames. After a change the count restarts at
     * 0, so the choice first shows on the 7th identical frame.
     */
    private static final int kElectionThreshold = 5;
    private String mGuidanceText;
    private int guidanceTextElections;
    private int mGuidanceIconType;
    private int guidanceIconTypeElections;
    /**
     * When false, the lock-status messages are suppressed, while the condition-level messages
     * still appear.
     */
    private boolean mUseGuidance = true;
    private CaptureViewRendererI mViewRenderer = null;
    private Context mContext;

    public GuidanceAnalyzer(Context context, CaptureViewRendererI renderer) {
        mContext = context;
        mViewRenderer = renderer;
    }
    @Override
    public boolean analyze(Mat mat, Mat matOut, Conditions conditions, CaptureEventsI events) {
        showGuidance(matOut, conditions);
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void release() {
        mViewRenderer = null;

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    private void showGuidance(Mat matOut, Conditions conditions) {
            LockAnalyzer.LockStatus lockStatus = conditions.getLockStatus();
            // Center of the reduced output, where the text is anchored.
            Point center = new Point(matOut.size().width/2, matOut.size().height/2);
            String txt = null;
            int iconType = CaptureViewRendererI.ICON_NONE;

            // Levels are tested one at a time, so only the first matching level produces a
            // message. The stability and focus checks also need their flag to be false; otherwise
            // control falls through to lock guidance.
            if (conditions.getLevel() == Conditions.LEVEL_CONTRAST) {
                txt = mContext.getString(R.string.improve_lighting);
                iconType = CaptureViewRendererI.ICON_LIGHTING;
            } else if (conditions.getLevel() == Conditions.LEVEL_SETTLED) {
                txt = mContext.getString(R.string.improve_contrast);
                iconType = CaptureViewRendererI.ICON_CONTRAST;
            } else if (conditions.getLevel() == Conditions.LEVEL_LOCK && !conditions.isStable()) {
                txt = mContext.getString(R.string.hold_steady);
                iconType = CaptureViewRendererI.ICON_STEADY;
            } else if (conditions.getLevel() == Conditions.LEVEL_STABLE && !conditions.isGoodFocus()) {
                txt = mContext.getString(R.string.unable_to_focus);
                iconType = CaptureViewRendererI.ICON_NOT_FOCUSSED;
            } else if (mUseGuidance)
            {
                // LOCK_LOCKED and LOCK_UNKNOWN have no case and leave txt null. LOCK_NOT_FOUND and
                // LOCK_PARTIAL give text but ICON_NONE.
                switch (lockStatus) {
                    case LOCK_NOT_FOUND:
                        txt = mContext.getString(R.string.frame_check_in_camera);
                        break;
                    case LOCK_TOO_CLOSE:
                        txt = mContext.getString(R.string.move_camera_back);
                        iconType = CaptureViewRendererI.ICON_MOVE_BACK;
                        break;
                    case LOCK_TOO_FAR:
                        txt = mContext.getString(R.string.move_camera_closer);
                        iconType = CaptureViewRendererI.ICON_MOVE_CLOSER;
                        break;
                    case LOCK_TILTED_FORWARD:
                        txt = mContext.getString(R.string.tilt_camera_back);
                        iconType = CaptureViewRendererI.ICON_TILT_BACK;
                        break;
                    case LOCK_TILTED_BACK:
                        txt = mContext.getString(R.string.tilt_camera_forward);
                        iconType = CaptureViewRendererI.ICON_TILT_FORWARD;
                        break;
                    case LOCK_PARTIAL:
                        txt = mContext.getString(R.string.align_more_edges);
                        break;
                }
            }
        // On a change the stored icon is replaced and the renderer is first sent ICON_NONE, which
        // hides the old icon until the new one passes the threshold. Once past it, the same icon
        // is sent again on every frame.
        if (iconType == mGuidanceIconType) {
            guidanceIconTypeElections++;
        } else {
            mGuidanceIconType = iconType;
            guidanceIconTypeElections=0;
            showGuideIcon(CaptureViewRendererI.ICON_NONE);
        }
        if (guidanceIconTypeElections > kElectionThreshold) {
            showGuideIcon(iconType);
        }
        // note object ref compare cuz could be both null
        if (txt == mGuidanceText) {
            guidanceTextElections++;
        } else {
            mGuidanceText = txt;
            guidanceTextElections = 0;
        }

        // The text is drawn into the output overlay, matOut, and analyze still returns false.
        if (guidanceTextElections > kElectionThreshold && txt != null) {
                    CaptureViewHelper.drawText(matOut, txt, center, kFontType, 1.0, mWhiteScalar, 2);
        }

            // The fallback summary is built after drawing, so it only goes to the log and never
            // reaches the overlay.
            if (txt==null) {
                txt = "Condition Level("+conditions.getLevel()+") Lock("+conditions.getLockStatus()+")Focus("+conditions.isGoodFocus()+")";
            }
            Log.i(TAG, "Guidance Text: "+txt);
    }

    /**
     * Needs the renderer given to the constructor; release clears it, so analyze must not run
     * after release.
     */
    private void showGuideIcon(int _iconType) {
        mViewRenderer.showGuidanceIcon(_iconType);
    }

    /**
     * Takes effect on the next analyzed frame.
     */
    public void useGuidance(boolean b) {
        mUseGuidance = b;
    }
}
