/*
 * Decides per frame how well the detected document corners line up with the on-screen reticule,
 * and turns that into a lock status. analyze sets a distance tolerance from the document kind,
 * tests each of the four edges for closeness and parallel slope, and counts corners that are good
 * and separated from the next. It writes the per-edge flags, the counts and the status into
 * Conditions. The static helpers read the static distance D, so their results follow whatever
 * width and document kind the last analyze call used.
 */
package com.lordevel.checkcapture.core;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class LockAnalyzer implements AnalyzerI {

    // Analysis
    static private double D;   // Distance to lock
    private static final double DPageMargin = 0.05;   // 5% margin
    private static final double DCardMargin = 0.08;   // 8% margin
    private static final double DCheckMargin= 0.04;   // 4% margin
    private static final int kTiltEdgesThreshold = 1;



    public LockAnalyzer() {
    }


    public enum LockStatus {
        LOCK_LOCKED,        // Do I have a document and it is locked
        LOCK_NOT_FOUND,                 // No document outline found
        LOCK_TOO_CLOSE,                 // Move camera away from document
        LOCK_TOO_FAR,                   // Move camera towards document
        LOCK_TILTED_FORWARD,            // Tilt top of camera away from document
        LOCK_TILTED_BACK,               // Tilt bottom of camera away from document
        LOCK_PARTIAL,                   // Some but not all corners found
        LOCK_UNKNOWN                    // I don't know;
    }

    @Override
    public boolean analyze(Mat mat, Mat matOut, Conditions conditions, CaptureEventsI events) {

        // Lock analysis determines if outline has been established,
        // but where is the right and left edge

        Corner[] corners = conditions.getCorners();

        CheckCaptureManager.DocumentKind docKind = conditions.getDocumentKind();
        // Example: a 320-pixel-wide reduced frame allows 12.8 px for a check, 25.6 px for a card
        // and 16 px for anything else.
        D = ((double)mat.width()) *(
              (docKind == CheckCaptureManager.DocumentKind.DOC_CHECK) ? DCheckMargin
            : (docKind == CheckCaptureManager.DocumentKind.DOC_CARD) ? DCardMargin : DPageMargin);

        List<Point> reticulePts = CaptureViewHelper.getReticulePoints(conditions.getRequireTilt(), mat.size());
        // The tolerance for slope checks is 10% of the horizontal distance between reticule points
        // 1 and 2.
        double rd2 = Math.abs(reticulePts.get(2).x - reticulePts.get(1).x);
        double tolerance = rd2 * .1;
        int slopeConflict0 = 0;
        int slopeConflict1 = 0;
        boolean slopesMatch = true;
        int numFoundEdges = 0;
        // determine if any two consecutive edges match the guide lines
        for (int i = 0; i<4; i++) {
            int p1 = i;
            int p2 = i+1;
            // Edge i joins corner i to the next corner, wrapping from 3 back to 0.
            if (i==3) p2 = 0;
            boolean edgeIsGood = isLineClose(p1, p2, corners, reticulePts, tolerance);

            boolean slopeIsGood = true;
            // Only edges 0 and 2 get the parallel test; their signed conflicts are kept for the
            // tilt decision.
            if (i==0) {
                // are the lines parallel
                slopeConflict0 = slopeCompare(reticulePts.get(0), reticulePts.get(1), corners[0], corners[1], tolerance);
                slopeIsGood = (slopeConflict0==0);
            } else if (i==2) {
                slopeConflict1 = slopeCompare(reticulePts.get(2), reticulePts.get(3), corners[2], corners[3], tolerance);
                slopeIsGood = (slopeConflict1==0);
            }
            if (!edgeIsGood || !slopeIsGood) {
                edgeIsGood = false;
            }
            conditions.setEdgeIsClose(i, edgeIsGood);
            slopesMatch = slopesMatch && slopeIsGood;
            numFoundEdges += edgeIsGood ? 1 : 0;
        }

        int numGoodPoints = 0;
        for (int i = 0; i<4; i++) {
            int p0 = i;
            int p1 = i+1;
            if (i==3) p1 = 0;
            Corner c0 = corners[p0];
            Corner c1 = corners[p1];
            // A corner counts only when it is good and separated from the next corner around the
            // outline.
            if (c0.isGood() && c0.separated(c1)) {
                numGoodPoints++;
            }
        }
        conditions.setNumGoodPoints(numGoodPoints);
        conditions.setNumEdgesFound(numFoundEdges);
        // The event receives the edge count before the status is derived from it.
        events.Lock(numFoundEdges);
        LockStatus lockStatus = determineLockStatus(numFoundEdges, slopeConflict0, slopeConflict1, numGoodPoints);
        conditions.setLockStatus(lockStatus);


        return false;
    }

    /**
     * Checks are ordered, so the first match wins. For example, 1 found edge with both conflicts
     * at -1 gives LOCK_TILTED_FORWARD; 3 edges with no conflicts and 3 good points give
     * LOCK_PARTIAL; 4 good points, 0 edges and no shared conflict give LOCK_TOO_FAR. This method
     * never returns LOCK_NOT_FOUND or LOCK_TOO_CLOSE.
     */
    private LockStatus determineLockStatus(int numFoundEdges, int slopeConflict0, int slopeConflict1, int numGoodPoints) {
        LockStatus lockStatus;
        lockStatus = LockStatus.LOCK_UNKNOWN;

        // A double-up conflict means both edges conflict in the same direction. It yields
        // LOCK_PARTIAL even with fewer than two edges, whenever the tilt checks do not apply.
        boolean doubleUpConflict = (slopeConflict1 == slopeConflict0) && (slopeConflict1 != 0);
        boolean bothTilt1 = (slopeConflict0 == 1 && slopeConflict1 == 1);
        boolean bothTiltN1 = (slopeConflict0 == -1 && slopeConflict1 == -1);

        if (numFoundEdges == 4 && numGoodPoints == 4) {
            lockStatus = LockStatus.LOCK_LOCKED;
        } else if (numFoundEdges >= kTiltEdgesThreshold && bothTiltN1) {
            // if camera is tilted forward then going down the right edge the corner keeps moving
            // to the left hence the tilt forward slope should be -1
            lockStatus = LockStatus.LOCK_TILTED_FORWARD;
        } else if (numFoundEdges >= kTiltEdgesThreshold && bothTilt1) {
            lockStatus = LockStatus.LOCK_TILTED_BACK;
        } else if (numFoundEdges >=2 || doubleUpConflict) {
            lockStatus = LockStatus.LOCK_PARTIAL;
        } else if (numGoodPoints == 4 && numFoundEdges <=1) {
            lockStatus = LockStatus.LOCK_TOO_FAR;
        }
        return lockStatus;
    }

    /**
     * Endpoints 0 and 1 are checked against reticule segment 0-1 using corners 0 and 1, and
     * endpoints 2 and 3 against segment 2-3 using corners 2 and 3. The slope test only applies to
     * edges starting at 0 or 2; edges 1 and 3 skip it.
     */
    static boolean isLineClose(int p1, int p2, Corner[] corners, List<Point> reticulePts, double tolerance) {
        boolean res;
        boolean e1IsClose = (p1==0 || p1==1) ?
                isClose(reticulePts.get(0), reticulePts.get(1), corners[0], corners[1], p1) :
                isClose(reticulePts.get(2), reticulePts.get(3), corners[2], corners[3], p1);
        boolean e2IsClose = (p2==0 || p2==1) ?
                isClose(reticulePts.get(0), reticulePts.get(1), corners[0], corners[1], p2) :
                isClose(reticulePts.get(2), reticulePts.get(3), corners[2], corners[3], p2);
        int slopeConflict = slopeCompare(reticulePts.get(p1), reticulePts.get(p2), corners[p1], corners[p2], tolerance);
        boolean shapeIsOK = (p1==1||p1==3) || (slopeConflict==0);
        res = shapeIsOK && e1IsClose && e2IsClose;
        return res;
    }

    @Override
    public void start() {
    }

    @Override
    public void release() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    /**
     * For a near-vertical reticule segment, with an x span under 2, the distance is the larger
     * horizontal gap of the two corners. Otherwise the line through p1 and p2 is solved for x at
     * c1's height. A horizontal segment has zero slope, which gives an infinite or NaN distance
     * and returns false. The side test needs c1 right of p1 for p 0 or 1, and p2 right of c2
     * otherwise.
     */
    static private boolean isClose(Point p1, Point p2, Corner c1, Corner c2, int p) {
        double d = 0;
        if (Math.abs(p1.x-p2.x)<2) {
            d = Math.max(Math.abs(p1.x-c1.x), Math.abs(p2.x-c2.x));
        } else {
            double slope = slopeOfLine(p1, p2);
            double b = p1.y - p1.x*slope;
            double y = c1.y;
            double x = (y-b)/slope;
            d = Math.abs(x-c1.x);
        }
        boolean left = ((p==0||p==1) ? (c1.x > p1.x) : (p2.x > c2.x));
        return (left && c1.isGood() && d <= D);
    }

    static private boolean isClose(Point p1, Corner c) {
        double dist = Math.sqrt((c.x-p1.x)*(c.x-p1.x)+(c.y-p1.y)*(c.y-p1.y));
        return (c.isGood() && (dist < D));
    }

    static private double slopeOfLine(Point p1, Point p2) {
        return ((double)(p1.y-p2.y)) / (p1.x-p2.x);
    }

    /**
     * Compares horizontal spans and returns 0 when the corners' x difference is within tolerance
     * of the reticule's, 1 when it is smaller and -1 when it is larger. Example: a reticule span
     * of 100, a corner span of 80 and a tolerance of 10 give 1.
     */
    static private int slopeCompare(Point p1_s, Point p2_s, Corner c1, Corner c2, double tolerance) {
        double ds = p1_s.x - p2_s.x;
        double dc = c1.x - c2.x;
        int res = 0;
            res = ((Math.abs(dc-ds) < tolerance)) ? 0 : ((dc < ds) ? 1: -1);
        return res;
    }
}
