/*
 * Unit checks of the capture analyzers on synthetic OpenCV images. FocusAnalyzer's Laplacian is
 * confined to the given crop, CaptureViewHelper draws a different focus label while focusing, and
 * ContourAnalyzer's line image keeps each four-sided contour but nothing of an eight-sided one.
 * The static block loads the OpenCV native library before any Mat is made.
 */
package com.lordevel.checkcapture.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyzersTest {

    static {
        org.opencv.android.OpenCVLoader.initDebug();
    }

    @Test
    public void focusIsMeasuredInsideTheCropOfAGrayFrame() {
        // sharp edges only in the border that the crop leaves out
        Mat gray = new Mat(100, 100, CvType.CV_8UC1, new Scalar(0));
        // The 3 px outline around the 2..97 square covers only about pixels 1 to 4 and 95 to 99,
        // wholly outside the 12..88 crop, so inside the crop the image is uniformly black.
        Imgproc.rectangle(gray, new Point(2, 2), new Point(97, 97), new Scalar(255), 3);
        assertEquals(0.0, FocusAnalyzer.maxLaplacianValue(gray, 12, 88, 12, 88), 0);
    }

    @Test
    public void focusIndicatorSaysFocussingWhileFocusing() {
        Mat focusing = new Mat(600, 1000, CvType.CV_8UC1, new Scalar(0));
        Mat notFocussed = focusing.clone();
        // The same black 1000 x 600 image gets each label, so the lit pixel counts compare only
        // the drawn text.
        CaptureViewHelper.drawFocusIndicator(true, focusing);
        CaptureViewHelper.drawFocusIndicator(false, notFocussed);
        // "Focussing" is the shorter text
        assertTrue(Core.countNonZero(focusing) < Core.countNonZero(notFocussed));
    }

    /** The analyzer's line image (quarter of w x h) after one pass over white shapes on black. */
    private static Mat lineImage(int w, int h, CheckCaptureManager.DocumentKind kind, Mat shapes) {
        // A fresh analyzer per call, so no state is carried over between passes; mHalfTmp1 is read
        // by reflection, so renaming that private field breaks these tests.
        ContourAnalyzer analyzer = new ContourAnalyzer(w, h);
        Conditions conditions = new Conditions();
        conditions.setDocumentKind(kind);
        conditions.setLevel(Conditions.LEVEL_CAPTURE);
        Mat frame = new Mat();
        Imgproc.cvtColor(shapes, frame, Imgproc.COLOR_GRAY2RGBA);
        // The shapes become an RGBA frame, and a blank h x w four-channel Mat is passed as the
        // second buffer.
        analyzer.analyze(frame, new Mat(h, w, CvType.CV_8UC4), conditions, null);
        return ReflectionHelpers.getField(analyzer, "mHalfTmp1");
    }

    @Test
    public void everyFourSidedContourReachesTheLineImageAndEightSidedCardsNone() {
        Mat two = new Mat(360, 640, CvType.CV_8UC1, new Scalar(0));
        Imgproc.rectangle(two, new Point(20, 40), new Point(300, 320), new Scalar(255), -1);
        Imgproc.rectangle(two, new Point(340, 40), new Point(620, 320), new Scalar(255), -1);
        Mat lines = lineImage(640, 360, CheckCaptureManager.DocumentKind.DOC_CHECK, two);
        // A 640 x 360 frame gives a 160 x 90 line image. The squares at x 20..300 and 340..620 map
        // to about 5..75 and 85..155, so each 80-column half must be lit, which means both
        // contours are drawn, not just one.
        assertTrue(Core.countNonZero(lines.submat(new Rect(0, 0, 80, 90))) > 0);
        assertTrue(Core.countNonZero(lines.submat(new Rect(80, 0, 80, 90))) > 0);

        Mat octagon = new Mat(180, 320, CvType.CV_8UC1, new Scalar(0));
        Imgproc.fillPoly(octagon, List.of(new MatOfPoint(new Point(60, 20), new Point(260, 20), new Point(300, 60), new Point(300, 120),
                new Point(260, 160), new Point(60, 160), new Point(20, 120), new Point(20, 60))), new Scalar(255));
        // The octagon's corners are cut by 40 px, and with DOC_CARD not a single pixel may be
        // drawn.
        assertEquals(0, Core.countNonZero(lineImage(320, 180, CheckCaptureManager.DocumentKind.DOC_CARD, octagon)));
    }
}
