/*
 * Holds the mutable capture state shared by the manager and the analyzers. This covers the current
 * progress level, edge and corner results, focus and stability flags, torch and debug settings,
 * and an optional downscaled gray frame. Levels rise and fall through setLevel or
 * conditionChanged, and isAtLeastLevel gates each later stage. The focus thresholds depend on both
 * the side and the document kind, and are recomputed whenever either one changes.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Conditions {
	private static final int kNumEdges = 4;
	private int colorSourceIndex = 3;
	private static final String TAG = "CheckCapture::Conditions";

    /**
     * Ordered progress levels; code tests them with isAtLeastLevel, so a higher value implies
     * every lower stage was reached.
     */
    public final static int LEVEL_INIT = 0;         // initial value
    public final static int LEVEL_SETTLED = 1;      // frame has settled
    public final static int LEVEL_CONTRAST = 2;     // contrast is good enough to detect edges
    public final static int LEVEL_LIGHTING = 3;     // lighting meets minimum requirements
    public final static int LEVEL_CAMERA = 4;       // camera motion is small enough
    public final static int LEVEL_LOCK_INIT = 5;    // minimum requirements for edges found
    public final static int LEVEL_LOCK = 6;         // four good edges latched
    /**
     * LEVEL_STABLE and LEVEL_CAPTURE share the value 7, so reaching stability is the capture
     * condition.
     */
    public final static int LEVEL_STABLE = 7;       // camera is sufficiently stable
    public final static int LEVEL_CAPTURE = 7;      // Capture image (edges latched and camera stable)

    private int mLevel = 0;

    public enum DebugStage {
    	DBG_STAGE_NONE,
    	DBG_STAGE_DIAGNOSTICS,
    	DBG_STAGE_CANNY,
    	DBG_STAGE_LINES
    }
    
    /**
     * Default TORCH_ON; reset() keeps whatever mode is set.
     */
    private CheckCaptureManager.TorchMode mUseTorch = CheckCaptureManager.TorchMode.TORCH_ON;
    private boolean requireTilt = true; 
    private LockAnalyzer.LockStatus lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
    /**
     * Live-frame limits that FocusAnalyzer compares with the Laplacian variance: 90 for the front
     * and 40 for the back.
     */
    private static final double kFrontFocusThreshold = 90.0;
    private static final double kBackFocusThreshold = 40.0;

    /**
     * Post-processing focus limits, exposed through getPostProcessingFocusThreshold.
     */
    private static final double kFrontPPFocusThreshold = 56.0;
    private static final double kBackPPFocusThreshold = 12.0;
    private double focusThreshold;
    private double postProcessingFocusThreshold;
    private boolean isGoodFocus;
    /**
     * Per-edge closeness flags indexed 0 to 3; an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] edgesFound = new boolean[kNumEdges];
    private int numGoodPoints = 0;
    private int numEdgesFound = 0;
	private boolean isStable;
    /**
     * Filled with (-1,-1) corners, which Corner marks as not good until real positions are set.
     */
    private Corner[] corners = new Corner[kNumEdges];
    private DebugStage debugStage = DebugStage.DBG_STAGE_NONE;
    /**
     * When set, FocusAnalyzer measures this frame instead of the full frame; release() frees it.
     */
    private Mat quarterGrayFrame;
    private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;

	private boolean isFront = true;


    public Conditions() {
        for (int ii = 0; ii < kNumEdges; ii++)
            corners[ii] = new Corner(new Point(-1,-1));
        // Sets the initial focus thresholds for a front-side check.
        setIsFront(true);
    }

    public boolean isGoodFocus() {
        return isGoodFocus;
    }

    public void setGoodFocus(boolean goodFocus) {
        isGoodFocus = goodFocus;
    }

    public CheckCaptureManager.DocumentKind getDocumentKind() {
        return documentKind;
    }

    public void setDocumentKind(CheckCaptureManager.DocumentKind documentKind) {
        this.documentKind = documentKind;
        // Reruns the threshold calculation so the card scaling matches the new kind.
        setIsFront(isFront);
    }

    public int getNumEdgesFound() {
        return numEdgesFound;
    }

    public void setIsStable(boolean isStable) {
        this.isStable = isStable;
    }

    public void setNumEdgesFound(int numEdgesFound) {
        this.numEdgesFound = numEdgesFound;
    }

    public int getNumGoodPoints() {
        return numGoodPoints;
    }

    public void setNumGoodPoints(int numGoodPoints) {
        this.numGoodPoints = numGoodPoints;
    }


	public boolean isAtLeastLevel(int level) {
        return mLevel >= level;
    }

    /**
     * A rise moves up only one step at a time, and a fall drops to just below the failing level.
     * From level 4, rising to 5 gives 5 but rising to 6 stays at 4. Falling at 3 gives 2, and
     * falling at 6 leaves 4 unchanged.
     */
    public void conditionChanged(int to_level, boolean rising) {
        int level = mLevel;

        if (rising) {
            if (to_level == level + 1)
                level++;
        } else {
            if (to_level <= level)
                level = to_level - 1;
        }

        mLevel = level;
    }

	public int getColorSourceIndex() {
		return colorSourceIndex;
	}

	public void setColorSourceIndex(int colorSourceIndex) {
		this.colorSourceIndex = colorSourceIndex;
	}

	public LockAnalyzer.LockStatus getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(LockAnalyzer.LockStatus bestLockStatus) {
		this.lockStatus = bestLockStatus;
	}

	public int getLevel() {
		return mLevel;
	}

	public boolean isContrastOk() {
		return isAtLeastLevel(LEVEL_CONTRAST);
	}

	public void setTorchMode(CheckCaptureManager.TorchMode useTorch) {
		this.mUseTorch = useTorch;
	}

	public CheckCaptureManager.TorchMode getTorchMode() {
		return mUseTorch;
	}

	public boolean isStable() {
		return isStable;
	}

	public void setEdgeIsClose(int ii, boolean isClose) {
		edgesFound[ii] = isClose;
	}

	public boolean isEdgeClose(int ii) {
		return edgesFound[ii];
	}

	/**
	 * Leaves the torch mode, debug stage, corners, edge flags, stability, document kind and side
	 * as they were. It drops the gray frame reference without releasing the Mat.
	 */
	public void reset() {
		setLevel(LEVEL_INIT);
		lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
        numGoodPoints = 0;
        numEdgesFound = 0;
        isGoodFocus = false;
        quarterGrayFrame = null;
	}

    /**
     * Returns the stored array itself, so callers that change its corners change this state.
     */
    public Corner[] getCorners() {
        return corners;
    }

    public void setCorners(Corner[] newCorners) {
        corners = newCorners;
    }

    public void setLevel(int newLevel) {
        Log.i(TAG, "Condtion level set to " + newLevel);
        mLevel = newLevel;
    }

	public void setDebugStage(DebugStage stage) {
		debugStage = stage;
	}

	public DebugStage getDebugStage() {
		return debugStage;
	}

    public void setQuarterGrayFrame(Mat quarterGray) {
        quarterGrayFrame = quarterGray;
    }

    public Mat quarterGrayFrame() {
        return quarterGrayFrame;
    }

    public boolean getRequireTilt() {
        return requireTilt;
    }

    public void setRequireTilt(boolean requireTilt) {
        this.requireTilt = requireTilt;
    }

    public double getPostProcessingFocusThreshold() {
        return postProcessingFocusThreshold;
    }

    public double getFocusThreshold() {
        return focusThreshold;
    }

	/**
	 * The card kind divides both thresholds by 1.5. A front card gets 60 and about 37.3; a back
	 * card gets about 26.7 and 8.
	 */
	public void setIsFront(boolean isFront) {
		this.isFront = isFront;
        focusThreshold = isFront? kFrontFocusThreshold : kBackFocusThreshold;
        postProcessingFocusThreshold = isFront ? kFrontPPFocusThreshold : kBackPPFocusThreshold;
        if (documentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
            final double fac = 1.5;
            focusThreshold = focusThreshold / fac;
            postProcessingFocusThreshold = postProcessingFocusThreshold / fac;
        }
	}

	public boolean isFront() {
		return isFront;
	}

    public void release() {
        if (quarterGrayFrame != null) {
            quarterGrayFrame.release();
            quarterGrayFrame = null;
        }
    }
}
