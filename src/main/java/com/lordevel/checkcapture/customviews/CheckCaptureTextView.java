/*
 * A text view that sets its font on construction from an asset file named by the shared static
 * fontFamily, falling back to the per-instance default name when that load throws; every
 * constructor calls initView after super.
 */
package com.lordevel.checkcapture.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CheckCaptureTextView extends AppCompatTextView {

    /**
     * Static, so a change here applies to every view built afterwards.
     */
    public static String fontFamily = "Roboto-Regular";
    public String defaultFontFamily = "Roboto-Regular";

    public CheckCaptureTextView(Context context) {
        super(context);
        initView(context);
    }

    public CheckCaptureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CheckCaptureTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);

    }

    private void initView(Context mContext) {
        Typeface typeface = null;
        try {
            try {
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFamily + ".ttf");
            } catch (Exception e) {
                // If this also throws, the finally block still applies the null typeface before
                // the exception propagates.
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + defaultFontFamily + ".ttf");
            }
        } finally {
            setTypeface(typeface);
        }
    }

}
