package com.lordevel.checkcapture.core.micr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Image processing utilities
 */
public class MicrUtils {
    private static final String TAG = "CheckCapture::MicrUtils";

    public static final int upSizeFactor = 4;
    public static Mat morphKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
            new Size(3,3));
    private static final int ADAPTIVE = 0;
    private static final int OTSU = 1;

    // Selects the threshold method used by threshold()
    private static int kThresholdType = ADAPTIVE;


    /**
     * Returns the overlap of r and s, or an all-zero Rect when they only touch or are apart.
     * Example: (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
     */
    static Rect intersect(Rect r, Rect s)
    {
        int x0 = (r.x < s.x) ? s.x : r.x;
        int y0 = (r.y < s.y) ? s.y : r.y;
        // The right edge is the smaller of the two right edges, and the width is measured from x0.
        // The height on the next line is found the same way.
        int width = (((r.x + r.width) < (s.x + s.width)) ? r.x + r.width : s.x + s.width) - x0;
        int height = (((r.y + r.height) < (s.y + s.height)) ? r.y + r.height : s.y + s.height) - y0;

        if (width > 0 && height > 0)
            return new Rect(x0, y0, width, height);
        else
            return new Rect(0, 0 , 0, 0);
    }

    /**
     * True when either x-edge of s lies within r's x-span, with touching edges counted. It misses
     * the case where s strictly encloses r, which is why overlapsInX also checks the swapped
     * order.
     */
    static boolean overlapsInX_(Rect r, Rect s)
    {
        return   (s.x >= r.x && s.x <= r.x + r.width)
                || (s.x + s.width >= r.x && s.x + s.width <= r.x + r.width);
    }

    static boolean overlapsInX(Rect r, Rect s)
    {
        return    overlapsInX_(r, s) || overlapsInX_(s, r);
    }

    /**
     * Smallest Rect covering both inputs. An all-zero Rect is not skipped, so it pulls the union
     * out to the origin.
     */
    static Rect unionRects(Rect r1, Rect r2) {

        Rect u = new Rect();
        u.x          = (r1.x < r2.x)               ? r1.x : r2.x;
        u.y          = (r1.y < r2.y)               ? r1.y : r2.y;
        u.width      = (r1.x + r1.width < r2.x + r2.width)     ? (r2.x + r2.width)  - u.x      : (r1.x + r1.width)  - u.x;
        u.height     = (r1.y + r1.height < r2.y + r2.height)   ? (r2.y + r2.height) - u.y      : (r1.y + r1.height) - u.y;
        return u;
    }


    /**
     * Find bounds of non-white region in x
     * @param m  input image.  No requirement for binarization.
     * @return  min and max x coordinates
     */
    public static  MinMax findX(Mat m) {

        int existsFirst = 0;
        int minX = 0;
        // These defaults stay when no column has content. An all-white image therefore reports its
        // full width, not an empty span.
        int maxX = m.width() - 1;

        // A column counts as content only when its sum is below all-white (255 per pixel). Only
        // channel 0 is summed, so this assumes 8-bit images with a white background.
        double thresh = 255 * m.height();
        for (int x = 0; x < m.width(); x++) {
             double colSum = (Core.sumElems(m.col(x))).val[0];

            if (colSum < thresh) {
                if (existsFirst == 0) {
                    minX = x;
                    maxX = x;
                    existsFirst = 1;
                } else {
                    maxX = x;
                }
            }
        }
        return new MinMax(minX, maxX);
    }

    /**
     * Find bounds of non-white region in y
     * @param m  input image.  No requirement for binarization.
     * @return  min and max y coordinates
     */
    public static MinMax findY(Mat m) {

        int existsFirst = 0;
        int minY = 0;
        int maxY = m.height() - 1;

        double thresh = 255 * m.width();
        for (int y = 0; y < m.height(); y++) {
            double rowSum = (Core.sumElems(m.row(y))).val[0];

            if (rowSum <  thresh ) {
                if (existsFirst == 0) {
                    minY = y;
                    maxY = y;
                    existsFirst = 1;
                } else {
                    maxY = y;
                }
            }
        }
        return new MinMax(minY, maxY);
    }


    /**
     * Find bounding box of non-white space
     * in an image
     * @param m
     * @return  bounding box
     */
    static Rect findBB(Mat m) {

        MinMax mmx = findX(m);
        MinMax mmy = findY(m);

        int startX = mmx.min;
        int endX   = mmx.max;
        int startY = mmy.min;
        int endY   = mmy.max;

        // The bounds are inclusive, hence the +1. Example: min 3 and max 7 give a width of 5. Only
        // a zero-width or zero-height image yields width or height 0.
        return new Rect (startX, startY, endX-startX+1, endY-startY+1);
    }

    /**
     * Find bounding box of non-white space in ROI of an image
     * @param imageGray input image
     * @param roi region of interest
     * @return bounding rectangle
     */
    static Rect boundingBoxOfRoi(Mat imageGray, Rect roi) {

        // submat shares pixels with imageGray, and roi must lie inside it. The returned Rect is
        // relative to roi, not to imageGray.
        Mat roiImg = imageGray.submat(roi);
        return findBB(roiImg);
    }
    public static void smooth (Mat srcGray, Mat destGray) {
        Imgproc.medianBlur(srcGray, destGray, 3 );
    }
    /**
     * Create smoothed image if necessary and call threshold.
     * @param src Input image. (See @beSmoothed flag to indicate
     *            if input image is smoothed or not.)
     * @param dest Result from adaptive threshold and convert to inverted
     *             binarized image.  Single channel only.
     * @param beSmoothed true is src has already been smoothed before
     *                   calling this function.
     */
    public static void filterForInversion(Mat src, Mat dest, boolean beSmoothed) {

        Mat srcSmooth;
        if (! beSmoothed) {
            srcSmooth = new Mat();
            smooth(src, srcSmooth);
        } else {
            srcSmooth = src;  // assume src is smoothed already
        }
        threshold(srcSmooth, dest, true);
    }



    /**
     * Create smoothed image if necessary and call threshold.
     * @param src Input image. (See @beSmoothed flag to indicate
     *            if input image is smoothed or not.)
     * @param dest Result from adaptive threshold and convert to white on black
     *             binarized image.  Single channel only.
     * @param beSmoothed true is src has already been smoothed before
     *                   calling this function.
     */
    static void filterForClassification(Mat src, Mat dest, boolean beSmoothed, String name) {

        Mat srcSmooth;
        if (! beSmoothed) {
            srcSmooth = new Mat();
            smooth(src, srcSmooth);
        } else {
            srcSmooth = src;  // assume src is smoothed already
        }
        threshold(srcSmooth, dest, false);
        MicrReaderUtils.saveImageToStorage(dest, "aaClassifierThresholded"+name);
    }

    /**
     * Smooth the image and call threshold.
     * Used for template matching.
     * @param src Input image.
     * @param dest Result from adaptive threshold and convert to inverted
     *             binarized image.  Single channel only.
     * @param beSmoothed unused; src is always smoothed.
     */
    static void filterForTemplateMatching(Mat src, Mat dest, boolean beSmoothed) {

        // beSmoothed is ignored here, and src is always median-smoothed.
        Mat srcSmooth = new Mat();
        smooth(src, srcSmooth);
        threshold(srcSmooth, dest, true);     // inverted
        Imgproc.dilate(dest, dest, MicrUtils.morphKernel);
        MicrReaderUtils.saveImageToStorage(dest, "aaTemplateDilated");
        // Rebinarizes after dilation. With THRESH_OTSU the 0.0 threshold is ignored.
        Imgproc.threshold(dest, dest, 0.0, 255.0,
                Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

    }



    /**
     * Prepare binarized image for segmenting
     *
     * @param src      input image
     * @param dest     outgoing image
     * @param beSmoothed  true if src already smoothed (median)
     * @param invert  true for inverted threshold
     */
    static void filterForSegmentation(Mat src, Mat dest, boolean beSmoothed, boolean invert) {
        Mat srcSmooth;
        if (!beSmoothed) {
            srcSmooth = new Mat();
            smooth(src, srcSmooth);
        } else {
            srcSmooth = src;
        }

        threshold(srcSmooth, dest, invert);
        // Opening removes white specks smaller than the 3x3 kernel.
        Imgproc.morphologyEx(dest, dest,  Imgproc.MORPH_OPEN, morphKernel);
        if ( invert) {
            // Two dilations followed by two erosions close gaps in the white glyphs. This only
            // runs for inverted output, where the glyphs are white.
            Imgproc.dilate(dest, dest, MicrUtils.morphKernel, new Point(-1, -1), 2);
            Imgproc.erode(dest, dest, MicrUtils.morphKernel, new Point(-1, -1), 2);
        }


    }

    public static void threshold(Mat src, Mat dest, boolean invert) {
        if ( kThresholdType == ADAPTIVE) {
            // blockSize 25 must be odd. A pixel turns white when it exceeds the mean of its 25x25
            // neighbourhood minus 5.
            Imgproc.adaptiveThreshold(src, dest, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    invert ? Imgproc.THRESH_BINARY_INV : Imgproc.THRESH_BINARY,
                    25, 5.0);
        } else  if ( kThresholdType == OTSU) {

            int flags =  Imgproc.THRESH_OTSU;
            if ( invert ) {flags += Imgproc.THRESH_BINARY_INV; }
            // With THRESH_OTSU the threshold of 1 is ignored and Otsu chooses its own.
            // THRESH_BINARY is 0, so plain Otsu is non-inverted.
            Imgproc.threshold(src, dest, 1, 255.0,  flags);
        } else {
            MatOfDouble mean = new MatOfDouble();
            MatOfDouble std = new MatOfDouble();
            Core.meanStdDev(src, mean, std);
            double[] meanArr = mean.toArray();
            double[] stdArr = std.toArray();
            // Integer truncation happens before the multiply. Example: mean 200 and std 47 give
            // 47/8 = 5, so 200 - 35 = 165. This branch runs only when kThresholdType is neither
            // ADAPTIVE nor OTSU.
            int threshHold = (int) meanArr[0] - ((int) (stdArr[0]/8)) * 7;
            Imgproc.threshold(src, dest, threshHold, 255.0,  invert ? Imgproc.THRESH_BINARY_INV : Imgproc.THRESH_BINARY);

        }
    }

    private static Mat filter(Mat src,   boolean morph1,  boolean morph2, boolean invert, boolean skipErode) {

        Mat classMorph = new Mat();
        Mat destThresh = new Mat();



        MatOfDouble mean = new MatOfDouble();
        MatOfDouble std = new MatOfDouble();
        Core.meanStdDev(src, mean, std);
        double[] meanArr = mean.toArray();
        double[] stdArr = std.toArray();

        Imgproc.adaptiveThreshold(src, destThresh, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                invert ? Imgproc.THRESH_BINARY_INV : Imgproc.THRESH_BINARY,
                25, 5.0);

        Mat thresholded = destThresh;

        // Dilate then erode closes small gaps. With skipErode the result is only dilated.
        if (morph1) {
            Imgproc.dilate(destThresh, classMorph, morphKernel);
            if (!skipErode) {
                Imgproc.erode(classMorph, classMorph, morphKernel);
            }
            thresholded = classMorph;
        }

        // Works in place. When morph1 is false this alters destThresh itself.
        if (morph2) {
            Imgproc.dilate(thresholded, thresholded, morphKernel);
            Imgproc.dilate(thresholded, thresholded, morphKernel);
            Imgproc.erode(thresholded, thresholded, morphKernel);
            Imgproc.erode(thresholded, thresholded, morphKernel);
        }

        return thresholded;
    }

    public static void doSampleFilters(Mat src, String name) {

        Mat morph = new Mat();

        Imgproc.dilate(src, morph, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Dilate"+name);

        Imgproc.erode(src,morph, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Erode"+name);

        Imgproc.morphologyEx(src,morph, Imgproc.MORPH_OPEN, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Open"+name);
        // Thresholds morph in place. The next morphologyEx rebuilds morph from src, so each saved
        // variant starts from src and is not chained.
        Imgproc.adaptiveThreshold(morph,morph, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY,
                25, 5.0);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Open_Thresh"+name);

        Imgproc.morphologyEx(src,morph, Imgproc.MORPH_CLOSE, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Close"+name);
        Imgproc.adaptiveThreshold(morph,morph, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY,
                25, 5.0);
        MicrReaderUtils.saveImageToStorage(morph, "aGray_Close_Thresh"+name);


        Mat dest = new Mat();
        Imgproc.adaptiveThreshold(src, dest, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY,
                25, 5.0);
        MicrReaderUtils.saveImageToStorage(dest, "aThresh"+name);

        Imgproc.dilate(dest, morph, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aThresh_Dilate"+name);
        Imgproc.erode(dest, morph, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aThresh_Erode"+name);
        Imgproc.morphologyEx(dest, morph,  Imgproc.MORPH_OPEN, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aThresh_Open"+name);
        Imgproc.morphologyEx(dest, morph,  Imgproc.MORPH_CLOSE, morphKernel);
        MicrReaderUtils.saveImageToStorage(morph, "aThresh_Close"+name);

    }

    /**
     * Load template
     * @param asf interface to do the actual reading
     * @param fileName String with filename
     * @param numBytes number of raw bytes
     * @return  loaded template or null if the file could not be read
     */
    static Mat loadIplImageFromStringFileName(FileLocatorI asf,
                                              String fileName,
                                              int numBytes) {
        try {
            InputStream is = asf.openFileStream(fileName);
            byte[] tempData = new byte[numBytes];
            try {
                int read = 0, n;
                while (read < numBytes && (n = is.read(tempData, read, numBytes - read)) > 0) {
                    read += n;
                }
            } finally {
                is.close();
            }

            Mat im = Imgcodecs.imdecode( new MatOfByte(tempData), Imgcodecs.IMREAD_GRAYSCALE);
            // An empty decode is still returned, not null. Callers must check for both null and
            // empty().
            if ( im.empty()) {
                CCLog.e(TAG, "Empty image file! " + fileName);
            }
            return im;

        } catch (FileNotFoundException e) {
            CCLog.e(TAG, "File not found! " + fileName);
            e.printStackTrace();
        } catch (NullPointerException ne) {
            CCLog.e(TAG, "NULL InputStream for file! " + fileName);
            ne.printStackTrace();
        } catch (IOException e) {
            CCLog.e(TAG, "IOException for file! " + fileName);
            e.printStackTrace();

        }

        return null;

    }

    /**
     * Pair of min and max coordinates
     */
    public static class MinMax {
        /**
         * Both bounds are inclusive pixel indices.
         */
        int min;
        int max;
        MinMax (int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Copies the non-white content of the input image onto a square
     * white image and resizes it.
     * @param src  Binarized input image with white background
     * @param width  Final image width
     * @param height  Final image height
     * @param  zeroAlign if true, the content is centered,
     *                   else it is aligned to the bottom right
     * @return  a (width x height) image padded with white, or null if the
     *          bounding box is empty
     */


     static Mat preprocessing(Mat src, int width, int height, boolean zeroAlign) {

        Rect rect = MicrUtils.findBB(src);

       // Because findBB never returns an empty box for non-empty input, null only results from a
       // zero-sized src.
       if ( rect.width==0 || rect.height==0) {
            return null;
        }

        //make square image
        int fixed_size = Math.max(rect.height, rect.width); //choose long side
        int off_x = 0;
        int off_y = 0;


        // The pad is white and the same type as src, so copyTo matches types.
        Mat sample = new Mat( new Size(fixed_size, fixed_size), src.type(), new Scalar(255.0, 255.0, 255.0));
        if (zeroAlign ) {
            // Centering example: a 10x30 box gives fixed_size 30, off_x 10 and off_y 0.
            off_x = (int) Math.floor((float) (fixed_size - rect.width) / 2.0);
            off_y = (int) Math.floor((float) (fixed_size - rect.height) / 2.0);
            Rect new_roi = new Rect(off_x, off_y, rect.width, rect.height);
            Mat sampleSub = sample.submat(new_roi);
            // rect is in src coordinates, and new_roi is in sample coordinates.
            Mat imROI = src.submat(rect);
            imROI.copyTo(sampleSub);
        } else {
            // Bottom-right alignment: the same 10x30 box gets off_x 20 and off_y 0.
            off_x = fixed_size - rect.width;
            off_y = fixed_size - rect.height;
            Rect new_roi = new Rect(off_x, off_y, rect.width, rect.height);
            Mat sampleSub = sample.submat(new_roi);
            Mat imROI = src.submat(rect);
            imROI.copyTo(sampleSub);

        }

        Mat resized = new Mat();
        Imgproc.resize(sample, resized, new Size(width, height));
        return resized;
    }


}
