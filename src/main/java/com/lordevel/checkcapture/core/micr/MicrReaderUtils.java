/*
 * Static helpers for reading the MICR line of a check image with OpenCV. They place the MICR band
 * from the image's aspect ratio, turn outer contours into character boxes, and merge and filter
 * those boxes by size and vertical position. They also deskew the band from four corner points,
 * score template matches with XOR, and check the routing-number checksum. Boxes move between the
 * methods as Vector<Rect>, and many helpers change the Rect or MicrSymbol objects they are given,
 * so callers share those objects. reduceContours chains the merge and filter passes, and
 * findContours writes into MicrReader's static hierarchy and approxCurve.
 */
package com.lordevel.checkcapture.core.micr;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.core.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class MicrReaderUtils {

    /**
     * Number of neighbours taken on each side of a box when shouldDropY builds its local median.
     */
    private static final int kBoxFilterWindowSize    = 3;
    private static final int scaleUpFactor           = 4;

    private static final String TAG = "MicrReaderUtil";

    /**
     * Picks a physical check size from the aspect ratio: below 2.26 is 6.0 x 2.75 in, 2.26 to 2.38
     * is 8.0 x 3.5, 2.38 to 2.6 is 8.5 x 3.5, and 2.6 or more is 8.5 x 3.0. It then cuts the
     * bottom 0.75 in strip, trimming 0.125 in on the left and 0.25 in on the right. Example:
     * 1700x700 (aspect 2.43) gives 8.5 x 3.5 in, so 200 px per inch both ways, and the result is
     * Rect(25, 550, 1625, 150).
     */
    static Rect extractMicrIplFromCheckImage(Mat cimg) {
        float checkAspect = (float)cimg.width() / cimg.height();

        CCLog.d(TAG, "MICR: check image is " + cimg.width() + " x " + cimg.height());
        CCLog.d(TAG, "MICR: check aspect ratio is " + checkAspect);

        float checkWidthInch = 6.0f;
        if (checkAspect < 2.26f) {
            checkWidthInch = 6.0f;      // small check
        } else if (checkAspect < 2.38f) {
            checkWidthInch = 8.0f;      // medium check
        } else if (checkAspect == 2.6f) {
            checkWidthInch = 8.5f;      // normal check
        } else {
            checkWidthInch = 8.5f;      // normal check
        }

        float checkHeightInch = 3.5f;
        if (checkAspect < 2.26f) {
            checkHeightInch = 2.75f;    // small check
        } else if (!(checkAspect < 2.6f)) {
            checkHeightInch = 3.0f;
        }

        // Pixels per inch on each axis; the inch offsets below are multiplied by these.
        float scaleWidth = cimg.width() / checkWidthInch;
        float scaleHeight = cimg.height() / checkHeightInch;

        CCLog.d(TAG, "MICR: check size  = " + checkHeightInch + " x " + checkWidthInch);
        CCLog.d(TAG, "MICR: check scale = " + scaleWidth + " x " + scaleHeight);

        // In inches relative check width/height:
        float leftOffUNIT   = 0.125f;
        float rightOffUNIT  = 0.25f;
        double heightUNIT   = 0.75;


        float leftOff   = leftOffUNIT  * scaleWidth;
        float rightOff  = rightOffUNIT * scaleWidth;
        double height   = heightUNIT   * scaleHeight;

        // Truncated to whole pixels; the top edge below still uses the unrounded height, so the
        // strip ends at or just above the image bottom.
        int   ploff     = (int)(leftOff);
        int   proff     = (int)(rightOff);
        int   phoff     = (int)(height);

        double ploy     = cimg.height() - height;

        int pwidth  = cimg.width() - ploff - proff;
        int pheight = phoff;

        Rect iplMicrRect = new Rect(ploff, (int)ploy, pwidth, pheight);
        CCLog.d(TAG, "MICR ROI: " + iplMicrRect);
        return iplMicrRect;
    }

    /**
     * Maps obox onto a grid of meanSize-wide cells that starts at the first edge's x. It then
     * returns the squared difference between the right edges of obox and the edge in that cell.
     * Example: edges[0].x = 10, meanSize = 20, obox.x = 55 gives index (int)(45/20) = 2. An index
     * past the end of edges throws.
     */
    static double squaredDiff(double meanSize, Rect obox, Vector<Rect> edges) {
        Rect ef = edges.get(0);
        int beginOfList = ef.x;
        int offset = obox.x - beginOfList;
        int index = (int)(offset / meanSize);

        Rect eb = edges.get(index);
        double eRight = eb.x + eb.width - 1;
        double oRight = obox.x + obox.width - 1;
        double diff = eRight - oRight;
        return diff * diff;
    }

    /**
     * Root mean square of squaredDiff over every box in obox; an empty obox gives 0.0/0, which is
     * NaN.
     */
    static double rmsDistance(double meanSize, Vector<Rect> obox, Vector<Rect> edges) {
        double sum = 0.0;
        for (int i = 0; i < obox.size(); i++) {
            sum = sum + squaredDiff(meanSize, obox.get(i), edges);
        }
        return Math.sqrt(sum / obox.size());
    }

    /**
     * Rewrites each box in place onto an even grid: box i gets x = (int)(i * meanCellSize) + x0
     * and width (int)meanCellSize. Example: x0 = 5, meanCellSize = 12.5 puts box 3 at x = 42 with
     * width 12. y and height are left unchanged.
     */
    static void scaleBoxes(Vector<Rect> boxes, int x0, double meanCellSize) {
        for (int i = 0; i < boxes.size(); i++) {
            Rect b = boxes.get(i);
            b.x = (int)(i * meanCellSize) + x0;
            b.width = (int)meanCellSize;
            boxes.set(i, b);
        }
    }

    /**
     * Takes the element at size/2 in the order given, without sorting, so the result is a median
     * only if the caller passes sorted boxes; an empty vector throws.
     */
    static Rect medianBox(Vector<Rect> boxes) {
        int indexMax = boxes.size() / 2;
        return boxes.get(indexMax);
    }

    static int medianY(Vector<Rect> boxes) {
        int indexMax = boxes.size() / 2;
        return boxes.get(indexMax).y;
    }

    /**
     * Sorts a shallow copy so the caller's order stays as it was; the Rect objects themselves are
     * shared.
     */
    static int medianH(Vector<Rect> boxes) {
        Vector<Rect> boxesv = (Vector<Rect>)boxes.clone();
        Collections.sort(boxesv, MicrReader.COMPARE_BY_HEIGHT );
        int indexMax = boxesv.size() / 2;
        return boxesv.get(indexMax).height;
    }

    /**
     * Vertical centre (y + height/2) of the box in the middle once sorted by
     * MicrReader.COMPARE_BY_CENTER. shouldDropY and filterBoxes use it as the reference line.
     */
    static int medianCenter(Vector<Rect> boxes) {
        Vector<Rect> boxesv = (Vector<Rect>)boxes.clone();
        Collections.sort(boxesv, MicrReader.COMPARE_BY_CENTER );
        int indexMax = boxesv.size() / 2;
        Rect b = boxesv.get(indexMax);
        int center = b.y + b.height/2;
        return center;
    }

    /**
     * Integer mean of y; an empty vector throws ArithmeticException from the integer division by
     * zero.
     */
    static int avgY(Vector<Rect> boxes) {
        int avg = 0;
        for (int i = 0; i < boxes.size(); i++) {
            avg += boxes.get(i).y;
        }
        avg /= boxes.size();
        return avg;
    }

    static int avgW(Vector<Rect> boxes) {
        int avg = 0;
        for (int i = 0; i < boxes.size(); i++) {
            avg += boxes.get(i).width;
        }
        avg /= boxes.size();
        return avg;
    }

    /**
     * Starts at 1000 as a sentinel and returns 0 for an empty vector.
     */
    static int minY(Vector<Rect> boxes) {
        int min = 1000;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.y < min) {
                min = rect.y;
            }
        }
        if (boxes.size() == 0) min = 0;
        return min;
    }

    /**
     * maxY, maxYH, maxW and maxH start at 0, so they return 0 for an empty vector.
     */
    static int maxY(Vector<Rect> boxes) {
        int max = 0;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.y > max) {
                max = rect.y;
            }
        }
        return max;
    }

    /**
     * Lowest bottom edge (y + height) over all boxes, used as the lower limit of a box group.
     */
    static int maxYH(Vector<Rect> boxes) {
        int max = 0;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.y + rect.height > max) {
                max = rect.y + rect.height;
            }
        }
        return max;
    }

    static int maxW(Vector<Rect> boxes) {
        int max = 0;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.width > max) {
                max = rect.width;
            }
        }
        return max;
    }

    /**
     * Starts at 1000, so an empty vector returns 1000; minH below behaves the same way.
     */
    static int minW(Vector<Rect> boxes) {
        int min = 1000;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.width < min) {
                min = rect.width;
            }
        }

        return min;
    }

    static int maxH(Vector<Rect> boxes) {
        int max = 0;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.height > max) {
                max = rect.height;
            }
        }
        return max;
    }

    static int minH(Vector<Rect> boxes) {
        int min = 1000;
        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            if (rect.height < min) {
                min = rect.height;
            }
        }
        return min;
    }

    static int avgH(Vector<Rect> boxes) {
        int avg = 0;
        for (int i = 0; i < boxes.size(); i++) {
            avg += boxes.get(i).height;
        }
        avg /= boxes.size();
        return avg;
    }

    static Vector<Rect> boxesOfSymbols(Vector<MicrSymbol> symbols) {
        Vector<Rect> boxes = new Vector<>();
        for (int i = 0; i < symbols.size(); i++) {
            boxes.add(symbols.get(i).box());
        }
        return boxes;
    }

    /**
     * The horizontal extent comes from the arguments and the vertical extent from the boxes,
     * running from the smallest y to the largest y + height.
     */
    static Rect roiOfBoxes(int x, int width, Vector<Rect> boxes) {
        int top = MicrReaderUtils.minY(boxes);
        int bottom = MicrReaderUtils.maxYH(boxes);
        return new Rect(x, top, width, bottom - top);
    }

    /**
     * Keeps symbols whose correlation is at least minCorrelation, so a symbol exactly at the
     * threshold passes; order is preserved.
     */
    static Vector<MicrSymbol> filterSymbolsByCorrelation(Vector<MicrSymbol> symbols, double minCorrelation) {
        Vector<MicrSymbol> goodSymbols = new Vector<>();
        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol s = symbols.get(i);
            if (s.correlation >= minCorrelation) {
                goodSymbols.add(s);
            }
        }
        return goodSymbols;
    }


    /**
     * Clamps each segment in place to the vertical band that the merged boxes cover. The same Rect
     * objects are placed in the returned vector, so the input segments change too.
     */
    static Vector<Rect> clipSegments(Vector<Rect> boxesSegment,
                                     Vector<Rect> boxesMergedHorizontally) {
        Vector<Rect> clippedSegment = new Vector<>();

        int topLimit = MicrReaderUtils.minY(boxesMergedHorizontally);
        int bottomLimit = MicrReaderUtils.maxYH(boxesMergedHorizontally);

        for (int i = 0; i < boxesSegment.size(); i++) {
            Rect seg = boxesSegment.get(i);

            int sTop = seg.y;
            int sBottom = seg.y + seg.height;

            seg.y = Math.max(sTop, topLimit);
            sBottom = Math.min(sBottom, bottomLimit);
            seg.height = sBottom - seg.y;

            clippedSegment.add(i, seg);
        }

        return clippedSegment;
    }

    /**
     * Builds a grid of equal cells as wide as the widest box, starting at x = 0 and going up to
     * the last element's x, not the largest x. Example: widest box 10 and last x 35 give cells at
     * 0, 10, 20 and 30. Every cell spans the boxes' vertical band plus one pixel above and below.
     */
    static Vector<Rect> approxBoxes(Vector<Rect> boxes) {
        Vector<Rect> approx = new Vector<>();
        Rect lastRect = boxes.get(boxes.size() - 1);
        int unitWidth = maxW(boxes);
        int top = minY(boxes) - 1; // compensate for 1 pixel border
        int bottom = maxYH(boxes);
        int height = bottom - top + 2; // compensate for 1 pixel border
        for (int x = 0; x <= lastRect.x; x += unitWidth) {
            approx.add(new Rect(x, top, unitWidth, height));
        }
        return approx;
    }

    /**
     * Keeps boxes whose width and height lie strictly inside 80% to 120% of the reference range.
     * Example: reference widths 10..20 allow 8 < w < 24.
     */
    static Vector<Rect> dropBoxes(Vector<Rect> boxes, Vector<Rect> refs) {
        Vector<Rect> boxes2 = new Vector<>();
        int refMaxH = maxH(refs);
        int refMinH = minH(refs);
        int refMaxW = maxW(refs);
        int refMinW = minW(refs);

        // Limits are truncated to int before the strict comparisons. Example: refMinW 11 gives
        // wMin 8, so a width of 8 is dropped and 9 is kept.
        int wMin = (int)(refMinW * 0.8);
        int wMax = (int)((refMaxW) * 1.2);

        int minH = (int)(refMinH * 0.8);
        int maxH = (int)(refMaxH * 1.2);

        for (int i = 0; i < boxes.size(); i++) {
            Rect rect = boxes.get(i);
            int w = rect.width;
            int h = rect.height;
            if (w > wMin && w < wMax && h > minH && h < maxH) {
                boxes2.add(boxes.get(i));
            } else {
                CCLog.d(TAG,
                        String.format("Dropped box [%d x %d]", rect.width, rect.height));
            }
        }
        return boxes2;
    }

    /**
     * Only roiSize is compared, inclusively; maxContourSize is not used. notTooTall works the same
     * way for height.
     */
    static boolean notTooWide(Rect r, Size maxContourSize, Size roiSize) {
        return r.width <= roiSize.width;
    }

    static boolean notTooTall(Rect r, Size maxContourSize, Size roiSize) {
        return r.height <= roiSize.height;
    }

    /**
     * Walks right to left. A box narrower than 0.108 * meanCellWidth absorbs its left neighbours
     * one at a time, as long as each neighbour is narrower than 0.05 * meanCellWidth and the
     * combined box stays within the big limit. Each absorbed neighbour is skipped by decrementing
     * i. Example: meanCellWidth 100, a 4 px box next to a 3 px box whose union is 9 px wide
     * becomes one box. The output is built in reverse, so it is sorted back by x.
     */
    static Vector<Rect> mergeHorizontalBoxes(Vector<Rect> boxes, float meanCellWidth) {
        Vector<Rect> rem = new Vector<>();

        final double kBigContourRatio = 0.108;
        final double kSmallContourRatio = 0.049999999999999996;

        float kBigContourSize = (float)(meanCellWidth * kBigContourRatio);
        float kSmallContourSize = (float)(meanCellWidth *kSmallContourRatio);
        for (int i=boxes.size()-1; i>=0; i--) {
            Rect r = boxes.get(i);
            while (r.width < kBigContourSize   // stop to combine big contours
                    && i-1>=0) {
                Rect r_1 = boxes.get(i-1);
                Rect r2 = MicrUtils.unionRects(r, r_1);
                if (r_1.width < kSmallContourSize
                        && r2.width <= kBigContourSize) {
                    r = r2;
                    i--;
                } else {
                    break;
                }
            }

            rem.add(r);
        }

        // restore x order
        Collections.sort(rem, MicrReader.COMPARE_BY_X);
        return rem;
    }

    /**
     * Single forward pass where head counts the kept boxes, and each box can only merge into the
     * most recently kept one. The first box, boxes wider than the limit, and boxes that do not
     * overlap the previous one in x are kept as they are. An overlapping box replaces the previous
     * one with their union, unless the union would exceed the limit width or height. Both limits
     * come from the third argument.
     */
    static Vector<Rect> mergeVerticalBoxes(Vector<Rect> boxes, Size maxContourSize, Size roiSize) {
        Vector<Rect> rem = new Vector<Rect>();

        int head = 0;
        for (int i=0; i<boxes.size(); i++) {
            Rect r = boxes.get(i);
            if (head == 0 || !notTooWide(r, maxContourSize, roiSize)) {
                rem.add(r);
                head++;
            } else if (!MicrUtils.overlapsInX(rem.get(head-1), r)) {
                rem.add(r);
                head++;
            } else {
                Rect r2 = MicrUtils.unionRects(rem.get(head-1), r);
                if (!notTooWide(r2, maxContourSize, roiSize)
                        || !notTooTall(r2, maxContourSize, roiSize)) {
                    rem.add(r);
                    head++;
                } else {
                    rem.set(head-1, r2);
                }
            }
        }
        return rem;
    }

    /**
     * Level 0 never drops. Level 1 compares yCenter with meanY against 33% of meanH. Any other
     * level compares it with the median centre of up to three neighbours on each side, falling
     * back to meanY when there are fewer than three, against 20% of meanH. Example: meanH 50
     * allows a shift of 16 at level 1 and 10 otherwise.
     */
    static boolean shouldDropY(Vector<Rect> edges, int ind,
                                         int meanY, int yCenter,
                                         int meanH, int level) {
        if (level == 0) { return false; }

        int kMaxYShift = (int)(meanH * 0.20);

        if (level == 1) { kMaxYShift = (int)(meanH * 0.33); }

        if (level == 1) { return Math.abs(yCenter - meanY) > kMaxYShift; }

        // Neighbours are indexes into edges, so they depend on its order; the tested box itself is
        // left out.
        Vector<Rect> neighbors = new Vector<>();
        int last_ind = edges.size() - 1;
        int val2test = yCenter;

        for (int i = ind - kBoxFilterWindowSize; i <= ind + kBoxFilterWindowSize; i++) {
            if (i >= 0                      // no out of bounds
                    && i <= last_ind            // array bound
                    && i != ind)                // drop test element
            {
                neighbors.add(edges.get(i));
            }
        }

        int avg_yCenter = meanY;
        if (neighbors.size() >= kBoxFilterWindowSize) {
            avg_yCenter = medianCenter(neighbors);
        }

        int diff = Math.abs(val2test - avg_yCenter);

        boolean dropped = diff > kMaxYShift;

        if (dropped) {
            CCLog.d(TAG, "Drop " + edges.get(ind) + " with center " + val2test + " for variance = " + Math.abs(diff) + " > " + kMaxYShift + " from avg = " + avg_yCenter);
        }

        return dropped;
    }

    /**
     * The reference centre is the median of all edges, taken before any box is dropped for size.
     * In the locals, minH and minW hold the upper limits from maxContourSize, while maxH and maxW
     * hold the lower limits from minContourSize. A box is kept when both of its sides lie within
     * these inclusive limits.
     */
    static Vector<Rect> filterBoxes(Vector<Rect> edges, Size minContourSize, Size maxContourSize, final int level) {
        Vector<Rect> boxes = new Vector<>();
        Vector<Rect> rem = new Vector<>();

        if (edges.size() == 0) { return rem; }

        int meanY = medianCenter(edges);
        int minH = (int)maxContourSize.height;
        int maxH = (int)minContourSize.height;
        int minW = (int)maxContourSize.width;
        int maxW = (int)minContourSize.width;

        CCLog.d(TAG, "Contour reduction limits are [" + maxW + ".." + minW + "] x [" + maxH + ".." + minH + "]");

        for (int i = 0; i < edges.size(); i++) {
            Rect o = edges.get(i);
            if (o.height > minH
                    || o.height < maxH
                    || o.width > minW
                    || o.width < maxW) {
                CCLog.d(TAG, "Dropped (" + o.x + "," + o.y + ") [" + o.width + " x " + o.height + "] bad size");
            } else {
                boxes.add(o);
            }
        }

        // The vertical check runs over the size-filtered list, so neighbour indexes refer to that
        // list. The height scale passed in is maxContourSize.height.
        for (int i = 0; i < boxes.size(); i++) {
            Rect o = boxes.get(i);

            int yCenter = o.y + o.height / 2;

            if (shouldDropY(boxes, i, meanY, yCenter, minH, level)) {
                CCLog.d(TAG, "Dopped (" + o.x + "," + o.y + ") [" + o.width + " x " + o.height + "] for bad Ycenter=" + yCenter + " compared to average Y= " + meanY);
            } else {
                rem.add(o);
            }
        }
        return rem;
    }

    /**
     * Every limit is a multiple of meanCellWidth m: width at least 3.2m, height between 3.2m and
     * 10.8m, and area between int(22.4m) * 1.5 and int(75.6m) * 5. Example: m = 10 gives width at
     * least 32, height 32 to 108, and area 336 to 3780.
     */
    static Vector<MicrSymbol> filterSymbols(Vector<MicrSymbol> edges, float meanCellWidth) {
        Vector<MicrSymbol> rem = new Vector<>();
        int wmin = (int)(meanCellWidth * 4.0f * 0.8f);
        int hmax = (int)(1.2f * meanCellWidth * 9.0f);
        int hmin = (int)(meanCellWidth * 0.8f * 4.0f);
        int amin = (int)((int)(22.400000000000002 * meanCellWidth) * 1.5f);
        int amax = (int)((int)(meanCellWidth * 75.60000000000001) * 5.0f);

        for (int i = 0; i < edges.size(); i++) {
            Rect rect = edges.get(i);
            int area = rect.width * rect.height;

            if (area <= amax
                    && area >= amin
                    && rect.width >= wmin
                    && rect.height <= hmax
                    && rect.height >= hmin) {
                rem.add(edges.get(i));
            }
        }
        return rem;
    }


    /**
     * Works on a clone, so the caller's vector keeps its length and order. The result is always
     * sorted by x.
     */
    static Vector<Rect> reduceContours( Size minContourSize,
                                        Size maxContourSize,
                                        Vector<Rect> edges, final int ru, final int level,
                                        float meanCellWidth) {
        Vector<Rect> boxes = (Vector<Rect>)edges.clone();

        // pass order: the higher value runs first, 0 skips the pass
        int merge  = 0;
        int filter = 1;

        // ru selects the passes: 2 filters only, 1 merges only, 3 merges then filters, 4 filters
        // then merges in the second-pass order, and any other value runs neither pass.
        if (ru != 2) {
            if (ru == 1) {
                merge = 1;
                filter = 0;
            } else if (ru == 3) {
                merge = 2;
            } else if (ru == 4) {
                merge = 1;
                filter = 2;
            } else {
                filter = 0;
            }
        }

        if (merge > filter
                && merge > 0) {
            // The merge pass passes minContourSize and maxContourSize as mergeVerticalBoxes'
            // second and third arguments, so the width and height limits there come from
            // maxContourSize.
            boxes = mergeVerticalBoxes(mergeHorizontalBoxes(boxes, meanCellWidth), minContourSize, maxContourSize);
        }

        if (filter > 0) {
            boxes = filterBoxes(boxes, minContourSize, maxContourSize, level);
        }

        if (filter > merge
                && merge > 0) {  // second pass!
            boxes = mergeHorizontalBoxes(mergeVerticalBoxes(boxes, minContourSize, maxContourSize), meanCellWidth);
        }

        Collections.sort(boxes, MicrReader.COMPARE_BY_X);
        return boxes;
    }

    /**
     * Takes only outer contours and skips any whose area is at most 0.02% of the image; for
     * example, 1000x200 gives a cutoff of 40 px. Each remaining contour is simplified with a
     * tolerance of 2% of its perimeter, and its bounding rectangle is returned. Boxes come out in
     * the order OpenCV returns them, not sorted by x.
     */
    static Vector<Rect> findContours(Mat morphology, Mat roi) {
        Vector<Rect> boxes = new Vector<>();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        MatOfPoint2f  contour2f;

        Imgproc.findContours(morphology,
                contours,
                MicrReader.hierarchy,
                Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        final double MIN_AREA = 0.0002 * morphology.rows() * morphology.cols();

        for( int j = 0; j < contours.size();  j++ ) {
            double area = Imgproc.contourArea(contours.get(j));
            if(area <= MIN_AREA) { continue; } // skip small contours

            contour2f = new MatOfPoint2f(contours.get(j).toArray());
            double startE = 0.02;
            double len = Imgproc.arcLength(contour2f, true);
            double endE = startE*len;

            // approxCurve is a static field on MicrReader, so it holds the last contour's polygon
            // after the call.
            Imgproc.approxPolyDP(contour2f, MicrReader.approxCurve, endE, true);
            Rect rect = Imgproc.boundingRect(new MatOfPoint(MicrReader.approxCurve.toArray()));
            Point pt1 = new Point();
            Point pt2 = new Point();
            pt1.x = rect.x;
            pt2.x = rect.x + rect.width;
            pt1.y = rect.y;
            pt2.y = rect.y + rect.height;

            boxes.add(rect);
        }

        return boxes;
    }

    /**
     * Writes a PNG only when the debug level is at least LEVEL_DEBUG. The bitmap is sized to the
     * Mat so matToBitmap accepts it.
     */
    static void saveImageToStorage(Mat iu, String fname) {
        if(MicrReader.debugLevel() >= MicrReader.LEVEL_DEBUG)
        {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            Bitmap bmp = Bitmap.createBitmap(iu.cols(), iu.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(iu, bmp);
            File f = CoreUtils.saveBitmapToFile(bmp, "IPCC", fname, format);
            CCLog.d(TAG, "saved image to " + f.getAbsolutePath() + " "
                    + iu.width() + " x " + iu.height());
        }
    }

    /**
     * Shifts each symbol in place from ROI coordinates to the enclosing image's coordinates, so
     * the input symbols change as well as the returned vector.
     */
    static Vector<MicrSymbol> offsetSymbolsToROI(Vector<MicrSymbol> symbols, Rect roi) {
        Vector<MicrSymbol> filtered = new Vector<>();

        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol sym = symbols.get(i);
            sym.x += roi.x;
            sym.y += roi.y;
            filtered.add(sym);
        }

        return filtered;
    }

    /**
     * Widens any box narrower than meanCellWidth to the left, keeping its right edge fixed and
     * never passing the previous box's right edge, or 0 for the first box. Example: m = 20, a box
     * at x = 50 with width 12, and a previous box ending at 45 give x = 45 and width 17. The boxes
     * are changed in place and the same vector is returned.
     */
    static Vector<Rect> extendBoxes(Vector<Rect> segment, float meanCellWidth) {
        for (int i = 0; i < segment.size(); i++) {
            Rect b = segment.get(i);

            if (b.width < meanCellWidth) {
                final int leftBorder = i == 0 ? 0 :
                        segment.get(i - 1).x + segment.get(i - 1).width;
                final int rightBorder = (b.x + b.width);

                b.x = (int) (b.x - (meanCellWidth - b.width));
                b.x = Math.max(b.x, leftBorder);

                b.width = rightBorder - b.x;

                segment.set(i, b);
            }
        }
        return segment;
    }

    /**
     * For each row, counts the dark pixels of a single-channel 8-bit image with white at 255:
     * (cols * 255 - row sum) / 255. Example: a 100 px row with 10 black pixels and 90 white gives
     * 10. Grey pixels add a fraction before the integer division.
     */
    static Vector<Integer> horizontalProjection(Mat gray) {
        Vector<Integer> horizontalProjection = new Vector<>();

        for (int i = 0; i < gray.rows(); i++) {
            Mat row = gray.row(i);
            Scalar rSum = Core.sumElems(row);

            int white = 255;
            int pixelsCount = gray.cols();
            int sum = (int)(pixelsCount * white - rSum.val[0]);
            sum /= white;

            horizontalProjection.add(sum);
        }

        return horizontalProjection;
    }

    /**
     * First index at or after rem whose symbol equals ch, or -1 when there is none.
     */
    static int indexOfSymbol(Vector<MicrSymbol> symbols, char ch, int rem) {
        int ret = -1;
        for (int j = rem; j < symbols.size(); j++) {
            if (symbols.get(j).symbol == ch) {
                ret = j;
                break;
            }
        }
        return ret;
    }

    /**
     * Characters from 'A' upward count from 'A' and the rest from '0'. Example: 'C' gives 2 and
     * '7' gives 7.
     */
    static int digitOfSymbol(MicrSymbol symbol) {
        int ret = 0;
        if (symbol.symbol >= 'A') {
            ret = symbol.symbol - 'A';
        } else {
            ret = symbol.symbol - '0';
        }
        return ret;
    }

    /**
     * Returns the corners padded by 2 px in this order: below-left and above-left of the first
     * box, then above-right and below-right of the last box. deskew maps them in the same order to
     * (0,h), (0,0), (w,0) and (w,h).
     */
    static Point[] cornersOfMicrBoxes(Vector<Rect> recBoxes, int checkHeight, Rect roi){
        Point[] corners = new Point[4];
        Rect rBegin = recBoxes.get(0);
        int  beginYMin = rBegin.y+rBegin.height + 2;
        int  beginXMax = rBegin.x - 2;
        int  beginYMax = rBegin.y - 2;
        Rect rEnd = recBoxes.get(recBoxes.size()-1);
        int  endYMin = rEnd.y - 2;
        int  endXMax = rEnd.x + rEnd.width + 2;
        int  endYMax = rEnd.y + rEnd.height + 2;

        corners[0] = new Point(beginXMax, beginYMin);
        corners[1] = new Point(beginXMax, beginYMax);
        corners[2] = new Point(endXMax, endYMin);
        corners[3] = new Point(endXMax, endYMax);

        return corners;
    }

    /**
     * For single-channel images with values 0 or 255, returns the fraction of pixels that match.
     * Example: 10x10 with 5 differing pixels gives (25500 - 1275) / 25500 = 0.95. dstXor is
     * overwritten with the difference image.
     */
    static double calculateFitScore(Mat imgRef, Mat imgTst, Mat dstXor) {


        Core.bitwise_xor(imgRef, imgTst, dstXor);

        Scalar iSum = Core.sumElems(dstXor);

        double area = imgRef.width() * imgRef.height() * 255;

        double total = iSum.val[0];

        double goodSum = area - total;

        double fitScore = goodSum / area;

        return fitScore;
    }

    /**
     * Draws a 1 px black, 8-connected outline for each box, changing dstCanny in place.
     */
    static void markupSegmentsOfImage(Mat dstCanny, Vector<Rect> edgesDrop) {
        for (int k = 0; k < edgesDrop.size(); k++) {
            Rect r = edgesDrop.get(k);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", r.x, r.y, r.width, r.height));
            Scalar markupColor = new Scalar(0, 0, 0);
            Imgproc.rectangle(dstCanny, new Point(r.x, r.y), new Point(r.x + r.width, r.y + r.height),
                    markupColor, 1, 8, 0);
        }
    }

    /**
     * Same drawing as above; each MicrSymbol is assigned to a Rect, so its own box is outlined.
     */
    static void markupSymbolsOfImage(Mat dstCanny, Vector<MicrSymbol> edgesDrop) {
        for (int k = 0; k < edgesDrop.size(); k++) {
            Rect r = edgesDrop.get(k);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", r.x, r.y, r.width, r.height));
            Scalar markupColor = new Scalar(0, 0, 0);
            Imgproc.rectangle(dstCanny, new Point(r.x, r.y), new Point(r.x + r.width, r.y + r.height),
                    markupColor, 1, 8, 0);
        }
    }

    /**
     * Checks the nine symbols after the first 'T' with the weights 3, 7, 1 repeated, and the sum
     * must be a multiple of ten. Example: 123456780 gives 3+14+3+12+35+6+21+56+0 = 150, which
     * passes. At least ten symbols must follow the 'T', otherwise the result is false.
     */
    public static boolean isRoutingChecksumOK(Vector<MicrSymbol> symbols) {
        boolean ret = false;
        int rem = indexOfSymbol(symbols, 'T', 0);
        if (rem >= 0 && symbols.size()-rem > 10) {
            rem++;
            int xa = digitOfSymbol(symbols.get(rem));
            int xb = digitOfSymbol(symbols.get(rem+1));
            int xc = digitOfSymbol(symbols.get(rem+2));
            int xd = digitOfSymbol(symbols.get(rem+3));
            int xe = digitOfSymbol(symbols.get(rem+4));
            int xf = digitOfSymbol(symbols.get(rem+5));
            int xg = digitOfSymbol(symbols.get(rem+6));
            int xh = digitOfSymbol(symbols.get(rem+7));
            int xi = digitOfSymbol(symbols.get(rem+8));

            int chk = (xa + xd + xg) * 3 + (xb + xe + xh)*7 + (xc + xf + xi);
            int cchk = chk / 10;
            chk = chk - cchk * 10;
            if (0 == chk) { ret = true; }
        }
        return ret;
    }

    /**
     * Column counterpart of horizontalProjection: the dark-pixel count for each column.
     */
    static Vector<Integer> verticalProjection(Mat gray) {
        Vector<Integer> verticalProjection = new Vector<>();

        for (int i = 0; i < gray.width(); i++) {
            Mat col = gray.col(i);
            Scalar rSum = Core.sumElems(col);

            int white = 255;
            int pixelsCount = gray.rows();
            int sum = (int)(pixelsCount * white - rSum.val[0]);
            sum /= white;

            verticalProjection.add(sum);
        }

        return verticalProjection;
    }

    /**
     * Returns 0 for an empty vector, because the divisor falls back to 1.
     */
    static float avgCorrelationOfSymbols(Vector<MicrSymbol> symbols) {
        float correlationAvg = 0;
        int count = symbols.size();
        for(MicrSymbol sym : symbols) {
            correlationAvg += sym.correlation;
        }
        correlationAvg  /= count==0 ? 1 : count;
        return correlationAvg;
    }

    /**
     * Relabels each symbol in place through translateSymbol and returns the same objects in a new
     * vector.
     */
    static Vector<MicrSymbol> translateSymbols(Vector<MicrSymbol> symbol) {
        Vector<MicrSymbol> translated = new Vector<>();
        for(int i=0; i<symbol.size(); i++) {
            MicrSymbol sym = symbol.get(i);
            sym.symbol = translateSymbol(sym.symbol);
            translated.add(sym);
        }
        return translated;
    }

    /**
     * Computes a perspective transform that maps corners[0..3] to the bottom-left, top-left,
     * top-right and bottom-right of the output. The warp into an image of the given size uses
     * bicubic interpolation, and at least four corners are needed.
     */
    static Mat deskew(Mat src, Point[] corners, Size size) {
        Mat dest  = new Mat(size,  src.type());

        List<Point> rectVecPoints = new ArrayList<>(4);
        for (int i=0; i<4; ++i) {
            rectVecPoints.add(corners[i]);
            CCLog.i(TAG, "corner[" + i + "] = " + corners[i]);
        }

        Mat rectMat = Converters.vector_Point2f_to_Mat(rectVecPoints);


        List<Point> destVecPoints = new ArrayList<>(4);
        destVecPoints.add(new Point(0, size.height));
        destVecPoints.add(new Point(0, 0));
        destVecPoints.add(new Point(size.width, 0));
        destVecPoints.add(new Point(size.width, size.height));

        Mat destMat = Converters.vector_Point2f_to_Mat(destVecPoints);

        Mat transformMat = Imgproc.getPerspectiveTransform(rectMat, destMat);
        Imgproc.warpPerspective(src, dest, transformMat, size, Imgproc.INTER_CUBIC);

        return dest;
    }

    /**
     * Drops a 'D' only when it is the final symbol; a 'D' anywhere else, and any other symbol, is
     * kept.
     */
    static Vector<MicrSymbol> filterSymbolsSemantic(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> symbols2 = new Vector<>();

        int lastInd = symbols.size()-1;

        for(int i=0; i<symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);
            char c = symbols.get(i).symbol;

            if (i == lastInd && c == 'D') {
                CCLog.i("CheckCapture::MicrReader",
                        "Dropping symbol " + c + " from end of string");
                continue;
            }
            symbols2.add(symbol);

        }
        return symbols2;
    }

    /**
     * Any character not listed, such as a digit, is returned unchanged.
     */
    static char translateSymbol(char s) {
        // map template labels to output characters
        if       (s == '?')  s = 'X';
        else if  (s == 'A')  s = 'T';
        else if  (s == 'B')  s = 'A';
        else if  (s == 'C')  s = 'U';
        else if  (s == 'D')  s = '-';
        return s;
    }
}
