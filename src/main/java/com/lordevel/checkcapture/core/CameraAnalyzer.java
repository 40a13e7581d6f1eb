/*
 * Per-frame analyzer that passes each analyzed frame on to the event sink's Camera callback and
 * always returns false from analyze. It keeps the camera view so that release can free the camera,
 * and lockExposure sets auto-exposure lock when the device supports it.
 */
package com.lordevel.checkcapture.core;

import android.hardware.Camera;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

/**
 * Analyzer that reports camera adjustment events
 */
public class CameraAnalyzer implements AnalyzerI 
{
	private static String TAG = "CheckCapture::CameraAnalyzer:";

    CCJavaCameraView mCameraView = null;
	private long timeWhenLastGoodLighting;
	private long timeWhenLastLockedExposure;
	
	public CameraAnalyzer( CCJavaCameraView cameraView ) 
	{
		mCameraView = cameraView;
	}

	/**
	 * The field is cleared before the view is released, so the analyzer holds no reference to a
	 * released view.
	 */
	@Override
	public void release()
	{
		CCJavaCameraView cameraView = mCameraView;
		mCameraView = null;
		cameraView.release();
	}

	@Override
	public void start() {}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public boolean analyze( Mat mat, Mat otherMat, Conditions conditions, CaptureEventsI events ) 
	{
		analyzeCameraAdjustments( conditions, events );

		return false;
	}

	private void analyzeCameraAdjustments( Conditions current, CaptureEventsI eventListener )
	{
		eventListener.Camera();
	}
	
	/**
	 * Returns early when no camera is open; on devices without exposure-lock support nothing
	 * changes and nothing is logged.
	 */
	private void lockExposure( boolean lock )
	{
		Camera.Parameters parameters = mCameraView.getParameters();
		if( parameters == null )
			return;
		
		if( parameters.isAutoExposureLockSupported() )
		{
			parameters.setAutoExposureLock(lock);
			mCameraView.setCameraParameters( parameters );
			Log.i( TAG, "Locking exposure: " + lock );
		}
	}
}
