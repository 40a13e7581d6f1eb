/*
 * Declares what a capture view renderer provides: reticle overlays for a tilt flag and alpha, one
 * guidance icon at a time, endorsement background opacity, and release.
 */
package com.lordevel.checkcapture.core;

/**
 * Renderer for the capture view: overlays and guidance icons.
 */

public interface CaptureViewRendererI {

    int ICON_NONE = 0;
    int ICON_LIGHTING = 1;
    int ICON_CONTRAST = 2;
    int ICON_TILT_BACK = 3;
    int ICON_TILT_FORWARD = 4;
    int ICON_MOVE_CLOSER = 5;
    int ICON_MOVE_BACK = 6;
    int ICON_STEADY = 7;
    int ICON_NOT_FOCUSSED = 8;

    void createOverlays(boolean isTilt, int alpha);
    void showGuidanceIcon(int icon);
    void setEndorsementViewBackgroundColorOpacity(int alpha);
    void release();
}
