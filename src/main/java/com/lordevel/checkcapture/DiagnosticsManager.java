package com.lordevel.checkcapture;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Manages a diagnostics view when in the capture preview. */
public class DiagnosticsManager {
	private int width = 0;
	private int height = 0;
	private long lastTime = 0;
	private double fps = 1.0;
	private final Scalar foregroundColor = new Scalar(255, 255, 255, 255);
	private final Scalar backgroundColor = new Scalar(0, 0, 0, 255);

	public DiagnosticsManager(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The actual method called on every frame to update the overlay. */
	public void processFrame(Mat rgbFrame) {
		calcFPS();

		String size = String.format("%d x %d", width, height);
		String fps = String.format("%.1f FPS",this.fps);
		drawCentered(rgbFrame, size, 0.40);
		drawCentered(rgbFrame, fps, 0.50);
	}


	// Update the smoothed FPS measure
	private void calcFPS() {
		long currentTime = System.currentTimeMillis();
		// The instantaneous rate comes from the millisecond gap since the last frame. The +1
		// avoids dividing by zero when two frames share a millisecond; a 33 ms gap gives 1000/34 ≈
		// 29.4.
		double fps = 1.0 / (currentTime - lastTime + 1) * 1000;
		// Exponential smoothing: each new sample counts 20%, so one slow frame barely moves the
		// shown value.
		this.fps = this.fps * 0.80 + fps * 0.20;
		lastTime = currentTime;
	}

	// Draw text in the middle of the screen
	private void drawCentered(Mat rgbFrame, String text, double yRatio) {
		int BIG_FONT_TYPE = Imgproc.FONT_HERSHEY_COMPLEX;
		double x = (width - Imgproc.getTextSize(text, BIG_FONT_TYPE, 1.0, 2, null).width) / 2;
		double y = height * yRatio;
		// The two black copies offset by ±2 px draw an outline so the white text stays readable on
		// any frame.
		Imgproc.putText(rgbFrame, text, new Point(x + 2, y + 2), BIG_FONT_TYPE, 1.0, backgroundColor, 2);
		Imgproc.putText(rgbFrame, text, new Point(x - 2, y - 2), BIG_FONT_TYPE, 1.0, backgroundColor, 2);
		Imgproc.putText(rgbFrame, text, new Point(x, y), BIG_FONT_TYPE, 1.0, foregroundColor, 2);
	}
}
