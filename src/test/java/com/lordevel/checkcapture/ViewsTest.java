/*
 * Checks two custom text views under Robolectric. VerticalTextView must swap the width and height
 * that a plain AppCompatTextView measures for the same text and typeface, and must draw through
 * exactly one 90 degree canvas rotation. Both CheckCaptureTextView and VerticalTextView must still
 * end up with a typeface when the shared fontFamily names a font that does not exist.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.lordevel.checkcapture.customviews.CheckCaptureTextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void verticalTextViewMeasuresAndDrawsItsTextTurned() {
        Context context = RuntimeEnvironment.getApplication();
        VerticalTextView view = new VerticalTextView(context, Robolectric.buildAttributeSet().build());
        AppCompatTextView plain = new AppCompatTextView(context);
        // UNSPECIFIED lets each view take the natural size of its text.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (TextView text : new TextView[]{view, plain}) {
            // Both views use the vertical view's typeface, so orientation is the only difference
            // between their measured sizes.
            text.setTypeface(view.getTypeface());
            text.setText("Endorse here");
            text.measure(unspecified, unspecified);
        }
        assertEquals(plain.getMeasuredHeight(), view.getMeasuredWidth());
        assertEquals(plain.getMeasuredWidth(), view.getMeasuredHeight());

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final List<Float> rotations = new ArrayList<>();
        // The canvas records every rotate call, so a draw that rotates twice or by another angle
        // fails the List.of(90f) check.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float degrees) {
                rotations.add(degrees);
                super.rotate(degrees);
            }
        });
        assertEquals(List.of(90f), rotations);
    }

    @Test
    public void textViewsFallBackToRobotoForAMissingFont() {
        Context context = RuntimeEnvironment.getApplication();
        // fontFamily is static and shared by all views, so the finally block restores
        // Roboto-Regular for the tests that follow.
        CheckCaptureTextView.fontFamily = "NoSuchFont";
        try {
            assertNotNull(new CheckCaptureTextView(context).getTypeface());
            assertNotNull(new VerticalTextView(context, Robolectric.buildAttributeSet().build()).getTypeface());
        } finally {
            CheckCaptureTextView.fontFamily = "Roboto-Regular";
        }
    }
}
