/*
 * Extends OpenCV's JavaCameraView to choose a preview size no larger than 1280 × 720 and then set
 * exposure compensation, focus mode and auto scene mode once the camera opens. initializeCamera
 * reads the supported sizes, hands the chosen size to the base class, and then applies the camera
 * settings in order; the focus step also creates the autofocus callback. Afterwards callers start
 * autofocus through startAutoFocus, whose result reaches a FocusEventListener, and switch the
 * torch. The torch, scene, exposure and focus setters do nothing while mCamera is null, whereas
 * setCameraParameters and cancelAutoFocus need an open camera.
 */
package com.lordevel.checkcapture.core;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.lordevel.checkcapture.util.Log;

import java.util.Iterator;
import java.util.List;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Camera view with custom preview size, exposure, focus and torch handling.
 */
public class CCJavaCameraView extends JavaCameraView
{
    private static String TAG = "CheckCapture::CCJavaCameraView:";

    /**
     * Stored by startAutoFocus and called from the autofocus callback with each focus result.
     */
    private FocusEventListener mListener;

    /**
     * Upper bound for the preview size; bestSizeThatFits also caps the area at their product,
     * 921600 pixels.
     */
    private static final int kMaxFrameWidth = 1280;
    private static final int kMaxFrameHeight = 720;

	@Override
	protected boolean initializeCamera( int requestedWidth, int requestedHeight )
	{
		disableFpsMeter();
		// The default camera is opened only to read its parameters and is released at once, before
		// the base class opens the camera for real.
		Camera camera = Camera.open();
		Camera.Parameters cameraParams = camera.getParameters();
		camera.release();
		
		// Example: supported sizes 1920×1080, 1280×720 and 960×720 give 1280×720; if no size fits,
		// the result is 0×0.
		Size bestSizeFound = bestSizeThatFits( kMaxFrameWidth, kMaxFrameHeight, cameraParams.getSupportedPreviewSizes() );
		
		Log.i( TAG, "best camera size = " + bestSizeFound.width + " x " + bestSizeFound.height );
		
		// Capping the base view's maximum frame size at the chosen size steers the base class to
		// this preview size rather than a larger one.
		super.setMaxFrameSize( (int) bestSizeFound.width, (int) bestSizeFound.height );
		
		boolean initialized = super.initializeCamera( (int) bestSizeFound.width, (int) bestSizeFound.height );
		
		if( this.mCamera != null )
		{
			// Only the width ratio is used: a requested width of 1920 against a 1280 preview gives
			// 1.5, while an exact match stores 0, which the base view treats as drawing unscaled.
			float scaleX = (float) requestedWidth / (float) bestSizeFound.width;
			this.mScale = ( scaleX != 1.0f ) ? scaleX : 0.0f;

			Camera.Size preferredVideoSize = cameraParams.getPreferredPreviewSizeForVideo();
			if( preferredVideoSize != null )
				Log.i( TAG, "preferred video size = " + preferredVideoSize.width + " x " + preferredVideoSize.height );

			Camera.Size actualPreviewSize = cameraParams.getPreviewSize();
			Log.i( TAG, "actual camera preview size = " + actualPreviewSize.width + " x " + actualPreviewSize.height );
		}
		else
			Log.i( TAG, "mCamera is null !!" );
		
		// These steps run after the base class has opened mCamera because each does nothing while
		// it is null; the focus step's return value is recorded as focusMode.
		this.setExposure();
		
		this.setFocusMode( this.setCameraFocusMode() );

		this.setSceneMode();

		return initialized;
	}


    /**
     * Keeps the widest supported size whose width and height fit the bounds and whose area is at
     * most 921600. Equal widths keep the first one seen, since only width decides "bigger".
     */
    private Size bestSizeThatFits( int width, int height, List<Camera.Size> supportedSizes )
	{
		// Starts at 0×0 so any fitting size wins, and stays 0×0 when none fits.
		Size returnSize = new Size( 0, 0 );

		for( Iterator<Camera.Size> iterator = supportedSizes.iterator(); iterator.hasNext(); )
		{
			Camera.Size supportedSize = iterator.next();
			
			boolean isBiggerThanBefore = supportedSize.width > returnSize.width;
			// limited to 1280 x 720 pixels
			boolean fitsInMaxSize = supportedSize.width <= width && supportedSize.height <= height 
										&& supportedSize.width * supportedSize.height <= 921600;
			
			if( isBiggerThanBefore && ( fitsInMaxSize ) )
			{
				returnSize.width = supportedSize.width;
				returnSize.height = supportedSize.height;
			}
			
			Log.i( TAG, "supported preview size = " + supportedSize.width + " x " + supportedSize.height );
		}

		return returnSize;
	}

	/**
	 * Combines the sensor orientation with the device rotation in degrees. Back-facing example:
	 * sensor 90 and rotation 270 give (90 − 270 + 360) % 360 = 180. The front-facing branch runs
	 * only when no back camera exists and camera 0 faces front. For example, sensor 270 and
	 * rotation 0 give 270, and the mirror step turns that into 90.
	 */
	public int getCameraDisplayOrientation( int rotation ) 
	{
		int cameraId = getBackFacingCameraId( mCamera );
		Camera.CameraInfo info = new Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo( cameraId, info );

		// rotation is given in degrees
		int degrees = rotation;

		int result;
		if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) 
		{
			result = ( info.orientation + degrees ) % 360;
			result = ( 360 - result ) % 360; // compensate the mirror
		} 
		else 	// back-facing
			result = ( info.orientation - degrees + 360 ) % 360;

		return result;
	}

	/**
	 * Returns the index of the first back-facing camera, or 0 when none is found.
	 */
	private int getBackFacingCameraId( Camera phoneCamera ) 
	{
		int cameraId = 0;
		int numberOfCameras = Camera.getNumberOfCameras();
		for( int i = 0; i < numberOfCameras; i++ ) 
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo( i, info );

			if( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
			{
				cameraId = i;
				Log.d( TAG, "Back facing cameraId: " + cameraId );
				break;
			}
		}
		return cameraId;
	}

	/**
	 * Always returns true. The listener is stored either way, but autofocus is requested only once
	 * the callback exists, that is, after setCameraFocusMode has run with an open camera.
	 */
	public boolean startAutoFocus( FocusEventListener listener )
	{
		mListener = listener;

		if( autoFocusCallBack != null )
			mCamera.autoFocus( autoFocusCallBack );
		
		Log.i( TAG, "starting auto focus" );
		
		return true;
	}

	public float getScale() 
	{
		return mScale;
	}

	public Camera getCamera()
	{
		return mCamera;
	}

	/**
	 * mFrameWidth and mFrameHeight are filled in by the base class when the camera is initialized.
	 */
	public Size getCameraFrameSize()
	{
		return new Size( mFrameWidth, mFrameHeight );
	}

	/**
	 * Holds the last requested torch state. It is updated even when torch mode is unsupported, so
	 * it can differ from the actual flash.
	 */
	private boolean torchIsOn;
	public void turnOnTorch( boolean isOn )
	{
		if( mCamera != null )
		{
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> flashModes = parameters.getSupportedFlashModes();
			// Check if torch (constant illumination) mode is supported
			if( flashModes != null && flashModes.contains( Camera.Parameters.FLASH_MODE_TORCH ) )
			{
				if( isOn )
					parameters.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
				else
					parameters.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
			}
			else
				Log.i( TAG, "Flash modes are not supported on this device!" );

			// Parameters are written back even when the flash mode was left unchanged.
			mCamera.setParameters( parameters );
			this.torchIsOn = isOn;
		}
	}

	public boolean isTorchOn()
	{
		return torchIsOn;
	}

	public void setSceneMode()
	{
		if( mCamera != null )
		{
			Camera.Parameters parameters = mCamera.getParameters();

			parameters.setSceneMode( Camera.Parameters.SCENE_MODE_AUTO );
			mCamera.setParameters( parameters );
		}
	}

	public void setExposure()
	{
		if( mCamera != null )
		{
			Camera.Parameters parameters = mCamera.getParameters();

			boolean AutoExpLock = parameters.isAutoExposureLockSupported();
			Log.i( TAG, "Exposure Lock Supported = " + AutoExpLock );
			boolean lock = parameters.getAutoExposureLock();
			Log.i( TAG, "Exposure Lock = " + lock );

			{
				// Get the exposure compensation index
				//  - within range of min/max
				//  - increment using the camera's step value
				int index = parameters.getExposureCompensation();
				Log.i( TAG , "Exposure Compensation Index = " + index );

				// Gets the camera's exposure compensation steps in EV
				float ev = parameters.getExposureCompensationStep();
				Log.i( TAG , "Exposure Compensation Step = " + ev );
				Log.i( TAG , "EV = " + index*ev );

				// Get the maximum and minimum exposure compensation index
				int max = parameters.getMaxExposureCompensation();
				int min = parameters.getMinExposureCompensation();
				// The product is nonzero only when both bounds are nonzero. The index is then set
				// to −2 steps; for example, a 0.5 EV step gives −1 EV.
				Log.i( TAG , "Min/MaxExposure Compensation = " + min + "/" + max );

				// If min or max are at 0, then probably can't adjust exposure
				if( (min*max) != 0 )
				{
					// adjust the exposure compensation
					parameters.setExposureCompensation(-2);
				}
			}

			mCamera.setParameters( parameters );
		}
	}

	/**
	 * Returns FOCUS_MODE_CONTINUOUS only for continuous-video focus, otherwise FOCUS_MODE_AUTO,
	 * even when no focus mode was set. This is also where the autofocus
	 * callback is created.
	 */
	public int setCameraFocusMode()
	{
		// Stays FOCUS_MODE_AUTO when the camera is null or when continuous video focus is
		// unsupported.
		int result = FOCUS_MODE_AUTO;
		if( mCamera != null )
		{
			Camera.Parameters parameters = mCamera.getParameters();

			// Which focus modes are supported?
			List<String> SupportedFocusModes =  parameters.getSupportedFocusModes();
			for( int i = 0; i < SupportedFocusModes.size(); i++ )
				Log.i( TAG, "Supports focus mode: " + SupportedFocusModes.get(i) );

			// Try to set the auto focus mode to continuous
			if( SupportedFocusModes.contains ( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO ) )
			{
				// Continuous video focus is preferred over plain auto focus, and only this branch
				// changes the returned value.
				parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO );
				result = FOCUS_MODE_CONTINUOUS;
			}
			else
			{
				if( SupportedFocusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) )
					parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
				else 
				{
					Log.e( TAG, "No required supported focus modes" );
					Log.e( TAG, "Please add a check in isSupported test for mobile deposit." );					
				}
			}
			
			// Create the callback used when auto focus is started
			if( autoFocusCallBack == null )
				autoFocusCallBack = new AutoFocusCallBackImpl();

			// Set the parameters we just created
			mCamera.setParameters( parameters );
		}

		return result;
	}

	/**
	 * Returns null while no camera is open; CameraAnalyzer.lockExposure checks for this.
	 */
	public Camera.Parameters getParameters()
	{
		return ( mCamera == null ) ? null : mCamera.getParameters();
	}

	public void drawFocusIndicator( boolean isFocussed, Mat mat )
	{
		CaptureViewHelper.drawFocusIndicator(isFocussed, mat);
	}

	public final static int FOCUS_MODE_AUTO = 0;   		// Camera autofocus mode
	public final static int FOCUS_MODE_CONTINUOUS = 1;   	// Camera autofocus mode
	public final static int FOCUS_MODE_MACRO = 2;   		// Camera autofocus mode
	/**
	 * Set from setCameraFocusMode's result in initializeCamera, so it holds either AUTO or
	 * CONTINUOUS.
	 */
	private int focusMode = FOCUS_MODE_AUTO;

	public int getFocusMode()
	{
		return focusMode;
	}

	private void setFocusMode( int mode )
	{
		focusMode = mode;
	}

    /**
     * Forwards each autofocus result to the listener stored by startAutoFocus.
     */
    private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback
	{
		@Override
		public void onAutoFocus( boolean didFocus, Camera camera )
		{
			Log.i( TAG, "didFocus = " + didFocus );
			mListener.didFocus(didFocus);
		}
	}
	/**
	 * Created once in setCameraFocusMode and reused for every later startAutoFocus.
	 */
	private AutoFocusCallBackImpl autoFocusCallBack = null;

	/**
	 * Uses mCamera directly, so call it only while the camera is open; the same holds for
	 * cancelAutoFocus.
	 */
	public void setCameraParameters( Camera.Parameters params )
	{
		mCamera.setParameters( params );
	}

	public void cancelAutoFocus()
	{
		mCamera.cancelAutoFocus();
	}

	/**
	 * Frees the camera through the base class's releaseCamera; CameraAnalyzer.release reaches the
	 * camera this way.
	 */
	public void release()
	{
		super.releaseCamera();
	}

	public CCJavaCameraView( Context context, AttributeSet attrs ) 
	{
		super( context, attrs );
	}

}
