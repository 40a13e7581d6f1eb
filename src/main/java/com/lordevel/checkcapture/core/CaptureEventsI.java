/*
 * Event sink that analyzers notify; CameraAnalyzer calls Camera on every analyzed frame.
 */
package com.lordevel.checkcapture.core;

public interface CaptureEventsI 
{
	public void Start();
	public void LowLight();
	public void Camera();
	public void Lock(int numEdges);
	public void Settled();
	public void Unstable();
	public void LowContrast();
	public void Light();
	public void Contrast();
	public void triggeredFocus();
}
