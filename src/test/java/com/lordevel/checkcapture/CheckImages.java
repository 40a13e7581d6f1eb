package com.lordevel.checkcapture;

import example.CaptureHost;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Test images: a 6 x 2.75 in check at 1600 px wide whose MICR line is composed from the shipped
 * MICR templates, and camera frames showing it.
 */
public class CheckImages {
    /** A MICR line with a valid routing number. */
    public static final String MICR = "T011000015T 123456789U 0012A";
    static final String TEMPLATES = "src/main/assets/TEMPLATES/micr-binary-";
    static final String DIGITS = "zero one two three four five six seven eight nine";

    static {
        org.opencv.android.OpenCVLoader.initDebug();
    }

    /** The glyph of c from the templates, cropped to its ink and scaled to the given height. */
    static Mat glyph(char c, int height) {
        String name = c >= '0' && c <= '9' ? DIGITS.split(" ")[c - '0']
                : c == 'T' ? "a" : c == 'A' ? "b" : c == 'U' ? "c" : "d";
        Mat t = Imgcodecs.imread(TEMPLATES + name + ".png", Imgcodecs.IMREAD_GRAYSCALE);
        Mat ink = new Mat();
        Imgproc.threshold(t, ink, 128, 255, Imgproc.THRESH_BINARY_INV);
        MatOfPoint points = new MatOfPoint();
        Core.findNonZero(ink, points);
        Rect bb = Imgproc.boundingRect(points);
        bb.y = 0;
        bb.height = t.rows();
        Mat g = new Mat();
        Imgproc.resize(t.submat(bb), g, new Size(Math.max(1, bb.width * height / t.rows()), height), 0, 0, Imgproc.INTER_AREA);
        return g;
    }

    /** An RGB check: light paper, a blue logo, a little print and the MICR line at the bottom. */
    public static Mat check(String micr) {
        int ppi = 267, width = 1600, height = (int) (2.75 * ppi);
        Mat check = new Mat(height, width, CvType.CV_8UC3, new Scalar(232, 232, 225));
        Imgproc.rectangle(check, new org.opencv.core.Point(80, 60), new org.opencv.core.Point(260, 160), new Scalar(40, 90, 200), -1);
        Imgproc.putText(check, "PAY TO THE ORDER OF", new org.opencv.core.Point(80, 300), Imgproc.FONT_HERSHEY_SIMPLEX, 1.2, new Scalar(40, 40, 40), 3);
        Imgproc.line(check, new org.opencv.core.Point(500, 310), new org.opencv.core.Point(1400, 310), new Scalar(40, 40, 40), 3);
        Imgproc.putText(check, "1001", new org.opencv.core.Point(1350, 100), Imgproc.FONT_HERSHEY_SIMPLEX, 1.4, new Scalar(40, 40, 40), 3);
        int h = (int) (0.117 * ppi), pitch = (int) (0.125 * ppi), x = ppi / 2, top = height - (int) (0.3 * ppi);
        for (char c : micr.toCharArray()) {
            if (c != ' ') {
                Mat g = glyph(c, h);
                Mat rgb = new Mat();
                Imgproc.cvtColor(g, rgb, Imgproc.COLOR_GRAY2RGB);
                Mat dst = check.submat(new Rect(x + (pitch - g.cols()) / 2, top, g.cols(), g.rows()));
                Core.min(dst, rgb, dst);
            }
            x += pitch;
        }
        return check;
    }

    /** The back of a check: plain paper with an endorsement near its left end. */
    public static Mat back() {
        Mat back = new Mat((int) (2.75 * 267), 1600, CvType.CV_8UC3, new Scalar(245, 245, 240));
        Imgproc.putText(back, "FOR DEPOSIT ONLY", new org.opencv.core.Point(120, 200), Imgproc.FONT_HERSHEY_SIMPLEX, 1.2, new Scalar(30, 30, 90), 3);
        Imgproc.line(back, new org.opencv.core.Point(120, 260), new org.opencv.core.Point(560, 260), new Scalar(60, 60, 60), 2);
        return back;
    }

    /** A photo of the check (RGB) lying on a dark desk, as the camera sees it. */
    public static Mat photoOf(Mat check) {
        Mat photo = new Mat(CaptureHost.PREVIEW_HEIGHT, CaptureHost.PREVIEW_WIDTH, check.type(), new Scalar(45, 50, 60));
        int w = (int) (CaptureHost.PREVIEW_WIDTH * 0.8), h = w * check.rows() / check.cols();
        Mat scaled = new Mat();
        Imgproc.resize(check, scaled, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
        scaled.copyTo(photo.submat((CaptureHost.PREVIEW_HEIGHT - h) / 2, (CaptureHost.PREVIEW_HEIGHT - h) / 2 + h, (CaptureHost.PREVIEW_WIDTH - w) / 2, (CaptureHost.PREVIEW_WIDTH - w) / 2 + w));
        return photo;
    }

    /** Camera preview bytes of a photo of the check. */
    public static byte[] frame(Mat check) {
        return CaptureHost.previewFrame(photoOf(check));
    }
}
