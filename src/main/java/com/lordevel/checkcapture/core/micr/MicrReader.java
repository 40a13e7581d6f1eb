package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Provides an API for extracting MICR characters from a greyscale or binary
 * image of a check.
 * <ul>
 * <li>You will call {@link #processGrayOrBinaryImage(Mat)} with an image of a
 * check to find the MICR symbols on the check.</li>
 * <li>After processing is finished you can call
 * {@link #stringOfSymbols(Vector)} with the result.</li>
 * </ul>
 * <p>
 * {@link #examineSymbols(Vector)} logs the contents of any found symbols.
 */

public class MicrReader
{
    /**
     * Log Levels...
     * <ul>
     * <li>0 = no additional logging enabled.
     * <li>1 = log some additional messages along the way.
     * <li>2 = logs a lot of debug messages.
     * </ul>
     */

    // The following constants define the amount of logging desired.

    public static final int LEVEL_NONE = 0;	// No additional logging enabled.
    public static final int LEVEL_INFO = 1;	// Logs some additional messages.
    public static final int LEVEL_DEBUG = 2;	// Logs a lot of debug messages.	

    static final String TAG = "CheckCapture::MicrReader";
	static final double CORRELATION_THRESHOLD = 0.75;
	
	// metrics based on MICR character box (3/4in x 1/8in)
	static final double MICR_ROI_HEIGHT_INCHES = 0.75;
	/**
	 * 0.75 / 6 = 0.125 inch.
	 */
	static final double MICR_SYMBOL_HEIGHT_INCHES = MICR_ROI_HEIGHT_INCHES/6;
	
	static final char DASH = 'D';		// special character
	
	private static final double kMinSymbolHeightModifier = 3.0;
	private static final int kTemplateHeightReductionFactor = 2;
	private double kTemplateMatchThreshold = 0.55;
	
	static Mat hierarchy = new Mat();
	static MatOfPoint2f approxCurve = new MatOfPoint2f();
	
	Vector<MicrTemplate> alphabet;
	Mat micrImg;
	Rect micrROI;
	Mat markupImg = new Mat();
	Mat tempImage = new Mat();
	Mat segmentationImg = new Mat();
	Mat invertedImg = new Mat();
	
	float pixPerInch;
	float pixPerCharWidth;
	int approximateSymbolHeight;

	BasicOCR _ocr;
	private Vector<MicrSymbol> foundSymbols;	// the set of symbols found
	
	private static int debugLevel = LEVEL_NONE;	
	private static final boolean visualizeMICR = true;
	private static final boolean wantsDeskewMICR = false;
	static final int OCR_SEGMENT_CONTOURS = 0;
	static final int OCR_SEGMENT_VERT_PROJECTION = 1;
	static final int OCR_M_CLASSIFY = 1;				// uses OCR
	static final int OCR_M_TEMPLATE = 2;				// uses template matching
	static final int OCR_FILTER_NONE = 0;
	static final int OCR_FILTER_GLOBAL = 1;
	static final int OCR_FILTER_LOCAL = 2;
	
	static final int OCR_ORDER_NONE = 0;
	static final int OCR_ORDER_MERGE = 1;
	static final int OCR_ORDER_FILTER = 2;
	static final int OCR_ORDER_MERGE_FILTER = 3;
	static final int OCR_ORDER_FILTER_MERGE = 4;
	
	String path;
	String templatesPath;
	Mat classifierImg = new Mat();
	private FileLocatorI locator;

	/**
	 * the MicrReader constructor.
	 * 
	 * @param locator the locator used to find the classifier and template files.
	 * @param location the path handed to the OCR classifier.
	 * @param templatesDirectory the path where the MICR templates exist.
	 */

    public MicrReader(FileLocatorI locator, String location, String templatesDirectory)
    {
		// The alphabet is not loaded here; it is only loaded in cleanupMICR.
		_ocr = new BasicOCR(locator, location);
		path = location;
		templatesPath = templatesDirectory;
		this.locator = locator;
	}
    
    /**
     * Each call replaces alphabet with a newly scaled set.
     */
    private void loadAlphabetToScale(int scale, boolean reuse) {
        alphabet = MicrTemplate.newAlphabet(locator, templatesPath, CvType.CV_8UC4, scale, reuse);
        MicrTemplate.showAlphabet(alphabet, scale);
    }
 
	/**
	 * Classifies the segment found by checking the image using the OCR classifier. Returns a
	 * MicrSymbol with any match found.
	 * 
	 * @param img the image to be matched.
	 * @param bb the bounding box of the segment.
	 * 
	 * @return a MicrSymbol descriptor for the segment.
	 */

    private MicrSymbol classifySymbolOfSegment(Mat img, Rect bb) {
		// submat shares pixels with img; no copy is made.
		Mat roi = img.submat(bb);
		BasicOCR.Classification c = _ocr.classify(roi, true);
		char symbol;
		if (c.response >= 0) {
			// Responses 0..9 map to '0'..'9' and 10 upward to 'A' onward; 12 gives 'C'.
			symbol = (c.response < 10) ? (char)(c.response + '0') : (char)((c.response - 10) + 'A');
		} else {
			CCLog.d(TAG, "oops. no match response for bb: " + bb);
			symbol = '?';
		}
		return new MicrSymbol(symbol, bb, c.confidence);
	}
   
	/**
	 * Matches glyph found in the segment frame.
	 *
	 * @param img the image to be matched.
	 * @param bb the bounding box of the segment.
	 *
	 * @return a MicrSymbol descriptor for the segment.
	 */
    
    private MicrSymbol matchSymbolOfSegment(Mat img, Rect bb) {
		Mat roi = img.submat(bb);
		double bestCorrelation = 0.0;
		char bestSymbol = '?';
		for (int i = 0; i < alphabet.size(); i++) {
			MicrTemplate mt = alphabet.get(i);
			Mat corrImg = MicrTemplate.createDifferenceImageForMicrTemplate(roi, mt, bb, Imgproc.TM_SQDIFF_NORMED);
			if (corrImg == null)
				continue;
			Core.MinMaxLocResult mmlr = Core.minMaxLoc(corrImg);
			// Lower difference means a closer match, so 1 - minVal turns the best difference into
			// a correlation.
			double correlation = 1.0 - mmlr.minVal;
			if (correlation > bestCorrelation) {
				bestCorrelation = correlation;
				bestSymbol = mt.symbol;
			}
		}
		CCLog.d(TAG, String.format("Best correlation: %.8f symbol: %c", bestCorrelation, bestSymbol));
		return new MicrSymbol(bestSymbol, bb, bestCorrelation);
	}
    
    /**
     * Finds those MICR symbols in a segment image and returns the found symbols within a vector.
     * 
     * @param img the original gray/binary image of the MICR line.
     * @param bb the bounding box of the segment image.
     * @param mode the OCR method to use for the match. See {@link #OCR_M_CLASSIFY} and {@link #OCR_M_TEMPLATE}
     * 
     * @return a vector of MICR symbols found.
     */
        
    private Vector<MicrSymbol> symbolsOfSegment(Mat img, Rect bb, int mode) {
    		Vector<MicrSymbol> symbolVec = new Vector<MicrSymbol>();
    		int ww = bb.x + bb.width;
    		int hh = bb.height;
    		int yy = bb.y;
    		int ff = bb.x;
    		// remaining widths below this are not worth classifying
    		int step = (int)(approximateSymbolHeight / 3.0);
    		int i = bb.x;
    		while (i < ww) {
    	    	    	    	int delta = ww - i;
    	    	    	    	if (delta < step) break;
    	    	    	    	// The window is at most one symbol height wide; near the right
    	    	    	    	// edge it shrinks to the remaining width.
    	    	    	    	int w = Math.min(delta, approximateSymbolHeight);
    	    	    	    	Rect sbb = new Rect(i, yy, w, hh);
    	    	    		MicrSymbol symbol = null;
    	    	    	    	if (mode == OCR_M_CLASSIFY)
    	    	    	    		symbol =classifySymbolOfSegment(img, sbb);
    	    	    	    	else
    	    	    	    		symbol = matchSymbolOfSegment(img, sbb);
    	    	    	if (symbol.correlation >= 0.5 && symbol.symbol != '?') {
    	    	    		// Pixels skipped between the previous accepted symbol and this one are
    	    	    		// kept as a '?' box with correlation 0, so no part of the segment is
    	    	    		// lost.
    	    	    		if (i > ff) {
    	    	    			Rect box = new Rect(ff, yy, i - ff, hh);
    	    	    			symbolVec.add(new MicrSymbol('?', box, 0.0));
    	    	    		}
    	    	    		symbolVec.add(symbol);
    	    	    		// Moves i to symbol.x + symbol.width, the right edge of the accepted
    	    	    		// box; ff marks where the next unclassified gap begins.
    	    	    		i += (symbol.x - i + symbol.width);
    	    	    		ff = i;
    	    	    		continue;
    	    	    	}
    	    	    	// On a weak or unknown result the window slides one pixel to the right.
    	    	    	i++;
    	    }
		// Whatever is left after the last accepted symbol, including a tail shorter than step,
		// becomes a trailing '?' box.
		int delta = ww - ff;
		if (delta > 0) {
			Rect box = new Rect(ff, yy, delta, hh);
			symbolVec.add(new MicrSymbol('?', box, 0.0));
		}
    		return symbolVec;
    }

    /**
     * For each segment in the vector of segments, finds the likely MICR symbols
     * contained within those segments and returns a vector containing the symbols
     * 
     * @param img the original gray/binary image of the MICR line. (possible reverse)
     * @param segmentVec a vector of segment boxes (likely MICR symbols)
     * @param mode the OCR classifier to use
     *
     * @return a vector of symbols found.
     */
    
    private Vector<MicrSymbol> symbolsOfSegments(Mat img, Vector<Rect>segmentVec, int mode) {
    	Vector<MicrSymbol> symbolVec = new Vector<MicrSymbol>();
    	for (int i = 0; i < segmentVec.size(); i++) {
    		Rect bb = segmentVec.get(i);
		img.submat(bb);
		Vector<MicrSymbol> sbv = symbolsOfSegment(img, bb, mode);
		for (int k = 0; k < sbv.size(); k++)
			symbolVec.add(sbv.get(k));
    	}
    	return symbolVec;
    }

    /**
     * Extracts the MICR region of the check image and derives the smoothed,
     * segmentation, classification and (on the second pass) inverted images from it.
     */
    
    private void preprocessImages(Mat checkImg, boolean visualize) {
        String postfix;
    	CCLog.d(TAG, "Processing Images (firstPass = " + visualize + ") with ROI: " + micrROI.toString());
    		
        // An ROI with a negative origin or an empty size leaves all images as they were from the
        // previous call.
        if (micrROI.x < 0 || micrROI.y < 0 || micrROI.width <= 0 || micrROI.height <= 0)
    	  	return;
        
        try {
         	micrImg = checkImg.submat(micrROI);
        } catch (CvException e) { e.printStackTrace(); }
        if (micrImg == null) CCLog.e(TAG, "MicrImg is null.");
        
        // save the original raw image
  		postfix = visualize ? "_1st" : "_2nd";
  		MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Raw"+postfix);
	
  		MicrUtils.smooth(micrImg, tempImage);	// paves the way for deriving binary images.

    		// From here on micrImg refers to tempImage.
    		micrImg = tempImage;					// use the smoothed image from here on out
    		MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Smooth"+postfix);

    		MicrUtils.filterForSegmentation(micrImg, segmentationImg, true, visualize);
		MicrReaderUtils.saveImageToStorage(segmentationImg, "aaSegmentationImg"+postfix);
		
		MicrUtils.filterForClassification(micrImg, classifierImg, true, postfix);
		MicrReaderUtils.saveImageToStorage(classifierImg, "aaClassifierImg"+postfix);

		// invertedImg is only built on the second pass. cleanupMICR reads it, so cleanup must
		// follow preprocessImages(..., false).
		if (!visualize) {
        		MicrUtils.filterForInversion(micrImg, invertedImg, true);
        		MicrReaderUtils.saveImageToStorage(invertedImg, "aaInvertedImg"+postfix);
		}
    		
		if (debugLevel >= LEVEL_NONE) CCLog.d(TAG, "Saved preprocessed images to " + path);
    }

    /**
     * Returns a vector of raw segments found using a segmentation strategy.
     * 
     * @param image the image from which the segments are culled
     * @param strategy the segmentation strategy. See {@link #OCR_SEGMENT_CONTOURS} and {@link #OCR_SEGMENT_VERT_PROJECTION}
     * 
     * @return a vector containing the bounding boxes for the segments found.
     */

    private Vector<Rect> findSegments(Mat image, int strategy) {
    		Vector<Rect> stack = new Vector<Rect>();

    		if (strategy == OCR_SEGMENT_CONTOURS) {
    			stack = MicrReaderUtils.findContours(image, null);
	        // Sorted left to right so the symbols come out in reading order.
	        Collections.sort(stack, COMPARE_BY_X);
	      
    		} else if (strategy == OCR_SEGMENT_VERT_PROJECTION) {
    			Vector<Integer> vv = MicrReaderUtils.verticalProjection(image);
	       float identifyThreshold = 0.2f;
	       
	       int maxh = 0;
	       int minh = 10000;
	       for (int i = 0; i < vv.size(); i++) {
	    	   	int h = vv.get(i);
	    	   	if (h < minh) minh = h;
	    	   	if (h > maxh) maxh = h;
	       }
	
	       // Columns above 10% of the tallest column count as ink; a 40 px peak gives a threshold
	       // of 4.
	       int threshold = (int) (maxh * identifyThreshold * 0.5f);
	       int i = 0;
	       int x = 0;
	       int hd = 0;
	       // Each strip spans the full image height.
	       int ww = image.height();
	       int ff = 0;
	       while (i <= vv.size()) {
	    	   	hd = i < vv.size() ? vv.get(i).intValue() : 0;
	    	   	// A run opens at the first column above the threshold and closes at the next
	    	   	// column at or below it. A run still open at the last column closes at the end.
	    	   	if (hd <= threshold && ff != 0) {
	    	   		Rect sbb = new Rect(x, 0, i - x, ww);
	    	   		Rect bb = MicrUtils.boundingBoxOfRoi(image, sbb);
	    	   		// The box from boundingBoxOfRoi is relative to the strip, so it is shifted
	    	   		// back to image coordinates.
	    	   		bb.x += sbb.x; bb.y += sbb.y;
	    	   		stack.add(bb);
	    	   		image.submat(bb);
	    	   		ff = 0;
	    	   	} else if (hd > threshold && ff == 0) {
	    	   		ff = 1;
	    	   		x = i;
	    	   	}
	    	   	i++;
	       }
    		}
    		return stack;
    }
    
    /**
     * Finds the segments for a MICR ROI in the image and saves an image showing those found segments.
     * For each segment, the image within that segment is OCR'd and a symbol is found that closest matches
     * the image. A vector containing each of these symbols is returned.
     * 
     * @param inputSegments segment chunks from {@link #reduceMicrArea()}, or null to use {@link #findSegments(Mat, int)}
     * @param minSymbolSize the smallest size of symbols to consider when culling the segment area for symbols. (width, height)
     * @param maxSymbolSize the largest size of symbol to consider (width, height)
     * @param symbolStrategy symbol match strategy. See {@link #OCR_M_CLASSIFY} and {@link #OCR_M_TEMPLATE}
     * @param order processing order handed to the contour reduction.
     * @param fStrategy the filtering strategy handed to the contour reduction.
     * @param segmentStrategy segmentation strategy. See {@link #OCR_SEGMENT_CONTOURS} and {@link #OCR_SEGMENT_VERT_PROJECTION}
     * 
     * @return the symbols found within the segments.
     */

    private Vector<MicrSymbol> findSymbolContours(Vector<Rect> inputSegments,
    	 	Size minSymbolSize, Size maxSymbolSize, int symbolStrategy, int order,
    	 	int fStrategy, int segmentStrategy) {
    		Vector<Rect> symbolSegments = inputSegments;
    		
    	if (symbolSegments == null) {
    		symbolSegments = findSegments(this.segmentationImg, segmentStrategy);
    	}
    		
    	// The markup is drawn on a copy because classifierImg is classified afterwards.
    	markupImg = classifierImg.clone();
	MicrReaderUtils.markupSegmentsOfImage(markupImg, symbolSegments);
	MicrReaderUtils.saveImageToStorage(markupImg, "aaContours");
		
	// reduceContours receives pixPerInch, so pixPerInch must already be set for the current pass.
	Vector<Rect> boxes = MicrReaderUtils.reduceContours(minSymbolSize, maxSymbolSize, symbolSegments, order, fStrategy, pixPerInch);
    	
	markupImg = classifierImg.clone();
	MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
	MicrReaderUtils.saveImageToStorage(markupImg, "aaReducedContours");
    		
	Vector<MicrSymbol> symbolsVector = symbolsOfSegments(classifierImg, boxes, symbolStrategy);
	return symbolsVector;
    }
    
   /** 
    * Estimates the span of the MICR symbols in several passes. A find contours mode is used to explore the
    * boundaries of the symbols and an OCR classifier is then used to find an improved approximation of the
    * MICR symbols. Poorly correlating symbols are dropped and the symbol height and MICR ROI are refined from
    * the boxes of the remaining symbols.
    * 
    * @return an estimate of the span of the MICR symbols on the check.
    **/

    private Vector<Rect> reduceMicrArea() {
    	
    		// a) initial assumption
    		
    		int maxSymbolHeight = (int) (1.5 * approximateSymbolHeight);
    		// The first pass uses square bounds of 0.5 to 1.5 symbol heights; 20 px gives 10..30.
    		int minSymbolHeight = (int) (0.5 * approximateSymbolHeight);

    		// Symbol height is taken as 0.117 inch, the default in expectedHeight. For example, 20
    		// px / 0.117 gives about 170.9 px per inch.
    		pixPerInch = (float) (approximateSymbolHeight / 0.117);

    		CCLog.d(TAG, "1st pass: approx symbol height = " + approximateSymbolHeight);
    		CCLog.d(TAG, "1st pass: pixels/inch = " + pixPerInch);
    		CCLog.d(TAG, "1st pass: min..max symbol size = " + minSymbolHeight + ".." + maxSymbolHeight);
    		
    		Vector<MicrSymbol> symbolVec = findSymbolContours(null, new Size(minSymbolHeight, minSymbolHeight), 
    				new Size(maxSymbolHeight, maxSymbolHeight), OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);

    		markupImg = micrImg.clone();
    		MicrReaderUtils.markupSymbolsOfImage(markupImg, symbolVec);
    		MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass");
    	
    		CCLog.d(TAG, "Filtering poorly correlating symbols");
    		symbolVec = MicrReaderUtils.filterSymbolsByCorrelation(symbolVec, 0.9);
    	
    		markupImg = micrImg.clone();
    		MicrReaderUtils.markupSymbolsOfImage(markupImg, symbolVec);
    		MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass90percent");

    		Vector<Rect> sv = MicrReaderUtils.boxesOfSymbols(symbolVec);
    	
    		markupImg = classifierImg.clone();
    		MicrReaderUtils.markupSegmentsOfImage(markupImg, sv);
    		MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPassSegments");
    	
    		// If no symbol passes the correlation filter, the empty vector is returned and
    		// symbolsOfMicrImage stops with no symbols.
    		if (sv.size() == 0)
    			return sv;
    	
    		// b) revised assumption
    	
    		approximateSymbolHeight = (int)MicrReaderUtils.medianH(sv);

    		maxSymbolHeight = (int) (1.5 * approximateSymbolHeight);
    		// The second pass raises the lower bound to 0.75 of the median height of the boxes
    		// that survived.
    		minSymbolHeight = (int) (0.75 * approximateSymbolHeight);

    		pixPerInch = (float) (approximateSymbolHeight / 0.117);
    		// One character pitch is 0.125 inch, so 170.9 px per inch gives about 21.4 px.
    		pixPerCharWidth = (float) (pixPerInch * 0.125);

    		// With a 21.4 px pitch the width range is 10..32 px.
    		int minw = (int) (pixPerCharWidth * .5);						// allow +- 50% 
    		int maxw = (int) (pixPerCharWidth * 1.5);

    		Size minSymSize = new Size(minw, minSymbolHeight);
    		Size maxSymSize = new Size(maxw, maxSymbolHeight);
    	
    	CCLog.d(TAG, "2nd pass: approx symbol height = " + approximateSymbolHeight);
    	CCLog.d(TAG, "2nd pass: pixels/inch = " + pixPerInch);
    	CCLog.d(TAG, "2nd pass: min..max symbol height = " + minSymbolHeight + ".." + maxSymbolHeight);
    	CCLog.d(TAG, "2nd pass: min..max symbol width = " + minw + ".." + maxw);
    	
    	// The second pass classifies the surviving boxes directly instead of segmenting the image
    	// again.
    	symbolVec = findSymbolContours(sv, minSymSize, maxSymSize, OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);
    	
    	markupImg = classifierImg.clone();
    	MicrReaderUtils.markupSymbolsOfImage(markupImg, symbolVec);
    	MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass");

    	CCLog.d(TAG, "Filtering poorly correlating symbols again.");
    	symbolVec = MicrReaderUtils.filterSymbolsByCorrelation(symbolVec, 0.9);
    	sv = MicrReaderUtils.boxesOfSymbols(symbolVec);
    	
    	markupImg = classifierImg.clone();
    	MicrReaderUtils.markupSymbolsOfImage(markupImg, symbolVec);
    	MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass90percent");
    	
    	markupImg = classifierImg.clone();
    	MicrReaderUtils.markupSegmentsOfImage(markupImg, sv);
    	MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegments");

    	Collections.sort(sv, COMPARE_BY_X);

    	sv = MicrReaderUtils.filterBoxes(sv, minSymSize, maxSymSize, OCR_ORDER_FILTER);
    	
    	markupImg = classifierImg.clone();
    	MicrReaderUtils.markupSegmentsOfImage(markupImg, sv);
    	MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegmentsFiltered");

    	if (sv.size() == 0)
    		return sv;
    	
   	// c) refined approximation
   	
 	approximateSymbolHeight = MicrReaderUtils.medianH(sv);
 	
    pixPerInch = approximateSymbolHeight / 0.117f;
	pixPerCharWidth = pixPerInch * 0.125f;
	
	CCLog.d(TAG, "3rd pass: approx symbol height = " + approximateSymbolHeight);
	CCLog.d(TAG, "3rd pass: pixels/inch = " + pixPerInch);
	
	// newROI is the same object as micrROI, so the edits below change micrROI in place.
	Rect newROI = micrROI;
	
	// final refinement
	
	Rect roi = MicrReaderUtils.roiOfBoxes(0, micrImg.width(), sv);
	// roi is relative to micrImg, so it is added to the ROI origin. With the -1 and -2 the top
	// sits 3 px above the boxes, and +4 puts the bottom 1 px below. For example, an ROI at y=500
	// and boxes at y=10, height 20 give y=507, height 24.
	newROI.y += roi.y - 1;
	newROI.height = roi.height;
	newROI.y -= 2;
	newROI.height += 4;
	
	this.micrROI = newROI;

		return sv;
    }
    
    /**
     * Narrows the MICR area, cleans up the MICR image, retrains {@link #_ocr} and
     * runs the final classification over the MICR line.
     * 
     * @param origImage the image to process.
     * 
     * @return a vector of symbols
     */
    
    private Vector<MicrSymbol> symbolsOfMicrImage(Mat origImage) {
    		Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();
    		
		// reduceMicrArea narrows micrROI, and the preprocessImages call below re-extracts the
		// image from that narrower region.
		Vector<Rect> segmentVec = reduceMicrArea();
		if (segmentVec.size() == 0)
			return symbols;
		
		this.approximateSymbolHeight = MicrReaderUtils.medianH(segmentVec);
		CCLog.d(TAG, "Final: approx symbol height = " + this.approximateSymbolHeight);
		pixPerInch = (float) (approximateSymbolHeight / 0.117);
		CCLog.d(TAG, String.format("Final: Pixels per inch = %.1f", pixPerInch));
		pixPerCharWidth = (float) (pixPerInch * 0.125);
		CCLog.d(TAG, String.format("Spacing width = %.1f", pixPerCharWidth));

		// re-extract the symbols.  (Clean-up portions of characters!)
		
		preprocessImages(origImage, false);

		Mat maskImg = cleanupMICR(approximateSymbolHeight-2, kTemplateMatchThreshold, false, true);
		// When a cleaned image exists, the segmentation and classifier images are rebuilt from it
		// instead of from the smoothed image.
		if (maskImg != micrImg && maskImg != null) {
			MicrReaderUtils.saveImageToStorage(maskImg, "aaGray_Cleaned");
			MicrUtils.filterForSegmentation(maskImg, segmentationImg, false, false);
			MicrReaderUtils.saveImageToStorage(segmentationImg, "aSegmentationImg_Cleaned");
			MicrUtils.filterForClassification(maskImg, classifierImg, false, "_Cleaned");
			MicrReaderUtils.saveImageToStorage(classifierImg, "aClassifierImg_Cleaned");
		}
		
		// prepare OCR engine
		_ocr.retrainForImageData();
		
		// 1.3% of an inch in pixels. At 170.9 px per inch that is about 2.22, giving bounds of 6x4
		// to 111x26 px.
		float avgWidthPct = pixPerInch * 0.013f;
		int minWidth = (int)(avgWidthPct * kMinSymbolHeightModifier);
		int minHeight = (int)(avgWidthPct * kTemplateHeightReductionFactor);
		int maxWidth = (int)(avgWidthPct * 50);
		int maxHeight = (int)(avgWidthPct * 12);
		
		Size minSymbolSize = new Size(minWidth, minHeight);
		Size maxSymbolSize = new Size(maxWidth, maxHeight);
		
		CCLog.d(TAG, "Running final classifier");
		symbols = findSymbolContours(null, minSymbolSize, maxSymbolSize,
				OCR_M_CLASSIFY, OCR_ORDER_MERGE_FILTER, OCR_FILTER_LOCAL, OCR_SEGMENT_VERT_PROJECTION);
		if (debugLevel >= LEVEL_NONE) {
			CCLog.d(TAG, "Results of findSymbolContours via classifcation");
			examineSymbols(symbols);
		}

		markupImg = classifierImg.clone();
		MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
		MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastPass");

		// Filter order: semantic, then size, then checkSymbols.
		symbols = MicrReaderUtils.filterSymbolsSemantic(symbols);
		symbols = MicrReaderUtils.filterSymbols(symbols, avgWidthPct);
		
		markupImg = classifierImg.clone();
		MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
		MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastFiltered");

		symbols = checkSymbols(symbols);
		
    		return symbols;
    }
    
    @SuppressWarnings("unused")
	private Point templateFitAnalysis() {
		Mat invImg = invertedImg;
		Mat tmpImg = new Mat();
		
		Mat maskImg = null;
		double lowTh = 0.85;
		double highTh = 1.0;
		double step = 0.01;
		double tf = 0;
		double ttt = 0;
		double bestScore = 0;
		int tryHeight = 0;
		int tryUpDown = 3;
		int mm = 0;
		int i = approximateSymbolHeight - tryUpDown;

		// Sweeps heights of approximateSymbolHeight +-3 and thresholds from 0.85 upward in 0.01
		// steps, keeping the mask with the best fit score. It returns (height, threshold), or (0,
		// 0) if no mask was built.
		while (i <= approximateSymbolHeight + tryUpDown) {
			for (double t = lowTh; t < highTh; t += step) {
				Mat mskImg = cleanupMICR(i, t, true, false);
				if (mskImg == null)
					continue;
				double score = MicrReaderUtils.calculateFitScore(invImg, mskImg, tmpImg);
				if (score > bestScore) {
					mm = i;
					maskImg = mskImg;
					tf = score;
					tryHeight = i;
					ttt = t;
					bestScore = score;
				}
			}
			i++;
		}
		
		if (maskImg != null) {
			CCLog.d(TAG, "Best for symbol height " + approximateSymbolHeight + " is tryHeight=" + tryHeight + " t=" + ttt + " score=" + tf);
			String fn = String.format("%s_%d_%d", "aBestMask", mm, (int)(100*ttt));
			Point pt1 = new Point(0,0);
			Point pt2 = new Point(maskImg.width()-1, maskImg.height()-1);
			Imgproc.rectangle(maskImg, pt1, pt2, new Scalar(255.0));
			MicrReaderUtils.saveImageToStorage(maskImg, fn);
		} else {
			CCLog.d(TAG, "No suitable maskImg was found during best fit analysis.");
		}

		return new Point(tryHeight, ttt);
    }
    
    /**
     * Widths are in inches, scaled by pixPerInch; any unlisted symbol gets 0.091.
     */
    private int expectedWidth(MicrSymbol s) {
    	char c = s.symbol;
    	double width;
    	switch (c) {
    		case '1':
    		case '2':
    			width = 0.052;
    			break;
    		case '3':
    		case '5':
    		case '7':
    			width = 0.065;
    			break;
    		case '4':
    		case '6':
    		case '9':
    			width = 0.078;
    			break;
    		default:
    		case 'A':
   	 	case 'B':
   	 	case 'C':
    		case '0':
    		case '8':
    			width = 0.091;
    			break;
    	}
    	return (int) (pixPerInch * width);
     }
    
    /**
     * 'D' is DASH; every unlisted symbol gets the full 0.117 height.
     */
    private int expectedHeight(MicrSymbol s) {
    	char c = s.symbol;
    	double height;
    	switch (c) {
    	default:
    	case 'A':
    	case 'B':
    		height = 0.117;
    		break;
    		case 'C':
    			height = 0.091;
    			break;
    		case 'D':
    			height = 0.052;
    			break;
    	}
    	return (int) (pixPerInch * height);
    }

    /**
     * Only symbols below dtc have their size checked, with 30% tolerance. For example, an expected
     * width of 15 px allows up to 4 px of difference.
     */
    private boolean checkSymbol(MicrSymbol s, float dtc) {
    	boolean passed = true;
    	if (s.correlation < dtc) {
    		int expec_width = expectedWidth(s);
    		int expec_height = expectedHeight(s);
    		int dw = Math.abs(s.width-expec_width);
    		int dh = Math.abs(s.height-expec_height);
    		int a_width = (int) ((float)expec_width * .3);
    		int a_height = (int) ((float)expec_height * .3);
    		if (dw > a_width || dh > a_height)
    			passed = false;
    		if (!passed) {
    			// When both sizes are off, only the width difference is reported.
    			String msg = dw > a_width ?
    					" width difference " + dw + " > " + a_width :
    						" height difference " + dh + " > " + a_height;
    			Log.w(TAG, "checkSymbol rejected " + s.symbol + " because " + msg);
    		}
    	}
    	return passed;
    }
    
    private Vector<MicrSymbol> checkSymbols(Vector<MicrSymbol> symbols) {
    	Vector<MicrSymbol> v = new Vector<MicrSymbol>();
    	for (int i = 0; i < symbols.size(); i++) {
    		MicrSymbol s = symbols.get(i);
    		// 'E' and 'F' are never reported. The symbol is changed in place, so the caller's
    		// vector sees '?' too.
    		if (!checkSymbol(s, .9f) || s.symbol == 'E' || s.symbol == 'F') {
    			s.symbol = '?';
    		}
    		v.add(s);
    	}
    	return v;
    }
    
    private Vector<MicrSymbol>mergeSymbols(Vector<MicrSymbol> symbols) {
       Vector<MicrSymbol> stack = new Vector<MicrSymbol>();
       MicrSymbol lastSymbol = new MicrSymbol('?', new Rect(0, 0, 0, 0), 0.0);

       for (int i = 0; i < symbols.size(); i++) {
    	   	MicrSymbol symbol = symbols.get(i);

    	   	// An 'E' directly followed by 'F' becomes one 'A' spanning both, with the mean
    	   	// correlation. An 'E' not followed by 'F' is dropped.
    	   	if (lastSymbol.symbol == 'E' && symbol.symbol == 'F') {
    	   		Rect bb = MicrUtils.unionRects(lastSymbol, symbol);
    	   		double correlation = (lastSymbol.correlation + symbol.correlation) / 2;
    	   		lastSymbol = new MicrSymbol('A', bb, correlation);
    	   		stack.add(lastSymbol);
    	   		continue;
    	   	} else if (symbol.symbol == 'E') {
    	       lastSymbol = symbol;
    	       continue;
    	   	} else
    	   		stack.add(symbol);
            
    	   	lastSymbol = symbol;
       }
       
       return stack;
    }
    
    /**
     * Returns a vector containing those MICR symbols which have been found in
     * the provided image.
     * 
     * @param img the image to process. This can be a grayscale image or the
     * image must be transformed to binary first.
     * 
     * @return a vector of symbols found on the document.
     */
 
    public Vector<MicrSymbol> symbolsOfGrayOrBinaryImage(Mat img) {
        final long startTime = System.currentTimeMillis();

        micrROI = MicrReaderUtils.extractMicrIplFromCheckImage(img);
        // The MICR box is six symbol heights tall (0.75in / 0.125in), so a 120 px ROI gives 20 px.
        approximateSymbolHeight = (int) (micrROI.height * MICR_SYMBOL_HEIGHT_INCHES / MICR_ROI_HEIGHT_INCHES);
        
        preprocessImages(img, true);

        // Symbols are in micrImg coordinates; offsetting by the refined micrROI maps them back
        // onto the check image.
        Vector<MicrSymbol> symbolVec = MicrReaderUtils.translateSymbols(symbolsOfMicrImage(img));
        
    	 CCLog.i(TAG, "Processed MICR symbols in " + (System.currentTimeMillis() - startTime) + " msec.");
    	 
		return MicrReaderUtils.offsetSymbolsToROI(symbolVec, micrROI);
     }
    
    /**
     * During the search for MICR symbols, this parameter is used as a cutoff.
     */
    
    public void setMatchThreshold(double alpha) {
    	// This is only read by the cleanup step in symbolsOfMicrImage, so it must be set before
    	// processing to take effect.
    	kTemplateMatchThreshold = alpha;
    }
    
    /**
     * Converts the symbols vector into a string and returns the string. 
     * 
     * @param symbols the vector of symbols.
     * 
     * @return a string.
     */
    
    public String stringOfSymbols(Vector<MicrSymbol> symbols) {
    	 // Both null and an empty vector give "".
    	 if (symbols == null) return "";
    	 
    	 StringBuffer sb = new StringBuffer();
    	 for (int i = 0; i < symbols.size(); i++) {
    	   // The symbols are already translated by symbolsOfGrayOrBinaryImage.
    	   sb.append(symbols.get(i).symbol);
    	 }
    	 return sb.toString();
    }
    
    /**
     * Dumps the set of symbols to the android device log.
     * 
     * @param symbols the set of standard symbols.
     */
    
    public void examineSymbols(Vector<MicrSymbol> symbols)
    {
		for (int i = 0; i < symbols.size(); i++) {
			MicrSymbol symbol = symbols.get(i);
			String msg = String.format("%c %.2f at (%d,%d) [%d x %d]", symbol.symbol, symbol.correlation, symbol.x, symbol.y, symbol.width, symbol.height);
			CCLog.d(TAG, msg);
		}
    }
    
    /**
     * "Cleans up" any MICR symbols that may have been written over with
     * the user's handwriting.
     * <p>
     * Each template of the alphabet is matched against the inverted image and
     * its mask is drawn wherever the match exceeds the threshold. The mask is
     * then combined with the inverted image.
     * 
     * @param height the symbol height the alphabet is scaled to.
     * @param alpha the match threshold.
     * @param forceCreation if set, the raw mask image is returned.
     * @param rescale passed on when loading the alphabet.
     * 
     * @return the mask image, or the cleaned image when forceCreation is not set.
     */
   
    private Mat cleanupMICR(int height, double alpha, boolean forceCreation, boolean rescale) {
    	
    	loadAlphabetToScale(height, rescale);

    	// A zero-filled mask with the same size and type as micrImg.
    	Mat maskImg = new Mat(micrImg.size(), micrImg.type(), new Scalar(0,0,0));
	Rect cbb = new Rect(0, 0, micrImg.width(), micrImg.height());

    	for (int i = 0; i < alphabet.size(); i++) {
    		MicrTemplate mch = alphabet.get(i);
  
    		Mat diffImg = MicrTemplate.createDifferenceImageForMicrTemplate(invertedImg, mch, cbb, Imgproc.TM_CCOEFF_NORMED);
    		if (diffImg == null)
    			continue;

    		// THRESH_TOZERO sets every score at or below alpha to zero, so only peaks above the
    		// threshold survive into the loop below.
    		Imgproc.threshold(diffImg, diffImg, alpha, 1.0, Imgproc.THRESH_TOZERO);

    		// apply mask section by section

    		Core.MinMaxLocResult mmlr = null;
    		// Each pass takes the strongest remaining peak, ORs the template mask into maskImg at
    		// that spot, then flood-fills the peak to zero. Each fill gets a fresh mask, so the seed
    		// pixel is always cleared and the loop ends once no score reaches alpha.
    		while (true) {
    			mmlr = Core.minMaxLoc(diffImg);
    			if (!(mmlr.maxVal >= alpha))
    				break;
    			Rect roi = new Rect((int)mmlr.maxLoc.x, (int)mmlr.maxLoc.y, mch.width, mch.height);
    			Mat submask = maskImg.submat(roi);
    			Core.bitwise_or(mch.mask, submask, submask);
    			
    				// TODO: center mask on found symbol...
            		
    			Imgproc.floodFill(diffImg, new Mat(), mmlr.maxLoc, new Scalar(0,0,0), null, new Scalar(1.0*0.1), new Scalar(1.0), 0);
    	    }
    	}
    	
    	markupImg = maskImg.clone();
    	Point pt1 = new Point(0,0);
    	Point pt2 = new Point(maskImg.width()-1, maskImg.height()-1);
    	Imgproc.rectangle(markupImg, pt1, pt2, new Scalar(255.0));
	String fn = String.format("%s_%d_%d", "aMaskImg", height, (int)(100*alpha));
	MicrReaderUtils.saveImageToStorage(markupImg, fn);
    	// forceCreation returns the raw template mask, as templateFitAnalysis needs for scoring.
    	// Otherwise the mask is ANDed with invertedImg and the result is inverted.
    	if (forceCreation) return maskImg;
    	
    	// this is naive approach.  instead, should use a localized xor method
    	
   	Core.bitwise_and(maskImg, invertedImg, maskImg);
   	Core.bitwise_not(maskImg, maskImg);
   	
	return maskImg;
    }
    

	/**
	 * Finds the MICR symbols in the provided image and keeps them for
	 * {@link #getSymbols()}.
	 */
    
	public void processGrayOrBinaryImage(Mat img) {
        // getSymbols returns null until this has run once.
        foundSymbols = symbolsOfGrayOrBinaryImage(img);
    }

    public Vector<MicrSymbol> getSymbols() {
        return foundSymbols;
    }

	/**
	 * Determines the debug level.
	 * 
	 * @return the current debug level. 
	 * 
	 * @see #debugLevel
	 */
    public static int debugLevel() { return debugLevel; }
    
    /**
     * Returns the confidence of the symbols vector passed in. The confidence for the set is 
     * defined to be the avg. correlation of each symbol contained within the vector.
     * 
     *  @param symbolVec a vector of symbols returned by the reader.
     *  
     *  @return an avg. of the confidence of each symbol.
     */
    
	public double confidenceOfSymbols(Vector<MicrSymbol> symbolVec) {
		int n = symbolVec.size();
		double sum = 0;
		for (int i = 0; i < symbolVec.size(); i++) sum += symbolVec.get(i).correlation;
		// An empty vector gives 0 instead of dividing by zero.
		return (n != 0) ? sum / n : 0;
	}
	   
	public static final Comparator<Rect> COMPARE_BY_X = new Comparator<Rect>() {
	    public int compare(Rect rect1, Rect rect2) {
	      return rect1.x - rect2.x;
	    }
	};
	
	public static final Comparator<Rect> COMPARE_BY_Y = new Comparator<Rect>() {
		public int compare(Rect rect1, Rect rect2) {
			return rect1.y - rect2.y;
		}
	};
	
	public static final Comparator<Rect> COMPARE_BY_CENTER = new Comparator<Rect>() {
		public int compare(Rect rect1, Rect rect2) {
			// Compares vertical centres, using integer halving of the height.
			int c1 = rect1.y + rect1.height / 2;
			int c2 = rect2.y + rect2.height / 2;
			return c1 - c2;
		}
	};
	
	public static final Comparator<Rect> COMPARE_BY_HEIGHT = new Comparator<Rect>() {
		public int compare(Rect rect1, Rect rect2) {
			return rect1.height - rect2.height;
		}
	};
}
