/*
 * Tests two MICR reader pieces. BasicOCR must train from per-class image files handed out by a
 * custom locator and then classify each class's sample correctly. MicrReaderUtils.filterBoxes must
 * keep the in-line symbol boxes of allowed size and drop the oversized ones.
 */
package com.lordevel.checkcapture.core.micr;

import static org.junit.Assert.assertEquals;

import com.lordevel.checkcapture.core.AndroidFileLocator;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicrReaderTest {

    static {
        org.opencv.android.OpenCVLoader.initDebug();
    }

    /**
     * The sprite sheet is a grid of 40 x 40 px cells, one row per class and one column per sample;
     * class 2, sample 3 is rows 80..120, columns 120..160.
     */
    private static Mat cell(Mat sheet, int classNumber, int sample) {
        return sheet.submat(classNumber * 40, classNumber * 40 + 40, sample * 40, sample * 40 + 40);
    }

    @Test
    public void ocrTrainsFromTheClassFilesWhenTheSpriteSheetIsMissing() {
        final Mat sheet = MicrUtils.loadIplImageFromStringFileName(
                new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets()), "SYMBOLS/symbols.png", 579584);
        // no sheet; the sheet's cells served as the class files, e.g. SYMBOLS/B/B01.png
        BasicOCR ocr = new BasicOCR(name -> {
            // Names with fewer than two slashes get null, so only class-file paths yield an image.
            // For SYMBOLS/B/B01.png the folder B is read as hex class 11, and "01" after the
            // prefix B becomes sample 0.
            String[] parts = name.split("/");
            if (parts.length < 3) {
                return null;
            }
            int sample = Integer.parseInt(parts[2].substring(parts[1].length(), parts[2].length() - 4)) - 1;
            MatOfByte png = new MatOfByte();
            Imgcodecs.imencode(".png", cell(sheet, Integer.parseInt(parts[1], 16), sample), png);
            return new ByteArrayInputStream(png.toArray());
        }, "SYMBOLS");
        // The first sample of each of the 14 classes must come back as its own class number.
        for (int c = 0; c < 14; c++) {
            assertEquals(c, ocr.classify(cell(sheet, c, 0), false).response);
        }
    }

    @Test
    public void boxesAreKeptInLineWithTheirSizedNeighbours() {
        // four boxes of a bad size lower down come first; the four symbols are in line
        Vector<Rect> edges = new Vector<>();
        for (int i = 0; i < 4; i++) {
            edges.add(new Rect(i * 110, 200, 100, 200));
        }
        for (int i = 0; i < 4; i++) {
            edges.add(new Rect(i * 30, 90, 20, 20));
        }
        // Only the four 20 x 20 boxes lie between the 10 x 10 and 40 x 60 limits; the four 100 x
        // 200 boxes must go, and the result must be exactly the small boxes in their order.
        assertEquals(edges.subList(4, 8), MicrReaderUtils.filterBoxes(edges, new Size(10, 10), new Size(40, 60), 2));
    }
}
