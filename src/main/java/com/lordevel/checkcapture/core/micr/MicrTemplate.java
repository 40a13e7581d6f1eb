/*
 * Builds MICR symbol templates from image files and matches them against search images. Each
 * constructor call loads a file, converts it to gray, resizes it to a square, filters it for
 * template matching and binarizes it with Otsu, keeping the result as both image and mask.
 * newAlphabet creates fourteen templates in a fixed order, A to D then 0 to 9.
 * createDifferenceImageForMicrTemplate slides one template's image over a search image with
 * matchTemplate. showAlphabet lays the templates side by side into one gray image and saves it. A
 * static flag limits the saving of intermediate images to the first template built.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MicrTemplate {
    static final String TAG = "CheckCapture::MicrTemplate:";

    /**
     * Static, so it is shared by every instance; once set, no later template saves its
     * intermediate images.
     */
    static boolean savedOnce = false;
    
    final boolean kShouldCrop = false;	// TODO implement me

    Mat img;
    Mat mask;
    char symbol;
    int width;
    int height;

    MicrTemplate(FileLocatorI locator, String directory, String model, char c, int matType, int img_dim, boolean flat_micr) {
        String imgFileName = directory + "/" + model;
        // The loaded image is already resized to img_dim by img_dim at this point, before any
        // filtering.
        Mat tmpMicrTemplate = micrTemplateWithContentsOfFile(locator, imgFileName, matType, img_dim);

        if(!savedOnce) {
            MicrReaderUtils.saveImageToStorage(tmpMicrTemplate, "TEMPLATE_RAW_" + c);
        }

        Mat filtered = new Mat();
        MicrUtils.filterForTemplateMatching(tmpMicrTemplate, filtered, true);
        if(!savedOnce) {
            MicrReaderUtils.saveImageToStorage(filtered, "TEMPLATE_SCALED_" + c);
        }

        // With THRESH_OTSU the given threshold of 0 is ignored and Otsu's method chooses it, so
        // every output pixel is 0 or 255; the output overwrites the resized raw image.
        Imgproc.threshold(filtered, tmpMicrTemplate, 0, 255, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU);
        if(!savedOnce) {
            MicrReaderUtils.saveImageToStorage(tmpMicrTemplate, "TEMPLATE_CROPPED_" + c);
        }

        if(!savedOnce) {
            MicrReaderUtils.saveImageToStorage(tmpMicrTemplate, "TEMPLATE_" + c);
            MicrReaderUtils.saveImageToStorage(tmpMicrTemplate, "TEMPLATE_MASK_" + c);
        }

        this.img = tmpMicrTemplate;
        // img and mask refer to the same Mat object, so writing into one changes the other.
        mask = tmpMicrTemplate;

        symbol = c;
        // The size is read from the thresholded image, so it follows whatever size the filter step
        // produced.
        width = tmpMicrTemplate.width();
        height = tmpMicrTemplate.height();

        savedOnce = true;
    }

    /**
     * Remove distant vertical background pixels to match micr proper to rendered image
     * @param img template image to crop horizontally
     */
    private Mat crop(Mat img) {
        // Only the horizontal extent of the bounding box is kept; y and height are reset to cover
        // the full image height. The returned submat shares pixel data with img.
        Rect boundingBox = MicrUtils.findBB(img);
        boundingBox.y = 0;
        boundingBox.height = img.height();
        return img.submat(boundingBox);
    }

    static Mat micrTemplateWithContentsOfFile(FileLocatorI locator, String filename, int matType, int img_dim) {
        Mat shared = MicrUtils.loadIplImageFromStringFileName(locator, filename, 2048);
        if (shared == null) {
            CCLog.e("Failed to load Template file: %s\n", filename);
        }

        // Three-channel images are converted to a single gray channel, while images with other
        // channel counts pass through unchanged.
        if(shared.channels() == 3) {
            Mat gray = new Mat(shared.size(), matType);
            Imgproc.cvtColor(shared, gray, Imgproc.COLOR_BGRA2GRAY, 3);
            shared = gray;
        }

        int s = img_dim;
        Mat prs = new Mat(new Size(s,s), matType);

        // The image is stretched to an s by s square regardless of its aspect ratio; for example,
        // a 30 by 50 file with img_dim 40 becomes 40 by 40.
        Imgproc.resize(shared, prs, new Size(s,s));

        return prs;
    }


    /**
     * Takes a search image and template returns a "difference image" (of correlation values)
     *
     * @param img  image to search for a match
     * @param temp template of difference
     * @param box  search window to overlay on the image?
     * @return a floating point difference image or null on error
     */
    static Mat createDifferenceImageForMicrTemplate(Mat img, MicrTemplate temp, Rect box, int matchingMethod) {
        Mat reference = temp.img;
        // matchTemplate yields one score per placement, so the output is (W - w + 1) by (H - h +
        // 1); for example, a 100 by 40 image with a 40 by 40 template gives 61 by 1.
        int w = img.width() - reference.width() + 1;
        int h = img.height() - reference.height() + 1;
        Mat diffIm = null;

        // When the template is larger than the image in either dimension, no match is run and null
        // is returned.
        if(w > 0 && h > 0) {
            diffIm = new Mat(new Size(w, h), CvType.CV_32FC1);
            Imgproc.matchTemplate(img, reference, diffIm, matchingMethod);
        }

        return diffIm;
    }

    /********************************************************************************/
    static Vector<MicrTemplate> newAlphabet(FileLocatorI locator, String directory, int matType, int img_dim, boolean flat_micr) {
        Vector<MicrTemplate> templates = new Vector<>();

        // Every file name takes the form micr-binary-<name>.png inside directory.
        String modelName = "binary";

        //template files are loaded in this order if fonts are loaded from separate files
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-a.png", 'A', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-b.png", 'B', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-c.png", 'C', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-d.png", 'D', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-zero.png", '0', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-one.png", '1', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-two.png", '2', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-three.png", '3', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-four.png", '4', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-five.png", '5', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-six.png", '6', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-seven.png", '7', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-eight.png", '8', matType, img_dim, flat_micr));
        templates.add(new MicrTemplate(locator, directory, "micr-" + modelName + "-nine.png", '9', matType, img_dim, flat_micr));

        return templates;
    }

    /**
     * Craft an alphabet image with placeholders between each char
     */
    public static void showAlphabet(Vector<MicrTemplate> templates, int block_width){
        // Each slot is block_width plus 5 pixels wide; for example, 14 templates with block_width
        // 40 give a 630 by 40 image on a background of gray 100.
        int placeholder_buffer = 5;
        Size alph_size = new Size(templates.size() * (block_width + placeholder_buffer), block_width);
        // Reading get(0) requires the list to be non-empty.
        Mat alphabetImage = new Mat(alph_size,
                templates.get(0).img.type(),
                new Scalar(100,100,100));
        // Copy the elements from each template into the buffer
        for(int i = 0; i < templates.size(); i++){
            Mat img = templates.get(i).img;
            // The region uses each template's own size, so every template must fit within
            // block_width in both dimensions or the submat falls outside the image.
            Rect roi = new Rect(i * (block_width + placeholder_buffer), 0, img.cols(), img.rows());
            img.copyTo(alphabetImage.submat(roi));
        }

        MicrReaderUtils.saveImageToStorage(alphabetImage, "aaAlphabetTemplates");
    }
}
