/*
 * Default hex color strings for a toggle's thumb and its active and inactive track.
 */
package com.lordevel.checkcapture.contants;

public class CheckCaptureToggleColor {
    public static String CHECK_CAPTURE_THUMB_DEFAULT = "#FFFFFF";
    public static String CHECK_CAPTURE_TRACK_ACTIVE_DEFAULT = "#0066FF";
    public static String CHECK_CAPTURE_TRACK_INACTIVE_DEFAULT = "#F2F3F7";
}
