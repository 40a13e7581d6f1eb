/*
 * Turns a camera frame and four document corners into a flat, resized output image, and on request
 * reads the MICR line from the last accepted frame. processedImage measures the document size from
 * the corners and warps the frame to that rectangle. It rejects the frame when the Laplacian focus
 * score is below the threshold; otherwise it resizes the frame and can convert it to gray or
 * binary. It also keeps the full-size color warp in micrInputMat and clears the cached symbols.
 * The MicrReader is built once on a lower-priority background thread after
 * setWantsMicrAnalysis(true), and it is read through micrReader(), which takes a semaphore. The
 * public getters wait until the reader exists, then read and cache the symbols at most once per
 * accepted image.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.core.micr.CCLog;
import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.core.micr.MicrReader;
import com.lordevel.checkcapture.core.micr.MicrReaderUtils;
import com.lordevel.checkcapture.core.micr.MicrSymbol;
import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

public class PostProcessor {
    private static String TAG = "CC::PostProcessor:";

    private FileLocatorI fileLocator;

    /**
     * Built once by loadMicrClass and read through micrReader(), which takes micrReaderLock, so a
     * value set on the loader thread is visible to readers.
     */
    private MicrReader _micrReader = null;
    /**
     * Gates all MICR work: when false, the getters return fixed defaults and never wait for the
     * reader.
     */
    boolean wantsMicrAnalysis = false;
    /**
     * A single permit serializes building the reader and reading the _micrReader field.
     */
    private Semaphore micrReaderLock = new Semaphore(1);
    /**
     * Created at most once, so later calls to setWantsMicrAnalysis(true) do not start another
     * loader.
     */
    private Thread micrLoaderThread;

    /**
     * Cleared when startReadingMICR begins and set at the end of readMICR; waitForSymbolsReady
     * polls it.
     */
    private volatile boolean symbolsReady;
    /**
     * Cached symbols for the current accepted image; null means the next getter must run readMICR.
     */
    private Vector<MicrSymbol> micrSymbols;
    /**
     * Full-size color warp of the last image that passed the focus check; written by
     * processedImage and read by the getters, possibly on another thread.
     */
    private volatile Mat micrInputMat;

    /**
     * Pixels added on each side of the corner quadrilateral when processedImage is asked for a
     * border.
     */
    private int borderWidth = 50;
    private static Scalar kBorderColor = new Scalar(0,0,0,0);

    public PostProcessor(FileLocatorI fileLocator) {
        this.fileLocator = fileLocator;
    }

    public void setWantsMicrAnalysis(boolean wants){
        wantsMicrAnalysis = wants;

        // Only enabling starts loading; turning analysis off leaves an already loaded reader in
        // place.
        if(wantsMicrAnalysis){
            startLoadingMicrClassInBackground(fileLocator);
        }
    }

    private void loadMicrClass(FileLocatorI fileLocator) {
        try {
            micrReaderLock.acquire();
            try {
                // Checked while holding the permit, so the reader is constructed once even if
                // loading is requested again.
                if (_micrReader == null) {
                    Log.d(TAG, "Loading MICR Reader...");
                    long beginTime = System.currentTimeMillis();
                    setMicrReader(new MicrReader(fileLocator, "SYMBOLS", "TEMPLATES"));
                    long endTime = System.currentTimeMillis();
                    Log.d(TAG, "...Loaded MICR Reader in " + (endTime - beginTime) + " msec");
                }
            } finally {
                micrReaderLock.release();
            }
            return;
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    private void startLoadingMicrClassInBackground(final FileLocatorI fileLocator){
        // First start the loader thread if not started
        if (micrLoaderThread == null) {
            micrLoaderThread = new Thread() {
                public void run() {
                    loadMicrClass(fileLocator);
                }
            };
            micrLoaderThread.start();
            // Set priorities
            int priority = micrLoaderThread.getPriority();
            int currentPriority = Thread.currentThread().getPriority();
            Log.d(TAG, "MICR loader is at priority " + priority);
            Log.d(TAG, "Postprocessor is at priority " + currentPriority);
            // Lowered after start to one below the requesting thread's priority, so the loader
            // runs below that thread.
            micrLoaderThread.setPriority(currentPriority - 1);
            priority = micrLoaderThread.getPriority();
            Log.d(TAG, "MICR loader moved to priority " + priority);
        }
    }

    /**
     * Copies the field while holding the permit; returns null while loading is pending or if the
     * wait for the permit is interrupted.
     */
    MicrReader micrReader() {
        try {
            micrReaderLock.acquire();
            MicrReader reader = _micrReader;
            micrReaderLock.release();
            return reader;
        }
        catch(InterruptedException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The write itself is unguarded; loadMicrClass calls it while holding micrReaderLock.
     */
    void setMicrReader(MicrReader reader){
        _micrReader = reader;
    }

    /**
     * Returns the output image, or null when the focus check fails; on null, micrInputMat and the
     * cached symbols keep their earlier values. deskew expands the corners array in place, and the
     * height of outSize is overwritten to match the document's aspect ratio.
     */
    public Mat processedImage(Mat imageToProcess, Corner[] corners, Size outSize, final CheckCaptureManager.OutputColor outputColor, boolean addBorder, Conditions conditions){
        // Measured before deskew, so the size comes from the unexpanded corners.
        Size documentArea = documentArea(corners);
        Mat deskewedMat = deskew(imageToProcess, corners, documentArea, addBorder);
        double focus = laplacianFocusMetric(deskewedMat);

        // Accepts when the score is at least the threshold; the score is taken on the deskewed
        // image before any resize.
        if( focus >= conditions.getPostProcessingFocusThreshold()) {
            // Make color for further processing if needed
            Mat colorMat;
            // A four-channel frame is reduced to three channels; any other frame is used as it is
            // and shared, not copied.
            if (deskewedMat.channels() == 4) {
                colorMat = new Mat();
                long t0 = System.currentTimeMillis();
                Imgproc.cvtColor(deskewedMat, colorMat, Imgproc.COLOR_BGRA2BGR);
                long t1 = System.currentTimeMillis();
                Log.i(TAG, "Color conversion in " + (t1 - t0) + " msec");
            } else {
                colorMat = deskewedMat;
            }

            // Make size of output mat
            float arDoc = ((float) documentArea.height) / ((float) documentArea.width);
            // Only the height is derived, so a 1000 x 540 document area with an outSize width of
            // 1600 gives a height of 1600 * 0.54 = 864.
            outSize.height = arDoc * outSize.width;
            // Perform resize
            Mat resizedMat = new Mat();
            long beginTime = System.currentTimeMillis();
            Imgproc.resize(colorMat, resizedMat, outSize, 0, 0, Imgproc.INTER_CUBIC);
            long endTime = System.currentTimeMillis();
            Log.i(TAG, "Deskew resize in " + (endTime - beginTime) + " msec");

            // Save Mat for MICR for later analysis (requires color image)
            micrInputMat = colorMat;

            // Process color image for output if requested
            if (outputColor == CheckCaptureManager.OutputColor.COLOR_GRAY || outputColor == CheckCaptureManager.OutputColor.COLOR_BW) {
                // Convert color to gray
                Mat grayMat = new Mat();
                Imgproc.cvtColor(resizedMat, grayMat, Imgproc.COLOR_BGRA2GRAY, 3);
                resizedMat = grayMat;
            }

            if (outputColor == CheckCaptureManager.OutputColor.COLOR_BW) {
                // Convert gray to binary
                Mat binaryMat = new Mat();
                double maxValue = 255.0;
                int blockSize = 25;
                double constant = 10.0;
                // Each pixel becomes 255 if it exceeds the mean of its 25 x 25 neighbourhood minus
                // 10, and 0 otherwise.
                Imgproc.adaptiveThreshold(resizedMat, binaryMat, maxValue, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, constant);
                resizedMat = binaryMat;
            }

            // Clears the cached symbols so the next getter reads MICR from the new micrInputMat.
            resetMicrSymbols();

            return resizedMat;

        }else{
            Log.d(TAG,"PostProcessing failed. Focus metric " + focus + " < " + conditions.getPostProcessingFocusThreshold());
            return null;
        }
    }

    /**
     * Scales the image to 1600 pixels wide, converts it to gray, runs the reader and examines the
     * symbols. It then logs their string and routing checksum and sets symbolsReady. The reader
     * must already be loaded, since each micrReader() result is used directly.
     */
    private void readMICR(Mat colorMat)
    {
        // Nothing is read before the first accepted image.
        if(null == colorMat){
            return;
        }

        long t0 = System.currentTimeMillis();

        ////////////////////
        // Resize for MICR
        ////////////////////
        double height = colorMat.height();
        double width = colorMat.width();
        float ar = (float)height/(float)width;
        Mat resizeMat = new Mat();
        Size size = new Size();
        double resizeWidth = 1600;
        // Keeps the aspect ratio, so a 2000 x 1080 input gives ar 0.54 and a 1600 x 864 resize.
        double resizeHeight = ar * (float) resizeWidth;
        size.width = resizeWidth;
        size.height = resizeHeight;
        Imgproc.resize(colorMat, resizeMat, size, 0, 0, Imgproc.INTER_CUBIC);

        ////////////////////////////
        // Convert to gray image
        ////////////////////////////
        Mat grayMat = new Mat();
        Imgproc.cvtColor(resizeMat, grayMat, Imgproc.COLOR_RGB2GRAY, 3);

        // MICR works only on gray or binary images

        ///////////////////
        // Read MICR
        ///////////////////
        CCLog.setLogLevel(CCLog.LOG_LEVEL_ERROR);
        // Each micrReader() call takes the permit briefly; the symbols are then fetched from the
        // same reader that processed the image.
        micrReader().processGrayOrBinaryImage(grayMat);
        Vector<MicrSymbol> symbols = micrReader().getSymbols();

        ////////////////////////////////
        // Post process MICR
        ////////////////////////////////
        micrReader().examineSymbols(symbols);

        ////////////////////////////////
        // Check MICR
        ////////////////////////////////
        boolean checkSumGood = MicrReaderUtils.isRoutingChecksumOK(symbols);

        ////////////////////////////////
        // Get MICR
        ////////////////////////////////
        String micrString = micrReader().stringOfSymbols(symbols);

        Log.d(TAG,"MICR: " + micrString + " checksum: " + checkSumGood);
        symbolsReady = true;
        long endTime = System.currentTimeMillis();
        Log.i(TAG, "Read MICR in " + (endTime - t0) + " msec");
    }

    /**
     * Runs readMICR on its own thread, polling once a second until the reader exists. symbolsReady
     * is cleared first so waitForSymbolsReady waits until this read finishes.
     */
    private void startReadingMICR(final Mat colorMat) {
        symbolsReady = false;
        Thread t = new Thread() {
            public void run() {
                while( micrReader() == null){
                    try {
                        Log.d(TAG, "Waiting for MICR reader to load");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Interrupts are only logged, and polling continues.
                        e.printStackTrace();
                    }
                }
                readMICR(colorMat);
            }
        };
        t.start();
    }

    /**
     * Width is the longer of the bottom edge (corners 0 and 3) and the top edge (corners 1 and 2).
     * Height is the taller side edge, stretched by two thirds of the relative width difference.
     * For edges 1000 and 880 and sides 500 and 480, deltaHeight is 120/1000/1.5 = 0.08, giving
     * 1000 x 540.
     */
    private Size documentArea(Corner[] corners){
        int dim0 = (int)Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
        int dim1 = (int)Math.abs(Math.abs(corners[3].x - corners[0].x) - Math.abs(corners[1].x - corners[2].x));
        int dim = (int)Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
        // If both edge widths are zero, 0f/0f is NaN, which propagates into h1, and casting NaN to
        // int gives a height of 0.
        double deltaHeight = (float)dim1 / (float)dim0 / 1.5;
        double h1 = (int)Math.max(Math.abs(corners[1].y - corners[0].y), Math.abs(corners[2].y - corners[3].y));
        h1 += h1 * deltaHeight;
        int w = dim;
        int h = (int)h1;
        Size size = new Size(w,h);
        Log.d(TAG,"Document area is " + w + " x " + h + " AR=" + (float)w/h);
        return size;
    }

    /**
     * Scores the whole image with FocusAnalyzer.maxLaplacianValue; processedImage compares this
     * score against the conditions' threshold.
     */
    private double laplacianFocusMetric(Mat inputMat){
        int heightOfRect = inputMat.rows();
        int widthOfRect = inputMat.cols();
        long before = System.currentTimeMillis();
        double focusMetric = FocusAnalyzer.maxLaplacianValue(inputMat, 0, heightOfRect, 0, widthOfRect);
        long after = System.currentTimeMillis();
        Log.i(TAG, "Max Laplacian (deskewed) = " + focusMetric + " in " + (after - before) + " msec");
        return focusMetric;
    }

    /**
     * Pads left and right by borderFactor times the width, then sets the height from
     * newAspectRatio (width over height) and centers the source vertically. For a 1000 x 450
     * source, factor 0.05 and ratio 2.2, this gives a 1100 x 500 result with 25 rows above. The
     * new height must be at least the source height, or the submat rectangle falls outside.
     */
    private Mat addBorderToImage(Mat srcMat, float borderFactor, Scalar color, float newAspectRatio){
        int border = (int)(borderFactor * srcMat.width());
        int newWidth = border + srcMat.width() + border;
        int newHeight = (int)(((float)newWidth/newAspectRatio));
        int heightBorder = (int)((newHeight - srcMat.height())/2);
        // Starts filled with color; only the centered window is overwritten by the source.
        Mat borderedMat = new Mat(newHeight, newWidth, srcMat.type(), color);
        Mat subMat = borderedMat.submat(new Rect(border, heightBorder, srcMat.width(), srcMat.height()));
        srcMat.copyTo(subMat);
        return borderedMat;
    }

    /**
     * Warps the corner quadrilateral onto a dstSize rectangle. The destination list fixes the
     * corner order: 0 bottom-left, 1 top-left, 2 top-right, 3 bottom-right.
     */
    private Mat deskew(Mat srcMat, Corner[] corners, Size dstSize, boolean addBorderToDeskewed){
        // Measure
        long before = System.currentTimeMillis();

        // Prepare

        double expander = .02 * srcMat.height();
        double bottomY = srcMat.height()-1;
        double rightX = srcMat.width()-1;

        // Expand the corners by 2% of the image height, clamped to the image bounds,
        // to make sure the entire document is in view.
        Log.i(TAG, "expanding corners by " + expander);
        // Changes the caller's Corner objects in place; for a frame height of 1080, expander is
        // 21.6.
        expandCorners(corners, expander, rightX, bottomY);

        // Find deskewed corners
        List<Point> ptList = new ArrayList<Point>(4);

        // Pushes each corner borderWidth pixels outward without clamping; areas beyond the frame
        // are filled by the default constant border of warpPerspective.
        if( addBorderToDeskewed && corners.length == 4){
            ptList.add(new Point(corners[0].x - borderWidth, corners[0].y + borderWidth));
            ptList.add(new Point(corners[1].x - borderWidth, corners[1].y - borderWidth));
            ptList.add(new Point(corners[2].x + borderWidth, corners[2].y - borderWidth));
            ptList.add(new Point(corners[3].x + borderWidth, corners[3].y + borderWidth));
        }else {
            // Needs at least four corners; only the first four are used.
            for (int i = 0; i < 4; i++) {
                ptList.add(corners[i]);
                Log.i(TAG, "corner[" + i + "] = " + corners[i]);
            }
        }

        Mat srcPoints = Converters.vector_Point2f_to_Mat(ptList);

        Mat dstMat =  new Mat(dstSize, srcMat.type());


        // Destination points in the same order as the source corners
        List<Point> ptList2 = new ArrayList<Point>(4);
        ptList2.add(new Point(0.0, dstSize.height));
        ptList2.add(new Point(0.0, 0.0));
        ptList2.add(new Point(dstSize.width, 0.0));
        ptList2.add(new Point(dstSize.width, dstSize.height));
        Mat dstPoints = Converters.vector_Point2f_to_Mat(ptList2);

        // Four point pairs define exactly one 3 x 3 perspective transform.
        Mat transform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
        Imgproc.warpPerspective(srcMat, dstMat, transform, dstSize, Imgproc.INTER_CUBIC);

        long after = System.currentTimeMillis();
        Log.i(TAG,"deskewed Mat = " + dstMat.width() + " x " + dstMat.height() + " in " + (after-before) + " msec");
        return dstMat;
    }

    /**
     * Moves the left corners left, the right corners right and the top corners up by expander, all
     * clamped to the frame. The bottom corners' y offset is multiplied by zero, so their y is only
     * clamped to bottomY.
     */
    private void expandCorners(Corner[] corners, double expander, double rightX, double bottomY) {
        Corner corner = corners[0];
        corner.x = Math.max(0,corner.x - expander);
        corner.y = Math.min(bottomY,corner.y + expander * 0);

        corner = corners[1];
        corner.x = Math.max(0,corner.x - expander);
        corner.y = Math.max(0,corner.y - expander);

        corner = corners[2];
        corner.x = Math.min(rightX,corner.x + expander);
        corner.y = Math.max(0, corner.y - expander);

        corner = corners[3];
        corner.x = Math.min(rightX,corner.x + expander);
        corner.y = Math.min(bottomY,corner.y + expander * 0);
    }

    /**
     * Returns false when analysis is off; otherwise it may block until the reader loads and the
     * symbols are read.
     */
    public boolean isMicrCheckSumGood(){
        if(wantsMicrAnalysis) {
            ensureMicrSymbols();
            return MicrReaderUtils.isRoutingChecksumOK(micrSymbols);
        }
        return false;
    }

    public String getMicrString(){
        if( wantsMicrAnalysis) {
            ensureMicrSymbols();
            return micrReader().stringOfSymbols(micrSymbols);
        }
        // Fixed text returned instead of a MICR string when analysis is off.
        return "MICR Analysis Disabled";
    }

    private void resetMicrSymbols(){
        micrSymbols = null;
    }

    /**
     * Blocks while analysis is wanted and the reader is not yet loaded. It then reads at most once
     * per accepted image; later getters reuse micrSymbols until the next processedImage clears it.
     * The reader's images are shared, so callers on other threads wait their turn.
     */
    private synchronized void ensureMicrSymbols(){
        // Returns at once if analysis is turned off while waiting.
        waitForMicrReaderToBeReady();
        if( micrSymbols == null ){
            // Before any image has passed the focus check, readMICR returns without reading, and
            // micrSymbols takes whatever getSymbols returns.
            readMICR(micrInputMat);
            micrSymbols = micrReader().getSymbols();
        }
    }

    /**
     * Loops until readMICR sets symbolsReady, polling every 100 ms; interrupts do not end the
     * wait.
     */
    private void waitForSymbolsReady(){
        while( ! symbolsReady){
            try {
                Log.d(TAG, "Waiting for MICR symbols to finish processing.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls every 100 ms and stops once the reader is set or analysis is disabled.
     */
    private void waitForMicrReaderToBeReady(){
        while(wantsMicrAnalysis && micrReader() == null){
            try {
                Log.d(TAG, "Waiting for MICR reader to become ready.");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when analysis is off; otherwise it uses the same cached symbols as the other
     * getters.
     */
    public double getMicrConfidence(){
        if( wantsMicrAnalysis ){
            ensureMicrSymbols();
            return micrReader().confidenceOfSymbols(micrSymbols);
        }
        return 0;
    }
}
