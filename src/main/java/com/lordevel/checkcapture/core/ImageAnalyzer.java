/*
 * Measures brightness in five reticule-sized squares of the reduced frame and reports lighting and
 * contrast events. measureAreas must run first in analyze, because it fills the five fields that
 * the other two checks read. Lighting depends only on the center square, while contrast compares
 * the center with the average of the four border squares. Nothing is drawn, so analyze returns
 * false.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class ImageAnalyzer implements AnalyzerI {
    private static String TAG = "CheckCapture::ImageAnalyzer:";
    private double left;
    private double right;
    private double center;
    private double upper;
    private double lower;
    private static final double kContrastThreshold = 0.4;
    private static final double kLightingThreshold = 190;

    @Override
    public boolean analyze(Mat mat, Mat matOut, Conditions conditions, CaptureEventsI events) {
        measureAreas(mat, conditions);
        analyzeLighting(mat, conditions, events);
        analyzeContrast(mat, conditions, events);
        return false;
    }


    @Override
    public void start() {
    }
    @Override
    public void release() {

    }

    /**
     * The first reticule point's x sets the square size. The center square is 2*step wide around
     * the frame middle, and the border squares of side step touch the top, left, right and bottom
     * edges, starting at the midlines.
     */
    private void measureAreas(Mat mat, Conditions conditions) {

        // Calculate dimensions
        Size sz = mat.size();
        List<Point> reticulePts = CaptureViewHelper.getReticulePoints(conditions.getRequireTilt(), sz);
        double step = reticulePts.get(0).x;
        double x0 = sz.width/2;
        double y0 = sz.height/2;

        center = sumArea(mat, x0-step, y0-step, 2*step);
        upper = sumArea(mat, x0, 0, step);
        left = sumArea(mat, 0, y0, step);
        right = sumArea(mat, sz.width-step, y0, step);
        lower = sumArea(mat, x0, sz.height-step, step);
    }

    /**
     * Averages luminance over a square: channel sums are weighted with the Rec. 709 coefficients,
     * treating channel 0 as red, then divided by the nominal area. A square extending past the
     * frame makes submat throw.
     */
    private double sumArea(Mat mat, double x0, double y0, double length0) {
        Rect r = new Rect((int)x0, (int)y0, (int)length0, (int)length0);
        Mat roi = mat.submat(r);
        double sums[] = Core.sumElems(roi).val;
        roi.release();
        double sum = sums[0]*0.2126+sums[1]*0.7152+sums[2]*0.0722;
        sum = (sum/(length0*length0));
        return sum;
    }

    private void analyzeContrast(Mat mat, Conditions conditions, CaptureEventsI events) {

        // Example: a center of 200 and a border average of 100 give (200-100)/200 = 0.5, which is
        // above 0.4. If both are 0 the ratio is NaN, the comparison fails and LowContrast fires.
        double borderAvg = (upper+left+right+lower)/4;
        double max = Math.max(center, borderAvg);
        double min = Math.min(center, borderAvg);
        double contrast = (max-min)/max;
        contrast = Math.abs(contrast);

        // Besides the ratio, the center itself must average above 95.
        boolean res = contrast > kContrastThreshold && center > 95;
        if (res) {
            events.Contrast();
        } else {
            Log.i(TAG, "Contrast: "+contrast +" < " +kContrastThreshold);
            events.LowContrast();
        }

    }

    private void analyzeLighting(Mat mat, Conditions conditions, CaptureEventsI events) {
        // A center average at or below 190 counts as low light.
        boolean res = center > kLightingThreshold;
        if (res) {
            events.Light();
        } else {
            Log.i(TAG, "Lighting: "+center +" < " +kLightingThreshold);
            events.LowLight();
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }
}
