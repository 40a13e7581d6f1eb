package com.lordevel.checkcapture.core;

/**
 * Asks the camera view for auto focus and keeps the outcome for the capture FSM. A request in
 * flight ignores repeats; a failed focus asks again. Runs on the camera thread.
 */
public class AutoFocusManager implements FocusEventListener {

    private CCJavaCameraView mCameraView;
    private boolean focusing = false;
    private boolean focussed = false;

    public AutoFocusManager(CCJavaCameraView cameraView) {
        mCameraView = cameraView;
    }

    public void start() {
        if (focusing) {
            return;
        }
        focusing = true;
        focussed = false;
        mCameraView.startAutoFocus(this);
    }

    public void stop() {
        focusing = false;
    }

    public boolean shouldShowFocusIcon() {
        return focusing;
    }

    @Override
    public boolean isFocussed() {
        return focussed;
    }

    @Override
    public void didFocus(boolean b) {
        focusing = false;
        focussed = b;
        if (!b) {
            start();
        }
    }
}
