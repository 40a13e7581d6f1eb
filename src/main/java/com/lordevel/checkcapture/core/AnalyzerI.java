/*
 * Declares lifecycle calls and a per-frame analyze call taking two OpenCV matrices, conditions and
 * events.
 */
package com.lordevel.checkcapture.core;

import org.opencv.core.Mat;

/**
 * Interface for image analyzers
 */
public interface AnalyzerI 
{
	public void release();
	public void start();
	public boolean analyze( Mat mat, Mat otherMat, Conditions conditions, CaptureEventsI events );
	public void onPause();
	public void onResume();
}
