package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import org.opencv.ml.KNearest;
import org.opencv.ml.Ml;

/**
 * k-nearest-neighbour classifier over NUM_CLASSES symbol classes. The constructor loads every
 * sample and trains before returning, so building one blocks for the whole load.
 */
public class BasicOCR {

    static final String TAG = "CheckCapture::BasicOCR";
    /**
     * trainData has NUM_CLASSES * train_samples rows, e.g. 14 * 6 = 84.
     */
    final int NUM_CLASSES = 14;
    final int NUM_CLASSIFER_TRAINING_IMAGES = 6;

    final int CLASSIFIER_K = 3;
    /**
     * Test samples 6 to 25 come after the six training samples, so no training sample is tested.
     * With a sprite sheet, test() needs 26 cells per row.
     */
    final int TEST_SAMPLE_START = 6;
    final int TEST_SAMPLE_END = 26;
    /**
     * Each raw-image feature row holds size * size values, e.g. 40 * 40 = 1600.
     */
    private static final int kSymbolSize = 40;
    private static final int kSpriteSheetSpriteSize = 40;

    private boolean kUseHuMoments = false;

    KNearest knn = KNearest.create();
    private Mat trainData;
    private Mat trainClasses;
    private Mat spriteSheet;
    private Size spriteSize;
    private FileLocatorI locator;

    private String file_path;
    private int train_samples;
    int size;
    int K;

    BasicOCR(FileLocatorI locator, String data_filename)
    {
        this.locator = locator;
        // data_filename is a directory, and every sample path and the sprite sheet are built under
        // it.
        this.file_path = data_filename + "/";
        this.train_samples = NUM_CLASSIFER_TRAINING_IMAGES;
        this.size = kSymbolSize;
        this.K = CLASSIFIER_K;
        long start_time_ = System.currentTimeMillis();

        init();
        CCLog.d(TAG, "Trained OCR in " + (System.currentTimeMillis() - start_time_) + " msec");
    }
    
    /**
     * Must run again whenever kUseHuMoments changes, because the width of trainData (7 or size *
     * size columns) depends on it.
     */
    void init()
    {

        int numFeatures;

        if(kUseHuMoments)
            numFeatures = 7;
        else
          numFeatures = size*size;

        int numTrain = NUM_CLASSES * this.train_samples;

        this.trainData = new Mat(numTrain,numFeatures,CvType.CV_32FC1);
        this.trainClasses=new Mat(numTrain, 1, CvType.CV_32FC1);

        // A failed load leaves spriteSheet as it was, and getData() then reads the per-class
        // files.
        loadSpriteSheet(file_path + "symbols.png", kSpriteSheetSpriteSize);

        long start_time_ = System.currentTimeMillis();

        getData();

        CCLog.i(TAG, "Got data in " + (System.currentTimeMillis() - start_time_) + " msec");

        start_time_ = System.currentTimeMillis();
        train();
        CCLog.i(TAG, "Trained data in " + (System.currentTimeMillis() - start_time_) + " msec");
    }

    /**
     * Class numbers are written in hex, and sample numbers are one-based and padded to two digits.
     * Class 11, imgNumber 0 gives "B/B01.png"; imgNumber 9 gives "B/B10.png".
     */
    Mat loadSymbolFile(int classNumber, int imgNumber) {
        String symbolImgFileName;
        if(imgNumber < 9) { // single digit sample numbers are zero padded
            symbolImgFileName = String.format("%s%X/%X0%d.png", file_path, classNumber, classNumber, imgNumber + 1);
        } else {
            symbolImgFileName = String.format("%s%X/%X%d.png", file_path, classNumber, classNumber, imgNumber + 1);
        }
        Mat micrsymbolImg = MicrUtils.loadIplImageFromStringFileName(locator, symbolImgFileName, 1024);
        // Only three-channel images are converted; any other channel count is returned unchanged.
        if(micrsymbolImg.channels() == 3) {
            Mat gray = new Mat();
            Imgproc.cvtColor(micrsymbolImg, gray, Imgproc.COLOR_BGRA2GRAY, 3);
            micrsymbolImg = gray;
        }

        return micrsymbolImg;
    }

    /**
     * Generate ideal templates for classifying the given symbols into classes
     * @param img_dim width and height of the generated templates
     * @return one template per class
     */
    Vector<Mat> loadSymbols(int img_dim){
        // The template at index i belongs to class i.
        Vector<Mat> symbolTemplates = new Vector<Mat>(NUM_CLASSES);
        for(int classNum = 0; classNum < NUM_CLASSES; classNum++){
            Mat knnData = loadSymbolFile(classNum, 0);
            // Same treatment as getData(), applied to the first sample of the class
            Mat filtered = new Mat();
            MicrUtils.filterForClassification(knnData, filtered, false, "_loaded_symbols");
            Mat prs = MicrUtils.preprocessing(filtered, img_dim, img_dim, true);

            symbolTemplates.add(prs);
        }

        return symbolTemplates;
    }

    /**
     * Populate the basicOCR training data (trainData and trainClasses) from the sprite sheet or,
     * if it is missing, from the sample image files stored in one subfolder per class.
     */
    void getData() {
        Mat img = new Mat();
        for(int classNumber = 0; classNumber < NUM_CLASSES; classNumber++) {
            for(int imgNumber = 0; imgNumber < this.train_samples; imgNumber++) {
                // The sprite sheet takes precedence over the per-class files whenever it loaded.
                if(spriteSheet != null) {
                    img = getSpriteMat(classNumber, imgNumber);
                } else {
                    Mat micrsymbolImg = loadSymbolFile(classNumber, imgNumber);
                    if(micrsymbolImg.channels() == 3) {
                        Imgproc.cvtColor(micrsymbolImg, img, Imgproc.COLOR_RGB2GRAY);
                    } else {
                        img = micrsymbolImg;
                    }
                }

                // Every sample is brought to size x size, so all raw-image rows have the same
                // width.
                Mat prs = MicrUtils.preprocessing(img, this.size, this.size, true);
                // Assign the class number to the row in trainClasses that corresponds to this sample
                trainClasses.row((classNumber * this.train_samples) + imgNumber).setTo(new Scalar((double) classNumber));

                if (kUseHuMoments) {
                    Mat features = findHuMoments(prs);
                    features.copyTo(trainData.row((classNumber * this.train_samples) + imgNumber));
                } else {
                    // Convert the image to float for the feature vector
                    Mat floats = new Mat();
                    // Scales 8-bit values to about 0..1 (255 becomes about 1.0). classify() uses
                    // the same factor, and the two must stay equal.
                    prs.convertTo(floats, CvType.CV_32FC1, 0.0039215);

                    // Copy the image as a single row vector into its row of trainData
                    floats.reshape(0, 1).copyTo(trainData.row(classNumber * this.train_samples + imgNumber));
                }
            }
        }
    }

    private Mat getSpriteMat(int classNumber, int imgNumber) {		// Get the symbol's Mat from the sprite sheet
        Mat img;
        // Classes are sprite rows and samples are columns. With 40 px cells, class 2, sample 3
        // spans rows 80-120 and columns 120-160, end excluded. The result is a view into the
        // sheet.
        int startY = (int) (classNumber * spriteSize.height);
        int endY = (int) (startY + spriteSize.height);
        int startX = (int) (imgNumber * spriteSize.width);
        int endX = (int) (startX + spriteSize.width);
        img = spriteSheet.submat(startY, endY, startX, endX);				// get rectangle of selected symbol
        return img;
    }

    void train()
    {
        // A new model replaces the old one, so after init() only the current trainData counts.
        knn = KNearest.create();
        knn.train(trainData,  Ml.ROW_SAMPLE, trainClasses);
    }

    /**
     * Classifies test samples 6 to 25 of every class. The results show up only in classify()'s
     * debug log.
     */
    public void test()
    {
        int row = 0;

        Mat img = new Mat();
        for(int i =0; i<NUM_CLASSES; i++)
        {
            for(int j=TEST_SAMPLE_START;j<TEST_SAMPLE_END; j++)
            {
                if(spriteSheet != null) {
                    img = getSpriteMat(i, j);
                } else {
                    Mat micrsymbolImg = loadSymbolFile(i, j);

                    if (micrsymbolImg == null) {
                        String s = String.format("%s%d/%d%d.png", file_path, i, i, j);
                    } else {
                        MicrUtils.filterForClassification(micrsymbolImg, img, false, "_ocr_test");
                    }
                }
                Classification result = classify(img, true);
                int res_int_ = result.response;
                row++;
            }
        }

    }

    /**
     * Returns one row of 7 floats, matching the 7 columns init() allocates for Hu moments.
     */
    Mat findHuMoments(Mat prs_char) {
        Moments moms = Imgproc.moments(prs_char);
        Mat hu = new Mat();
        Imgproc.HuMoments(moms,hu );

        Mat hu_f = new Mat();
        hu.convertTo(hu_f, CvType.CV_32FC1, 1.0);

        // reshape(int cn, int rows) is a Mat member function
        hu_f = hu_f.reshape(0,1);
        return hu_f;
    }

    /**
     * Given an image of a single symbol, Determine which of the trained class is the most likely candidate
     */
    Classification classify(Mat prs_char, boolean debug)
    {
        // Uses the member buffers below, so calls on one instance must not overlap.
        float res = 0;       // current response from knn.find_nearest
        int best = 0;        // running count of nearest responses matching the most frequent response

        // If this returns null, the result is response 0 with confidence 0.
        prs_char = MicrUtils.preprocessing(prs_char, this.size, this.size, true);
        if(prs_char != null) {
            Mat img;
            if (this.kUseHuMoments) {
                img = findHuMoments(prs_char);
            }
            else {
                prs_char.convertTo(imageDataAsFloats, CvType.CV_32FC1, 0.0039215);
                img = imageDataAsFloats.reshape(0, 1);
            }
            // nearest receives the K neighbours' classes, which are counted against res below.
            res = knn.findNearest(img, this.K, ignoredNearestResults, nearest, distances);

            // Count instances of the nearest response
            for (int i = 0; i < this.K; i++)
                if (nearest.get(0, i)[0] == res) // get the double value out of this location in the nearest Mat
                    best++;
        } else {
            CCLog.d(TAG, "Empty prs image");
        }

        // Fraction of the K nearest neighbours that agree with the response
        float qct =  (float)best/(float)K;
        // e.g. 2 of 3 neighbours agreeing gives qct 0.667, logged as 66.67%.
        float qpercent = 100*qct;
        if(debug) {
            CCLog.d(TAG, String.format("|\t%.0f\t| \t%.2f%%  \t| \t%d of %d \t| \n", res, qpercent , best, K));
        }
        Classification qres = new Classification(res, qct);

        return qres;
    }

    /********************************************************************************/

    Mat nearest = new Mat(1, K, CvType.CV_32FC1);
    Mat distances = new Mat();

    // Reused buffer for the float conversion of the image being classified
    Mat imageDataAsFloats = new Mat();

    /**
     * Receives the per-row results; only the return value of findNearest() is used.
     */
    Mat ignoredNearestResults = new Mat();

    /********************************************************************************/
    /**
     * Result of a classification: the response class and its confidence
     */
    public class Classification{
        int response;
        float confidence;

        Classification(float response_, float confidence_){
            // Responses are whole class numbers stored as floats, so the cast loses nothing.
            this.response = (int) response_;
            this.confidence = confidence_;
        }
    }

    /**
     * Switches the classifier from Hu moment features to raw image data and retrains it.
     **/
    public void retrainForImageData()
    {
        // Only retrain when currently using Hu moments
        if (kUseHuMoments)
        {
            kUseHuMoments = false;
            // Reloads the sprite sheet and reallocates trainData at size * size columns before
            // retraining.
            init();
        }
    }

    /**
     * Cells are square, kImageSize on a side. For training, the sheet needs NUM_CLASSES rows and
     * train_samples columns of cells, e.g. 560 x 240 px at 40 px.
     */
    void loadSpriteSheet(String file_path_, int kImageSize)
    {
        long init_time = System.currentTimeMillis();
        Mat sym_sprite = MicrUtils.loadIplImageFromStringFileName(locator, file_path_, 579584);
        CCLog.d(TAG, "Loaded sprite sheet: " + file_path_ + " in " + (System.currentTimeMillis() - init_time) + " msec");
        if(sym_sprite == null || sym_sprite.empty())
            CCLog.e(TAG, "Failed to load sprite sheet. MICR analysis disabled.");
        else {
            spriteSheet = sym_sprite;
            // Writes a copy of the sheet to storage on every successful load.
            MicrReaderUtils.saveImageToStorage(spriteSheet, "aaSprites_filtered");
            spriteSize = new Size(kImageSize,kImageSize);	// TODO calc this from image size and symbol count
        }
    }
}
