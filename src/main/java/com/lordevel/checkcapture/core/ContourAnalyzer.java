package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the four corners of a document in a frame.
 * <p/>
 * A color channel (or the grey conversion) is chosen from the input frame, reduced to a
 * quarter of its size, thresholded, closed and run through Canny. The document-like contours
 * are drawn into a scratch image, Hough lines are searched in its left and right halves, and
 * the intersections of those lines are clustered into the four corners.
 */
public class ContourAnalyzer implements AnalyzerI {

    private static final String TAG = "CheckCapture::ContourAnalyzer:";
    private static final int boost = 50;

    private static final Scalar mBlackScalar = new Scalar(0, 0, 0);
    private static final Scalar mWhiteScalar = new Scalar(255, 255, 255);
    private static final Scalar mBlueScalar = new Scalar(50, 50, 255);
    private static final Scalar mRedScalar = new Scalar(255, 50, 50);
    private static final Scalar mGreenScalar = new Scalar(50, 255, 50);
    private static final Scalar mGrayScalar = new Scalar(200, 200, 200);

    private static final int kColorRotationFrameCount = 10;
    /**
     * Scale factor between the full frame and the quarter-size image in which lines and corners
     * are found.
     */
    private static final int kChop = 4;

    private static final int mCannyThreshold1 = 75;
    private static final int mCannyThreshold2 = 255;
    private static final int mHoughThreshold = 30;
    private static final int mHoughMaxLines = 10;
    private static final int mMinTheta = 30;

    private static Comparator<? super Point> compareOnY = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            double diff = lhs.y - rhs.y;
            return (int) (diff == 0.0 ? lhs.x - rhs.x : diff);
        }
    };

    private static Comparator<? super Point> compareOnX = new Comparator<Point>() {
        @Override
        public int compare(Point lhs, Point rhs) {
            double diff = lhs.x - rhs.x;
            return (int) (diff == 0.0 ? lhs.y - rhs.y : diff);
        }
    };

    private Mat mRgba;
    private Mat mGray;
    private Mat mIntermediateMat;
    private Mat mHalfTmp;
    private Mat mHalfTmp1;
    private Mat mQuarterGray;
    private Mat mHalfTmp2;
    private Mat mHalfMat;
    private int[] mArea = new int[4];
    private int frameCount = 0;
    private boolean rotatingColors = false;
    private Scalar[] debugColors = new Scalar[]{
            mRedScalar, mGreenScalar, mBlueScalar, mGrayScalar};


    /**
     * Returns a value from min to max inclusive.
     */
    public static int randInt(int min, int max) {

        Random rand = new Random(System.currentTimeMillis());
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    public ContourAnalyzer(int w, int h) {
        // The quarter-size buffers match the output of two pyrDown steps when w and h are
        // multiples of 4.
        mRgba = new Mat(h, w, CvType.CV_8UC4);
        mGray = new Mat(mRgba.size(), CvType.CV_8UC1);
        mIntermediateMat = new Mat(h, w, CvType.CV_8UC3);
        mHalfTmp = new Mat(h / 2, w / 2, CvType.CV_8UC1);
        mHalfTmp1 = new Mat(h / 4, w / 4, CvType.CV_8UC1);
        mQuarterGray = new Mat(h / 4, w / 4, CvType.CV_8UC1);
        mHalfTmp2 = new Mat(h / 4, w / 4, CvType.CV_8UC1);
        mHalfMat = new Mat(h / 4, w / 4, CvType.CV_8UC1);
    }

   /*
    * Interface method implementations
    */

    @Override
    public boolean analyze(Mat inputFrame, Mat outputOverlay,
                           Conditions conditions,
                           CaptureEventsI captureEvents) {
        // Below LEVEL_LIGHTING the corners are just reset to their defaults.
        boolean debugStageCanny = false;
        boolean debugStageLines = false;
        Corner[] corners = conditions.getCorners();
        int level = conditions.getLevel();

        if (level >= Conditions.LEVEL_LIGHTING) {
            debugStageLines = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES;
            debugStageCanny = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_CANNY;
            convertColor(inputFrame, mGray, conditions);
            contours(mGray, outputOverlay, corners, conditions);
        } else {
            Corner defaultCnr = new Corner();
            for (int i = 0; i < 4; i++) {
                // One default Corner instance is shared by all four slots.
                corners[i] = defaultCnr;
            }
        }
        // True only when a Canny or lines debug stage is active at LEVEL_LIGHTING or above.
        return (debugStageCanny | debugStageLines);
    }

    @Override
    public void release() {
        // Each field is nulled before its buffer is released, so afterwards this instance can no
        // longer analyze frames.
        Log.d(TAG, "release()");
        Mat tmp;
        tmp = mRgba;
        mRgba = null;
        tmp.release();
        tmp = mGray;
        mGray = null;
        tmp.release();
        tmp = mQuarterGray;
        mQuarterGray = null;
        tmp.release();
        tmp = mIntermediateMat;
        mIntermediateMat = null;
        tmp.release();
        tmp = mHalfTmp;
        mHalfTmp = null;
        tmp.release();
        tmp = mHalfTmp1;
        mHalfTmp1 = null;
        tmp.release();
        tmp = mHalfTmp2;
        mHalfTmp2 = null;
        tmp.release();
        tmp = mHalfMat;
        mHalfMat = null;
        tmp.release();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void start() {
        // Clearing the scores and the frame count makes the next frame begin a new four-channel
        // sweep at channel 0.
        mArea[0] = mArea[1] = mArea[2] = mArea[3] = 0;
        frameCount = 0;
        rotatingColors = false;
    }

    /**
     * Ties keep the lower index, and when every score is 0, channel 0 is chosen.
     */
    private int getBestIndex() {
        int bestIndex = 0;
        int bestArea = 0;
        for (int i = 0; i < 4; i++) {
            if (mArea[i] > bestArea) {
                bestArea = mArea[i];
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Every ten frames, collect the next color channel. When we get to the end of the
     * list, pick the best of the four, and use that from then on.
     * @param conditions which has the cached color index
     */
    private int getNextColorIndex(Conditions conditions) {

        int colorIndex = conditions.getColorSourceIndex();

        // frameCount does not advance while channels are being tried, so channels 0 to 3 are used
        // on four consecutive frames. The fifth call picks the best-scoring channel and advances
        // frameCount. After start(), calls 1–4 use channels 0–3, call 5 picks the best, calls 6–14
        // reuse it, and call 15 (frameCount 10) begins the next sweep.
        if ((frameCount % kColorRotationFrameCount) == 0) {
            colorIndex = (rotatingColors ? conditions.getColorSourceIndex() : -1) + 1;
            if (colorIndex > 3) {
                rotatingColors = false;
                frameCount++;
                colorIndex = getBestIndex();
            } else {
                rotatingColors = true;
            }
            conditions.setColorSourceIndex(colorIndex);
        } else {
            frameCount++;
        }
        return colorIndex;
    }

    private void convertColor(Mat inputFrame, Mat dest, Conditions conditions) {
        int colorIndex = getNextColorIndex(conditions);
        if (colorIndex == 3) {
            Imgproc.cvtColor(inputFrame, dest, Imgproc.COLOR_BGRA2GRAY, 1);
        } else {
            List<Mat> src = new ArrayList<>();
            src.add(inputFrame);
            List<Mat> dst = new ArrayList<>();
            dst.add(dest);
            // The channel index is clamped to 0–2 and copied into the single channel of dest;
            // index 3 uses the grey conversion instead.
            MatOfInt fromTo = new MatOfInt(Math.min(Math.max(0, colorIndex), 2), 0);
            Core.mixChannels(src, dst, fromTo);
        }
    }

    /*
     * Private implementation
    */
    private void contours(Mat mGray, Mat mRgba, Corner[] corners,
                          Conditions conditions) {
        // Conditions
        boolean debugStageLines = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES;
        boolean debugStageCanny = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_CANNY;
        int colorIndex = conditions.getColorSourceIndex();

        // Zero out the area index
        mArea[colorIndex] = 0;
        canny(mGray, mHalfMat, conditions);
        if (debugStageCanny || debugStageLines) {
            Log.d(TAG, "mHalfMat: " + mHalfMat.size() + " input: " + mGray.size());
            Imgproc.resize(mHalfMat, mIntermediateMat, mRgba.size());
            List<Mat> src = new ArrayList<>();
            src.add(0, mIntermediateMat);
            src.add(1, mGray);
            List<Mat> dst = new ArrayList<>();
            dst.add(mRgba);
            // Pairs (0→0) and (1→1) index the concatenated inputs. The resized edges go to overlay
            // channel 0 and the source channel to overlay channel 1; the overlay's other channels
            // keep their values.
            MatOfInt fromTo = new MatOfInt(0, 0, 1, 1);
            Core.mixChannels(src, dst, fromTo);
        }

        Mat contourImg = mHalfMat;
        // mHalfTmp1 also serves as scratch inside canny, so it is reused here only after canny has
        // finished with it.
        Mat destImg = mHalfTmp1;
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();
        MatOfPoint2f tmp = new MatOfPoint2f();
        List<MatOfPoint> largest = new ArrayList<>();
        double minContourArea;
        boolean isCard;
        CheckCaptureManager.DocumentKind docKind = conditions.getDocumentKind();


        // Find the contours
        Imgproc.findContours(contourImg, contours, hierarchy,
                Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_L1);
        // black bg
        destImg.setTo(mBlackScalar);
        if (docKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            minContourArea = 8000;
        } else {
            minContourArea = 3000;
        }

        isCard = docKind == CheckCaptureManager.DocumentKind.DOC_CARD;
        for (int j = 0; j < contours.size(); j++) {
            if (isCard) {
                MatOfInt mHull = new MatOfInt();
                Imgproc.convexHull(contours.get(j), mHull, false);
                List<MatOfPoint> hullPointList = hull2Points(mHull, contours.get(j));
                double area = Imgproc.contourArea(hullPointList.get(0));
                // For cards, each piece only needs a hull area above a quarter of the limit
                // (2000), because the pieces are joined into one hull afterwards.
                if (area > (minContourArea / 4d)) {
                    largest.add(hullPointList.get(0));
                }
            } else {
                double area = Imgproc.contourArea(contours.get(j));
                if (area > minContourArea) {
                    MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(j).toArray());
                    // if the contour is an accectable shape, add it to the list
                    Imgproc.approxPolyDP(contour2f, tmp,
                            0.02 * Imgproc.arcLength(contour2f, true), true);
                    // Only contours that simplify to four vertices count, and their area is added
                    // to this channel's score used by getBestIndex. The simplification tolerance
                    // is 2% of the perimeter, e.g. 8 px for a 400 px outline.
                    if (tmp.total() == 4) {
                        mArea[colorIndex] += area;
                        largest.add(new MatOfPoint(tmp.toArray()));
                        Imgproc.drawContours(destImg, largest, largest.size() - 1, mWhiteScalar, 1);
                    }
                }
            }
        }
        if (isCard) {
            // Several pieces are merged by taking the convex hull of all their points, so the card
            // ends up as a single outline.
            if (largest.size() > 1) {
                MatOfInt mHull = new MatOfInt();
                MatOfPoint mat = matOfPointListToMatOfPoint(largest);
                Imgproc.convexHull(mat, mHull, false);
                List<MatOfPoint> hullPointList = hull2Points(mHull, mat);
                largest = hullPointList;
            }
            if (largest.size() > 0) {
                MatOfPoint2f hull2f = new MatOfPoint2f(largest.get(0).toArray());
                // if the contour is an accectable shape, add it to the list
                Imgproc.approxPolyDP(hull2f, tmp,
                        0.02 * Imgproc.arcLength(hull2f, true), true);
                if (tmp.total() >= 4 && tmp.total() <= 6) {
                    // The hull area counts toward the channel score before the list is replaced by
                    // the simplified polygon.
                    mArea[colorIndex] += Imgproc.contourArea(largest.get(0));
                    largest.clear();
                    largest.add(new MatOfPoint(tmp.toArray()));
                    Imgproc.drawContours(destImg, largest, 0, mWhiteScalar, 1);
                }
            }
        }
        // Debugging
        if (debugStageCanny || debugStageLines) {
            // A negative thickness fills the contour, and the color shows which channel was used.
            Imgproc.drawContours(mRgba, largest, 0, debugColors[colorIndex], -2);
        }
        Vector<double[]> linesVector;
        List<Point> upVector = new ArrayList<>();
        List<Point> downVector = new ArrayList<>();

        int cols = (int) destImg.size().width;
        int rows = (int) destImg.size().height;
        int centerCol = (int) destImg.size().width / 2;
        Mat lines = new Mat();
        Rect halfRect;

        // Get the left half
        try {
            // Both halves are centerCol wide, so with an odd width such as 161 the last column is
            // not searched.
            halfRect = new org.opencv.core.Rect(0, 0, centerCol, rows);
            Imgproc.HoughLines(destImg.submat(halfRect), lines,
                    1, Math.PI / 180, mHoughThreshold);
            linesVector = new Vector<>();
            for (int j = 0; j < lines.rows(); j++) {
                Mat row = lines.row(j);
                drawLines(mRgba, row, 0);
                addLinesToCollection(row, linesVector);
            }
            if (linesVector.size() > 0) {
                // Only the first ten lines of each half are paired. The drawing offset is 0
                // because right-half lines have already been moved to full-width coordinates.
                upVector = computeClassicalIntersections(10,
                        0, 30, mRgba, linesVector, conditions);
            }
        } catch (CvException e) {
            e.printStackTrace();
        }
        // Get the right half
        try {
            halfRect = new org.opencv.core.Rect(centerCol, 0, centerCol, rows);
            Imgproc.HoughLines(destImg.submat(halfRect), lines,
                    1, Math.PI / 180, mHoughThreshold);
            linesVector = new Vector<>();
            for (int j = 0; j < lines.rows(); j++) {
                Mat row = lines.row(j);
                drawLines(mRgba, row, centerCol);
                // drawLines must run before this shift because it adds the offset to its points
                // itself; after the shift the offset would be counted twice.
                adjustPolarLinesByOffset(row, centerCol);
                addLinesToCollection(row, linesVector);
            }
            if (linesVector.size() > 0) {
                downVector = computeClassicalIntersections(10,
                        0, 30, mRgba, linesVector, conditions);
            }
        } catch (CvException e) {
            e.printStackTrace();
        }

        List<Point> centers = new ArrayList<>();

        int sq_h = rows / 2;
        int sq_w = cols / 2;
        // choosePoints excludes its upper limits, so the extra −1 also drops the strip just before
        // each limit. With 160 columns the left quadrants take x from 0 to below 79 and the right
        // quadrants x from 80 to below 159.
        int sq_w_2 = sq_w - 1;
        int sq_h_2 = sq_h - 1;
        Point center = new Point(sq_w, sq_h);

        // Corners are filled in the order bottom-left, top-left, top-right, bottom-right in image
        // coordinates (y grows downwards). upVector holds the left-half intersections and
        // downVector the right-half ones. Intersections can land anywhere, so each quadrant keeps
        // only the points that fall inside it.
        centers.add(0, markCorner(upVector, 0, sq_w_2, sq_h, rows - 1,
                center, mRgba, conditions));
        centers.add(1, markCorner(upVector, 0, sq_w_2, 0, sq_h_2,
                center, mRgba, conditions));
        centers.add(2, markCorner(downVector, sq_w, cols - 1, 0, sq_h_2,
                center, mRgba, conditions));
        centers.add(3, markCorner(downVector, sq_w, cols - 1, sq_h, rows - 1,
                center, mRgba, conditions));
        // Converts quarter-scale points back to full-frame pixels: (30, 20) becomes (120, 80), and
        // the (−1, −1) marker becomes (−4, −4).
        scalePoints(centers, kChop);
        for (int i = 0; i < centers.size(); i++) {
            // corners needs room for four entries, and each slot takes the point added at the same
            // index.
            corners[i] = new Corner(centers.get(i));
        }
    }

    /**
     * Utility method to convert a List of points to a MatOfPoint
     *
     * @param list of contours whose points are joined
     * @returns MatOfPoint
     */
    MatOfPoint matOfPointListToMatOfPoint(List<MatOfPoint> list) {

        List<Point> tmpList = new ArrayList<>();
        for (MatOfPoint mat : list) {
            int rows = mat.rows();
            for (int j = 0; j < rows; j++) {
                double[] data = mat.get(j, 0);
                tmpList.add(new Point(data[0], data[1]));
            }
        }
        MatOfPoint mat = new MatOfPoint();
        mat.fromList(tmpList);
        return mat;
    }

    /**
     * Returns a list of MatOfPoints, copied from a list of hull values.
     *
     * @param mHull
     * @param contour
     * @returns a list holding the hull as a single MatOfPoint
     */
    List<MatOfPoint> hull2Points(MatOfInt mHull, MatOfPoint contour) {
        List<Point[]> tmp = new ArrayList<>();
        Point[] ch = new Point[mHull.rows()];
        for (int i = 0; i < mHull.rows(); i++) {
            // Hull entries are indices into contour, and the result is a single MatOfPoint in hull
            // order.
            int index = (int) mHull.get(i, 0)[0];
            ch[i] = new Point(contour.get(index, 0)[0],
                    contour.get(index, 0)[1]);
        }
        tmp.add(ch);
        List<MatOfPoint> hull = new ArrayList<>();
        for (int i = 0; i < tmp.size(); i++) {
            MatOfPoint tmpMat = new MatOfPoint();
            tmpMat.fromArray(tmp.get(i));
            hull.add(tmpMat);
        }
        return hull;
    }

    /**
     * Draw lines (in polar form) on the image we analyzed
     *
     * @param image  to draw on
     * @param row    that contains the polar-form lines
     * @param offset to draw the lines at
     */
    private void drawLines(Mat image, Mat row, int offset) {

        for (int k = 0; k < row.cols(); k++) {
            Vector<Point> vec = polarLineToPointPair(row.get(0, k));
            Point pt1 = vec.get(0);
            Point pt2 = vec.get(1);
            // The offset is added at quarter scale before scaling by kChop. Left-half lines are
            // drawn blue and right-half lines red.
            pt1.x += offset;
            pt2.x += offset;
            // scale up to the full RGBA matrix
            pt1.x *= kChop;
            pt1.y *= kChop;
            pt2.x *= kChop;
            pt2.y *= kChop;
            Scalar scalar = mBlueScalar;
            if (offset != 0) {
                scalar = mRedScalar;
            }
            Imgproc.line(image, pt1, pt2, scalar, 2);
        }
    }

    /**
     * Shift lines to the correct offset (along the x axis)
     *
     * @param lines  to be adjusted
     * @param offset to apply to the lines
     */
    private void adjustPolarLinesByOffset(Mat lines, int offset) {
        for (int k = 0; k < lines.cols(); k++) {
            double[] data = lines.get(0, k);
            // A polar line x·cosθ + y·sinθ = ρ found in the right-half submat moves to full-width
            // coordinates by adding offset·cosθ to ρ. For example, offset 80 and θ 0 give ρ + 80,
            // while a horizontal line (θ = π/2) keeps its ρ.
            data[0] += (offset * Math.cos(data[1]));
            lines.put(0, k, data);
        }
    }

    /**
     * @param row         containing lines in polar coordinate form
     * @param collections collection to add the lines to.
     */
    private void addLinesToCollection(Mat row, Vector<double[]> collections) {

        for (int k = 0; k < row.cols(); k++) {
            double[] line = row.get(0, k);
            collections.add(line);
        }
    }


    /**
     * Reduce the resolution by chop and find Canny edges.
     *
     * @param src  Matrix (from top-level image fetch)
     * @param dst  Matrix into which to write intermediate data.
     * @param cond Conditions (as passed to analyze())
     */
    private void canny(Mat src, Mat dst, Conditions cond) {

        Mat toGrey = mHalfTmp;
        Mat gray = mQuarterGray;
        Mat tmpDst = mHalfTmp2;
        Mat tmpDst1 = mHalfTmp1;

        // Two pyrDown steps halve each side twice, which is why results are later multiplied by
        // kChop (4). For example, 640×480 becomes 160×120.
        Imgproc.pyrDown(src, toGrey);
        Imgproc.pyrDown(toGrey, gray);
        if (cond != null) {
            cond.setQuarterGrayFrame(gray);
        }
        boolean isDocument = cond.getDocumentKind() !=
                CheckCaptureManager.DocumentKind.DOC_CARD;

        // With THRESH_OTSU the passed threshold of 0 is ignored and Otsu's value is used instead,
        // so output pixels are only 0 or 255.
        Imgproc.threshold(gray, tmpDst, 0, 255,
                Imgproc.THRESH_OTSU);
        Mat element = Imgproc.getStructuringElement(
                Imgproc.MORPH_RECT, new Size(7, 7));
        // Dilating and then eroding with the same 7×7 element is a closing. Dark gaps narrower
        // than the element at quarter scale (about 28 px in the full frame) are filled, while the
        // outlines of white regions keep their size.
        Imgproc.dilate(tmpDst, tmpDst1, element);
        Imgproc.erode(tmpDst1, tmpDst, element);

        // For documents the upper Canny threshold becomes the standard deviation of the binary
        // image; the lower one stays 0, and level1 is only logged. A half-white binary image has a
        // std of 127.5, and a 10% white one gives 76.5. Cards keep 255.
        double level2 = mCannyThreshold2;
        if (isDocument) {
            MatOfDouble mean = new MatOfDouble();
            MatOfDouble std = new MatOfDouble();
            Core.meanStdDev(tmpDst, mean, std);
            double level1 = mean.get(0, 0)[0];
            level2 = std.get(0, 0)[0];
            Log.d(TAG, "Canny thresholds: " + level1 + " and " + level2);
        }
        Imgproc.Canny(tmpDst, dst, 0, level2);
    }

    /**
     * Clustering points into sample areas for the corners. This is an area for
     * additional tuning.
     *
     * @param vector    candidate intersection points
     * @param leftLimit
     * @param rightLimit
     * @param topLimit
     * @param bottomLimit
     * @param centerScalar
     * @param mRgba
     * @return the corner point, or (-1, -1) when no point lies in the area
     */
    private static Point markCorner(List<Point> vector,
                                    int leftLimit, int rightLimit, int topLimit, int bottomLimit, Point centerScalar,
                                    Mat mRgba, Conditions conditions) {

        List<Point> chosenpoints = choosePoints(vector, leftLimit, rightLimit, topLimit, bottomLimit);

        List<Point> poinList = centerOfClusteredPoints(1, 0, mRgba,
                chosenpoints, conditions);
        if (poinList.size() < 1) {
            return new Point(-1, -1);
        }
        return poinList.get(0);
    }

    private static Point farthestFrom(List<Point> list, Point home) {

        Point pt = home;
        double farthest = 0;
        // Returns home when the list is empty or when no point lies away from it.
        for (Point item : list) {
            double distance = distance(item, home);
            if (distance > farthest) {
                farthest = distance;
                pt = item;
            }
        }
        return pt;
    }

    /**
     * @param src
     * @param minX
     * @param maxX
     * @param minY
     * @param maxY
     * @returns a list of points no less than min, and less than max
     */
    private static List<Point> choosePoints(List<Point> src, int minX, int maxX, int minY, int maxY) {
        List<Point> tmp = new ArrayList<>();
        for (Point point : src) {
            // Bounds are half-open: the minimum is included and the maximum is excluded.
            if (point.x < minX) continue;
            if (point.x >= maxX) continue;
            if (point.y < minY) continue;
            if (point.y >= maxY) continue;
            tmp.add(point);
        }
        return tmp;
    }

    /**
     * This method gathers points from the source list into
     * {@param areaCount} clusters, then returns only the
     * points that are closest to the center of those clusters.
     *
     * @param areaCount Number of areas to sample
     * @param offset    The offset at which to draw the circles
     * @param dest      The destination frame to annotate
     * @param src       List of entry/source points
     * @returns List<Point> the points nearest to the cluster
     * centers, for the given areaCount
     */
    private static List<Point> centerOfClusteredPoints(int areaCount,
                                                       int offset, Mat dest, List<Point> src, Conditions conditions) {

        // Convert the input list to points
        MatOfPoint2f mm2f = new MatOfPoint2f();
        mm2f.fromList(src);
        boolean drawCircles = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES;
        List<Point> result = new ArrayList<>();

        // k-means needs at least areaCount points; with fewer, the result is empty and markCorner
        // reports (−1, −1).
        if (src.size() >= areaCount) {
            Mat centers = new Mat();
            Mat labels = new Mat();
            // With one cluster, k-means settles on the mean of the points. A corner is therefore
            // the average of the quadrant's intersections, or for cards the actual intersection
            // nearest that average.
            Core.kmeans(mm2f, areaCount, labels,
                    new TermCriteria(TermCriteria.COUNT, 100, 0.001),
                    10, Core.KMEANS_RANDOM_CENTERS, centers);
            for (int j = 0; j < centers.rows(); j++) {
                if (centers.cols() == 2) {
                    double[] xx = centers.get(j, 0);
                    double[] yy = centers.get(j, 1);
                    double x = xx[0];
                    double y = yy[0];
                    Point centerPoint = new Point(x, y);
                    Point found = nearestActualpoint(centerPoint, src, conditions);
                    if (drawCircles) {
                        Point p = new Point(x * kChop + offset, y * kChop);
                        Imgproc.circle(dest, p, 5,
                                new Scalar(255, 255, 255), -2);
                    }
                    result.add(found);
                }
            }
        }
        return result;
    }

    /**
     * When we have a source-list of points, we match the actual
     * point that is at the smallest cartesian distance from the passed point in.
     * This is only done for cards; otherwise the passed point is returned.
     *
     * @param pt
     * @param points
     * @returns Point that is the source point closest to the given point.
     */
    private static Point nearestActualpoint(Point pt, List<Point> points, Conditions conditions) {
        if (conditions.getDocumentKind() == CheckCaptureManager.DocumentKind.DOC_CARD) {
            Point foundPt = pt;
            // The starting distance exceeds any distance within a frame, and an empty list returns
            // pt itself.
            double leastDistance = 10000000;
            for (Point point : points) {
                double pointDist = distance(pt, point);
                if (pointDist < leastDistance) {
                    foundPt = point;
                    leastDistance = pointDist;
                }
            }
            return foundPt;
        }
        return pt;
    }

    private static double distance(Point home, Point away) {
        double x_dist = home.x - away.x;
        double y_dist = home.y - away.y;
        return Math.abs(Math.sqrt(x_dist * x_dist + y_dist * y_dist));
    }

    /**
     * Intersections of line segments given as (x1, y1, x2, y2).
     *
     * @param areaCount
     * @param offset
     * @param dest
     * @param lines
     * @param conditions
     */

    private static List<Point> computeProbablisticIntersections(int areaCount, int offset, Mat dest, Mat lines, Conditions conditions) {

        boolean drawLines = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES;
        List<Point> list = new ArrayList<>();

        // Only the first areaCount segments are used, each given as (x1, y1, x2, y2). Parallel
        // pairs are skipped, and every other pair is added in both orders.
        for (int i = 0; i < lines.cols() && i < areaCount; i++) {
            if (drawLines) {
                double[] vec = lines.get(0, i);
                Point how = new Point(vec[0] * kChop + 0, vec[1] * kChop);
                Point from = new Point(vec[2] * kChop + 0, vec[3] * kChop);
                Imgproc.line(dest, how, from, mBlueScalar, 6);
            }
            for (int j = 0; j < lines.cols() && j < areaCount; j++) {
                if (i != j) {
                    double[] vec1 = lines.get(0, i);
                    double[] vec2 = lines.get(0, j);
                    Vector<Point> v0 = vectorOfLine(vec1);
                    Vector<Point> v1 = vectorOfLine(vec2);
                    try {
                        Point pd = computeIntersect(v0, v1);
                        if (drawLines) {
                            Point ph = new Point(pd.x * kChop + 0, pd.y * kChop);
                            Imgproc.circle(dest, ph, 18, mRedScalar, -1);
                            Imgproc.circle(dest, ph, 2, mBlueScalar, -1);
                        }
                        list.add(pd);
                    } catch (IllegalArgumentException e) {
                        // parallel lines have no intersection and are skipped
                    }

                }
            }
        }
        return list;
    }

    private static Vector<Point> vectorOfLine(double[] vec) {
        double x1 = vec[0];
        double y1 = vec[1];
        Point pt = new Point(x1, y1);
        double x2 = vec[2];
        double y2 = vec[3];
        Point pt2 = new Point(x2, y2);
        Vector<Point> pt3 = new Vector<Point>();
        pt3.add(pt);
        pt3.add(pt2);
        return pt3;
    }

    private static boolean acceptVectorPair(Vector<Point> vec1, Vector<Point> vec2, int minTheta) {
        // Every pair is accepted
        return true;
    }

    /**
     * Intersects every accepted pair among the first areaCount polar lines.
     *
     * @param areaCount
     * @param offset
     * @param minTheta
     * @param dest
     * @param lines      the hough lines
     * @param conditions
     */
    private static List<Point> computeClassicalIntersections(
            int areaCount, int offset, int minTheta, Mat dest,
            Vector<double[]> lines, Conditions conditions) {

        boolean drawLines = conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES;
        List<Point> vec = new ArrayList<>();

        for (int i = 0; i < lines.size() && i < areaCount; i++) {
            if (drawLines) {
                Vector<Point> ave = polarLineToPointPair(lines.get(i));
                Point how = ave.get(0);
                Point from = ave.get(1);
                Imgproc.line(dest, new Point(how.x * kChop + offset, how.y * kChop),
                        new Point((from.x * kChop) + offset, from.y * kChop),
                        offset == 0 ? mGrayScalar : mRedScalar, 2);

            }
            // Every accepted pair is visited as both (i, j) and (j, i), so each intersection
            // appears twice. This doubles every point equally and leaves the cluster mean
            // unchanged.
            for (int j = 0; j < lines.size() && j < areaCount; j++) {
                if (i != j) {
                    double[] vec1 = lines.get(i);
                    double[] vec2 = lines.get(j);
                    if (acceptPolarLinePair(vec1, vec2, minTheta)) {
                        Point pd = computePoloarLineIntersect(null, vec1, vec2);

                        if (drawLines) {
                            Point ph = new Point(pd.x * kChop + offset, pd.y * kChop);
                            Imgproc.circle(dest, ph, 13, mBlueScalar, -1);
                            Imgproc.circle(dest, ph, 2, mWhiteScalar, -1);
                        }
                        vec.add(pd);
                    }
                }
            }
        }

        return vec;
    }

    private static void scalePoints(List<Point> src, int toScale) {
        for (int i = 0; i < src.size(); i++) {
            Point pt = src.get(i);
            pt.x *= toScale;
            pt.y *= toScale;

        }
    }

    private static boolean acceptPolarLinePair(double[] vec1, double[] vec2, int mTheta) {

        double minTheta = mTheta * 3.1415926 / 180.0;
        double theta1 = vec1[1];
        double theta2 = vec2[1];
        double minus = 1.5707963 - minTheta;
        double plus = 1.5707963 + minTheta;
        // Angles below 90° minus minTheta are shifted by pi, so orientations near 0 and near pi,
        // which are almost the same direction, compare as close. With minTheta 30 the accepted
        // window is 60° to 120°. Thetas 0.1 and 1.6 give a diff of 1.64 and are accepted; 0.1 and
        // 3.1 give a diff of 0.14 and are rejected.
        if (theta1 < minus) theta1 += 3.1415926;
        if (theta2 < minus) theta2 += 3.1415926;
        double diff = Math.abs(theta1 - theta2);
        // Only roughly perpendicular pairs pass, so every intersection computed in
        // computeClassicalIntersections comes from lines at least 60° apart.
        boolean b = (diff < plus) && (diff > minus);
        return b;
    }

    private static Vector<Point> polarLineToPointPair(double[] vec) {
        double rho = vec[0], theta = vec[1], a = Math.cos(theta), b = Math.sin(theta);

        double x0 = a * rho, y0 = b * rho;
        Vector<Point> ave = new Vector<Point>();
        // (x0, y0) is the point of the line nearest the origin. The two returned points lie 1000
        // units on either side of it along the direction (−sinθ, cosθ), and they serve both for
        // drawing and for computeIntersect.
        ave.add(0, new Point(x0 + 1000 * (-b), y0 + 1000 * (a)));
        ave.add(1, new Point(x0 - 1000 * (-b), y0 - 1000 * (a)));
        return ave;
    }

    private static Point computePoloarLineIntersect(Mat dst, double[] vec1, double[] vec2) throws IllegalArgumentException {
        Vector<Point> p1 = polarLineToPointPair(vec1);
        Vector<Point> p2 = polarLineToPointPair(vec2);
        return computeIntersect(p1, p2);
    }

    /**
     * Returns the intersection point of two lines
     *
     * @param v1
     * @param v2
     * @throws IllegalArgumentException if the lines are (nearly) parallel.
     */
    private static Point computeIntersect(Vector<Point> v1, Vector<Point> v2) throws IllegalArgumentException {

        Point[] a = new Point[2];
        Point[] b = new Point[2];
        a[0] = v1.get(0);
        a[1] = v1.get(1);
        b[0] = v2.get(0);
        b[1] = v2.get(1);
        double x1 = a[0].x, y1 = a[0].y, x2 = a[1].x, y2 = a[1].y;
        double x3 = b[0].x, y3 = b[0].y, x4 = b[1].x, y4 = b[1].y;

        // Differences along each line
        double dx12 = x1 - x2;
        double dy34 = y3 - y4;
        double dy12 = y1 - y2;
        double dx34 = x3 - x4;

        // Compute determinant
        double D = dx12 * dy34 - dy12 * dx34;

        // If abs(determinant) < some epsilon, lines are parallel: no solution possible
        if (Math.abs(D - 0.0) < .1) {
            throw new IllegalArgumentException("intersection not accepted");
        }

        // Cross products of each line's end points
        double c1 = x1 * y2 - y1 * x2;
        double c2 = y4 * x3 - y3 * x4;
        // The numerators are the two-point determinant form of the intersection; c2 is x3·y4 −
        // y3·x4 with its terms reordered.
        return new Point((dx34 * c1 - dx12 * c2) / D, (c1 * dy34 - dy12 * c2) / D);
    }

}
