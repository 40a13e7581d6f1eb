package com.lordevel.checkcapture;

/** Encapsulates meta-information about the Check Capture software. */
public class CheckCaptureInfo {
	/**
	 * These fields are public and not final, so any caller can change them.
	 */
	public static String frameworkVersion = "3.1.1";
	public static String buildDate = "{{BUILD_DATE}}";
	public static String clientVersion = "{{CLIENT_CODE}}";
	public static String gaId = "{{GA_ID}}";
}
