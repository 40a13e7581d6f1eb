/*
 * Draws the capture screen's OpenCV graphics: a tinted overlay with a transparent reticle
 * quadrilateral cut out and outlined in grey, the detected document's edges, a bracketed focus box
 * with a label, and centred text on a boxed background. The reticle's four corners come from
 * getReticulePoints. It sizes them from the mat size, a tilt flag and a static document kind, so
 * setDocumentKind changes every later overlay. The edge colour is also static and is overwritten
 * in place by setFrameColor. makeOverlayBitmap builds the overlay Mat, copies it into an ARGB_8888
 * Bitmap and releases the Mat.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Draws the overlay (reticle..) on the capture view.
 */
public class CaptureViewHelper {
    private static final String TAG = "CaptureViewHelper::";
    /**
     * Fractions of the mat height left above and below the reticle: 0.15 for checks and cards,
     * 0.05 for pages.
     */
    private static final double kYInsetMargin = 0.15;
    private static final double kPageYInsetMargin = 0.05;
    /**
     * Fraction of the mat width left on each side of the reticle; with tilt, the top edge is
     * narrowed further by the inset below.
     */
    private static final double kCheckXMarginPercentage = 0.08; // area for check
    private static final double kCardXMarginPercentage = 0.12;   // area for card
    private static final double kPageXMarginPercentage = 0.18;   // area for page

    // Extra horizontal inset of the reticule's top edge when tilt is shown,
    // per document kind.
    private static final double kCheckXInsetPercentageWithTilt = FrameShape.CHECK_RECTANGLE.getShapeXInset();
    private static final double kCardXInsetPercentageWithTilt = FrameShape.CREDIT_CARD.getShapeXInset();
    private static final double kPageXInsetPercentageWithTilt = FrameShape.PAGE.getShapeXInset();

    private static final Scalar boxShadowColor = new Scalar(100, 100, 100);
    private static final Scalar boxColor = new Scalar(255, 255, 255);
    private static final Scalar textColor = boxColor;
    private static final Scalar mRedScalar = new Scalar(255,0,0);
    /**
     * Colour of detected document edges; setFrameColor overwrites its values in place, so it need
     * not stay green, and the change applies to every later drawDocument call.
     */
    private static final Scalar mGreenScalar = new Scalar(0,255,0);
    private static final Scalar mBlueScalar = new Scalar(50, 50, 255, 255);
    private static final Scalar mGreyScalar = new Scalar(110, 110, 110, 255);

    private static final int kThickness = 7; // thickness of the reticule lines.

    /**
     * Shared by all callers and read by getReticulePoints; it is DOC_CHECK until setDocumentKind
     * is called.
     */
    private static CheckCaptureManager.DocumentKind mDocumentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;

    /**
     * Returns true only when the kind actually changes, for example DOC_CHECK to DOC_CARD, and
     * false when the same kind is set again, which tells a caller whether the reticle geometry
     * changed.
     */
    public static boolean setDocumentKind(CheckCaptureManager.DocumentKind kind) {
        CheckCaptureManager.DocumentKind old = mDocumentKind;
        mDocumentKind = kind;
        return old != kind;
    }

    public static void setFrameColor(Scalar scalar) {

        // Copies the channel values into the shared Scalar instead of swapping the reference,
        // which is how a static final field can still change colour.
        mGreenScalar.set(scalar.val);
    }

    public static Bitmap makeOverlayBitmap(int width, int height, boolean isTilt, Scalar color, int ialpha) {
        Log.d(TAG, "makeOverlayBitmap size = " + width + " x " + height);
        Mat mat = makeOverlayMat(width, height, isTilt, color, ialpha);
        // The Bitmap must have the Mat's width and height for Utils.matToBitmap; the Mat is
        // released right after the copy, so only the Bitmap survives.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, bitmap);
        mat.release();
        return bitmap;
    }

    public static void drawDocument(Conditions conditions, Mat mat, int scaleFactor) {
        // Draws nothing unless all four corners are good. Edge index runs from corner index to the
        // next, with 3 wrapping to 0. Each edge is drawn only if both ends have positive
        // coordinates and isEdgeClose(index) reports it.
        if (conditions.getNumGoodPoints() == 4) {
            Corner[] corners = conditions.getCorners();
            for (int index = 0 ; index < 4 ; index++) {
                int endIndex;
                if (index == 3) {
                    endIndex = 0;
                }
                else {
                    endIndex = index + 1;
                }
                if (pointsOk(corners, index, endIndex)) {
                    int thickness = 5;
                    // Both ends are pushed 5 pixels outward, the same as the line thickness, so
                    // the line sits just outside the corners.
                    Point start = expandPoint(corners, index, thickness, scaleFactor);
                    Point end = expandPoint(corners, endIndex, thickness, scaleFactor);
                    if (conditions.isEdgeClose(index)) {
                        Imgproc.line(mat, start, end, mGreenScalar, thickness);
                    }
                }
            }
        }
    }


    private static boolean pointsOk(Corner[] corners, int startIndex, int endIndex) {
        Point startPoint = corners[startIndex];
        Point endPoint = corners[endIndex];
        // Coordinates must be strictly positive on both axes; a corner with x or y at 0 or below
        // suppresses both edges touching it.
        if (startPoint.x > 0 && startPoint.y > 0 && endPoint.x > 0 && endPoint.y > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Move the point away from the center (expand the polygon).
     */
    private static Point expandPoint(Corner[] corners, int index, int thickness, int scaleFactor) {
        // Scales to the mat's pixels, then shifts by thickness: corner 0 moves left and down, 1
        // left and up, 2 right and up, 3 right and down. That is outward when corners run
        // bottom-left, top-left, top-right, bottom-right, as in getReticulePoints. Example: corner
        // 1 at (100, 50) with scale 2 and thickness 5 gives (195, 95).
        Point p = new Point(corners[index].x * scaleFactor, corners[index].y * scaleFactor);
        int xIncrement =  (index == 0 || index == 1) ? -1 : 1;
        int yIncrement =  (index == 1 || index == 2) ? -1 : 1;
        p.x = p.x + (thickness * xIncrement);
        p.y = p.y + (thickness * yIncrement);
        return p;
    }

    public static void drawReticule(boolean isTilt, Mat mat) {
        // Draw the shape
        List<Point> points = getReticulePoints(isTilt, mat.size());

        // Wrapping index 3 to 0 closes the outline, which relies on getReticulePoints returning
        // exactly four points.
        int count = points.size();
        for (int index = 0 ; index < count ; index++) {
            int endIndex;
            if (index == 3) {
                endIndex = 0;
            }
            else {
                endIndex = index + 1;
            }
            Imgproc.line(mat, points.get(index), points.get(endIndex), mGreyScalar, kThickness);
        }
    }

    public static Mat makeOverlayMat(int width, int height, boolean isTilt, Scalar color, int ialpha) {
        double greyAlpha = 0;
        Size mSize = new Size(width, height);
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        // The Mat has height rows and width columns; every pixel gets the tint's first three
        // channels with ialpha as the fourth, alpha channel.
        mat.setTo(new Scalar(color.val[0], color.val[1], color.val[2], ialpha));

        List<Point> points = getReticulePoints(isTilt, mSize);
        MatOfPoint matOfPoint = new MatOfPoint();
        matOfPoint.fromList(points);
        // Filling the reticle with zero alpha makes its inside fully transparent, so only the area
        // outside keeps the tint; the grey outline is then drawn on top.
        Imgproc.fillConvexPoly(mat, matOfPoint, new Scalar(0, 0, 0, greyAlpha));
        matOfPoint.release();

        drawReticule(isTilt,  mat);

        // The caller owns the returned Mat and must release it.
        return mat;
    }


    /**
     * Example: for a 1000 x 600 mat, DOC_CHECK, no tilt, the y margin 0.15 gives top 90 and bottom
     * 510, and the x margin 0.08 gives 80 and 920. The points are (80, 510), (80, 90), (920, 90),
     * (920, 510). With tilt, only the two top points move inward by width times the kind's shape
     * inset, making a trapezoid.
     */
    public static List<Point> getReticulePoints(boolean isTilt, Size mSize) {
        double xInset = 0.0;
        double xReticuleMargin = 0.0;

        if (isTilt) {
            if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CHECK) {
                xInset = kCheckXInsetPercentageWithTilt;
            } else if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
                xInset = kCardXInsetPercentageWithTilt;
            } else {
                // Any kind other than check or card, DOC_PAGE included, uses the page inset here
                // and the page margin below.
                xInset = kPageXInsetPercentageWithTilt;
            }
        }

        if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CHECK) {
            xReticuleMargin = kCheckXMarginPercentage;
        }
        else if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            xReticuleMargin = kCardXMarginPercentage;
        }
        else {
            xReticuleMargin = kPageXMarginPercentage;
        }

        double yInsetMargin = 0.0;
        if (mDocumentKind == CheckCaptureManager.DocumentKind.DOC_PAGE) {
            yInsetMargin = kPageYInsetMargin;
        }
        else {
            yInsetMargin = kYInsetMargin;
        }

        double topTilt = mSize.height * (yInsetMargin);
        double bottomTilt = mSize.height * (1 - (yInsetMargin * 1.0));
        double leftTiltPoint = mSize.width * xReticuleMargin;
        double rightTiltPoint = mSize.width * (1-xReticuleMargin);
        double leftInset = mSize.width * (xReticuleMargin + xInset);
        double rightInset = mSize.width * (1 - (xReticuleMargin + xInset));

        ArrayList<Point> points = new ArrayList<>(4);
        points.add(0, new Point(leftTiltPoint, bottomTilt));
        points.add(1, new Point(leftInset, topTilt));
        points.add(2, new Point(rightInset, topTilt));
        points.add(3, new Point(rightTiltPoint, bottomTilt));
        return points;
    }


    public static void drawFocusIndicator(boolean isFocusing, Mat src) {
        Point pt1, pt2;
        int corner = 2;
        // The box side is 30% of the mat width, the box is centred, and cornerWidth is 20% of the
        // side. Example for 1000 x 600: side 300, top-left (350, 150), brackets 60 pixels long.
        int width = (int) (src.size().width * 0.30);
        int height = width;
        int topx = (int) ((src.size().width / 2.0) - (width / 2));
        int topy = (int) ((src.size().height / 2.0) - (height / 2));
        int cornerWidth = (int) (width * 0.20);

        int BoxLeft = (int) (src.size().width / 2.0) - (width / 2);
        pt1 = new Point(topx, topy);
        pt2 = new Point(BoxLeft + cornerWidth, topy);
        //Top line
        drawShadowedLine(src, pt1, pt2, corner);
        //Left side from Top to bottom
        pt2.x = pt1.x;
        pt2.y += height;
        drawShadowedLine(src, pt1, pt2, corner);
        //Bottom left
        pt1.x += cornerWidth;
        pt1.y = pt2.y;
        drawShadowedLine(src, pt2, pt1, corner);
        //Top Right
        pt1.x = topx + width - cornerWidth;
        pt1.y = topy;
        pt2.x = topx + width;
        pt2.y = topy;
        drawShadowedLine(src, pt1, pt2, corner);
        //Right side top to bottom
        pt1.x = topx + width;
        pt1.y = topy + height;
        drawShadowedLine(src, pt2, pt1, corner);
        //Bottom right
        pt2.x = topx + width - cornerWidth;
        pt2.y = pt1.y;
        drawShadowedLine(src, pt1, pt2, corner);

        int px = (int) (src.size().width / 2.0);
        int py = (int) (src.size().height / 2.0);
        // The label is centred on the mat centre, inside the bracketed box.
        if (!isFocusing) {
            drawText(src, "Not Focussed", new Point(px, py), Imgproc.FONT_HERSHEY_COMPLEX, 1.0, textColor, 2);
        }
        else {
            drawText(src, "Focussing", new Point(px, py), Imgproc.FONT_HERSHEY_COMPLEX, 1.0, textColor, 2);
        }
    }


    /**
     * Draws text of a certain size onto the given mat.
     * @param mat Mat to draw on.
     * @param text String of text to draw.
     * @param pos Point where to place the text.
     * @param fontFace int value of Font to use
     * @param fontScale double value of Scale the font size.
     * @param fontColor Scalar color value of font.
     * @param thickness int value of thickness of text.
     */
    public static void drawText(Mat mat, String text, Point pos, int fontFace, double fontScale, Scalar fontColor, int thickness) {

        int px = (int) pos.x;
        int py = (int) pos.y;
        int baseLine[] = {0};

        // Example: text 200 x 30 with baseline 8 at pos (500, 300) gives the origin (400, 315),
        // which centres the text on pos, and a background from (392, 331) to (608, 277).
        Size size = Imgproc.getTextSize(text, fontFace, fontScale, thickness, baseLine);

        // Calculated based on centered text - Left of center text line
        Point dst = new Point(px - size.width / 2.0, py + size.height / 2.0);

        // The background box extends margin pixels beyond the text and its baseline; a thickness
        // of -1 makes it filled.
        int margin = 8;
        // Background box - for visibility
        Imgproc.rectangle(mat,
                new Point(dst.x - margin, dst.y + baseLine[0] + margin),
                new Point(dst.x + size.width + margin, dst.y - size.height - margin),
                boxShadowColor, -1);

        // Draw text to image
        Imgproc.putText(mat, text, dst, fontFace, fontScale, fontColor, thickness);
    }

    /**
     * Draws the segment in the shadow colour, then a box-coloured rectangle outline from pt1
     * shifted by corner to pt2. pt1 is changed in place, so the caller's Point keeps the shift.
     */
    private static void drawShadowedLine(Mat mat, Point pt1, Point pt2, int corner) {
        Imgproc.line(mat, pt1, pt2, boxShadowColor, corner);
        pt1.x += corner;
        pt1.y += corner;
        Imgproc.rectangle(mat, pt1, pt2, boxColor, corner);
    }

    /**
     * Returns the 7-pixel reticle line thickness used by drawReticule.
     */
    public static int getReticuleThikness() {
        return kThickness;
    }
}
