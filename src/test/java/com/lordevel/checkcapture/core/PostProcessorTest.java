/*
 * Runs PostProcessor over a whole synthetic check, as if the frame's four corners were the
 * document corners found, and checks the MICR string, routing checksum and confidence it reads. A
 * second check with one routing digit changed must fail the checksum.
 */
package com.lordevel.checkcapture.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevel.checkcapture.CheckImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostProcessorTest {

    /** Post-processes a whole-frame check as CheckCaptureManager does and reads its MICR line. */
    private PostProcessor read(String micr) {
        Mat check = CheckImages.check(micr);
        PostProcessor postProcessor = new PostProcessor(new AndroidFileLocator(RuntimeEnvironment.getApplication().getAssets()));
        postProcessor.setWantsMicrAnalysis(true);
        Mat frame = new Mat();
        Imgproc.cvtColor(check, frame, Imgproc.COLOR_RGB2RGBA);
        // Corners sit on the last pixel row and column (cols - 1, rows - 1), given bottom-left,
        // top-left, top-right, bottom-right, so the document is the whole frame.
        int w = frame.cols() - 1, h = frame.rows() - 1;
        Corner[] corners = {new Corner(new Point(0, h)), new Corner(new Point(0, 0)), new Corner(new Point(w, 0)), new Corner(new Point(w, h))};
        // Output is 1200 x 600 in black and white; MICR is read only because
        // setWantsMicrAnalysis(true) was called before this.
        postProcessor.processedImage(frame, corners, new Size(1200, 600), CheckCaptureManager.OutputColor.COLOR_BW, false, new Conditions());
        return postProcessor;
    }

    @Test(timeout = 60000)
    public void readsTheMicrLineAndItsRoutingChecksum() {
        PostProcessor postProcessor = read(CheckImages.MICR);
        assertEquals("T011000015T123456789U0012A", postProcessor.getMicrString());
        assertTrue(postProcessor.isMicrCheckSumGood());
        assertTrue(postProcessor.getMicrConfidence() > 0.5);

        // 011000016 weighted 3,7,1 sums to 21, not a multiple of 10, so the checksum fails even if
        // every digit is read right.
        assertFalse(read("T011000016T 123456789U 0012A").isMicrCheckSumGood());
    }
}
