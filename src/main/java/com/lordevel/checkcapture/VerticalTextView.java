/*
 * Draws a TextView rotated a quarter turn: it measures with width and height swapped, then rotates
 * the canvas when drawing, so the text reads top-down, or bottom-up when the vertical gravity is
 * BOTTOM. The typeface comes from the assets, named by CheckCaptureTextView's font family, with
 * Roboto-Regular as the fallback.
 */
package com.lordevel.checkcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.lordevel.checkcapture.customviews.CheckCaptureTextView;

/**
 * Renders a TextView vertically.
 */
public class VerticalTextView extends AppCompatTextView {
	final boolean topDown;
	public String defaultFontFamily = "Roboto-Regular";

	public VerticalTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
		final int gravity = getGravity();

		if (Gravity.isVertical(gravity)
				&& (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// BOTTOM only chooses the reading direction; it is replaced by TOP so that the layout
			// inside the rotated frame still starts at its top.
			setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
			topDown = false;
		} else
			topDown = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text is laid out as if horizontal across the available height, then the measured
		// size is swapped back. For example, 50x300 available gives a 300x40 layout, which is
		// reported as 40x300.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
    	textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();
		canvas.save();

		if (topDown) {
			// Rotating 90 degrees about the right edge makes the text run downward; the other
			// branch rotates -90 degrees about the bottom edge so it runs upward.
			canvas.translate(getWidth(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getHeight());
			canvas.rotate(-90);
		}
		// Padding is applied in the rotated coordinates, since getLayout().draw ignores the view's
		// padding.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}

	private void initView(Context context) {
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + CheckCaptureTextView.fontFamily + ".ttf");
		} catch (Exception e) {
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + defaultFontFamily + ".ttf");
		} finally {
			this.setTypeface(typeface);
		}
	}
}
