/*
 * Declares queries for stability, low light, focus and holdoff state, plus callbacks for capture
 * stages, focusing, locking and torch.
 */
package com.lordevel.checkcapture.core;

public interface CaptureEventListenerI 
{    
    public boolean isStable();
    
    public boolean isExtendedLowLight();
    
	public boolean isFocussed();
	
	public void startFocus();

	public void onCamera();

	public void onInit();

	public void onLight();

	public void onSettled();

	public void onCapture();

	public boolean isLockHoldoffReached();

	public boolean isFocusHoldoffReached();
	
	public void maybeTurnOnTorch();

	public void onLockInit();

	public void onLocked();

	public void onContrast();
}
