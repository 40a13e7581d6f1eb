/*
 * Opens named files from an Android AssetManager as input streams, serving as the FileLocatorI for
 * code that loads files from assets.
 */
package com.lordevel.checkcapture.core;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Android implementation for locating a file in assets
 */
public class AndroidFileLocator implements FileLocatorI 
{	
	private static String TAG = "CheckCapture::FileLocator";
	
	private AssetManager assetManager = null;
	
	public AndroidFileLocator( AssetManager assetManager ) 
	{
		this.assetManager = assetManager;
	}

	@Override
	public InputStream openFileStream( String fileName ) 
	{
		AssetFileDescriptor aFD = null;
		InputStream is = null;
		try 
		{
			// openFd throws an IOException for assets stored compressed, and any IOException is
			// only logged, so the caller then receives null instead of a stream.
			aFD = assetManager.openFd( fileName );
			is = aFD.createInputStream();
			
		} 
		catch( IOException e )
		{
			Log.e( TAG, "Unable to open file: " + fileName );
			e.printStackTrace();
		}
		return is;
	}
}
