/*
 * Drives one live document capture by taking camera frames, deciding when to latch one of them and
 * then cutting that frame out as the output image. After startCapture, each processFrame call
 * first waits out a settling count. It then runs FrameAnalyzer, passing this manager as the
 * CaptureEventsI argument, checks the shared Conditions level, and draws the overlay on the same
 * frame. Event methods such as Light, Lock and Settled forward to the CaptureFSM built with this
 * manager. The FSM's action methods (onInit through onCapture) set the Conditions level. Once that
 * level reaches LEVEL_CAPTURE, a copy of the frame is kept for postProcess or
 * postProcessBitonalImage.
 */
package com.lordevel.checkcapture.core;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class CheckCaptureManager implements CaptureEventListenerI, CaptureEventsI {

    private static String TAG = "CheckCapture::Manager:";
    /**
     * Scale factor given to FrameAnalyzer and CaptureViewHelper and applied by scaleCorners; at 1,
     * corner coordinates pass through unchanged.
     */
    private static final int kChop = 1;
    /**
     * Frames skipped after a normal startCapture before analysis begins: calls 1 to 30 return
     * false and call 31 is the first one analyzed.
     */
    private static final int kSettlingFramesRequired = 30;
    private static final long kFocusHoldOffThreshold = 2000; // 2000 msec
    private static final long kFocusSettleTimeThreshold = 2000; // 2000 msec
    /**
     * Milliseconds that must pass after lockTime before isLockHoldoffReached returns true.
     */
    private static final long kLockHoldOffThreshold = 2000; // 2000 msec
    private Conditions conditions;
    protected CaptureFSM _fsm;
    protected AutoFocusManager autoFocusManager;
    CCJavaCameraView mCameraView;
    private FrameAnalyzer frameAnalyzer;
    private PostProcessor postProcessor;
    private int settledFrames;
    /**
     * Becomes ACQUIRING in startCapture and resetForCapture, and ACQUIRED when maybeCapture
     * latches a frame; while ACQUIRED, no new frame is latched.
     */
    private State state = State.STATE_INIT;
    /**
     * Owns a clone of the latched frame, which is released before each new clone and in release();
     * postProcess reads it, so it holds data only after processFrame has returned true.
     */
    private Mat capturedFrame = new Mat();
    private OutputColor targetColor = OutputColor.COLOR_BW;
    private boolean showBorder = false;
    /**
     * Millisecond timestamp written by onLockInit and onLocked and measured by
     * isLockHoldoffReached.
     */
    long lockTime = 0;
    private long focusTime = 0;
    private CaptureViewRendererI mViewRenderer;
    private boolean safeToTakePicture = true;
    private int frameOverlayAlpha = 50;
    /**
     * Millisecond timestamp of the last good-light point, reset by a normal startCapture, onLight
     * and maybeTurnOnTorch; isExtendedLowLight measures elapsed time from it.
     */
    private long timeSinceLastGoodLight;
    private boolean released = false;
    private MediaPlayer shutterSound;

    /**
     * Conditions is built before createOverlays because the overlays read its tilt requirement.
     * The FSM is put into its start state before any event can reach it.
     */
    public CheckCaptureManager(FileLocatorI fileLocator, CaptureViewRendererI captureViewRenderer, CCJavaCameraView cameraView,
                               int width, int height, DocumentKind kind, Scalar frameColor, int opacity) {
        Log.d(TAG, "CheckCaptureManager(" + width + " x " + height + ") " + this);
        conditions = new Conditions();
        frameAnalyzer = new FrameAnalyzer(captureViewRenderer, cameraView, width, height, kChop);
        postProcessor = new PostProcessor(fileLocator);
        _fsm = new CaptureFSM(this);
        _fsm.enterStartState();
        autoFocusManager = new AutoFocusManager(cameraView);
        mCameraView = cameraView;
        conditions.setRequireTilt(true);
        frameOverlayAlpha = opacity;
        CaptureViewHelper.setDocumentKind(kind);
        CaptureViewHelper.setFrameColor(frameColor);
        mViewRenderer = captureViewRenderer;
        mViewRenderer.createOverlays(conditions.getRequireTilt(), opacity);
    }

    /**
     * Conditions.setDocumentKind also recomputes the focus thresholds for the new kind. Overlays
     * are rebuilt only when CaptureViewHelper.setDocumentKind returns true.
     */
    public void setDocumentKind(DocumentKind kind) {
        conditions.setDocumentKind(kind);
        if(CaptureViewHelper.setDocumentKind(kind)) {
            mViewRenderer.createOverlays(conditions.getRequireTilt(), frameOverlayAlpha);
        }
    }

    public void setFace(DocumentFace face) {
        conditions.setIsFront(face == DocumentFace.FACE_FRONT);
    }

    public void setMicrAnalysisMode(boolean wantsMicr) {
        postProcessor.setWantsMicrAnalysis(wantsMicr);
    }

    public void onResume() {
        frameAnalyzer.onResume();
    }

    public void onPause() {
        frameAnalyzer.onPause();
    }

    /**
     * A normal capture restarts the 30-frame settling count, reapplies the stored torch mode,
     * drops Conditions to LEVEL_INIT and restarts the light timer. Any other capture keeps the
     * settling count and sets the level to 6, one below LEVEL_CAPTURE. The FSM Start event is sent
     * before the analyzer starts.
     */
    public void startCapture(boolean isNormalCapture) {
        state = State.STATE_ACQUIRING;
        if (isNormalCapture) {
            settledFrames = 0;
            // Runs before conditions.reset(); reset does not touch the torch mode, so the mode
            // reapplied here survives it.
            setTorchMode(conditions.getTorchMode());
            conditions.reset();
            timeSinceLastGoodLight = System.currentTimeMillis();
        } else {
            conditions.setLevel(Conditions.LEVEL_CAPTURE - 1);
        }
        Start();
        frameAnalyzer.start();
    }
    
    public void setDebugStage(Conditions.DebugStage stage) {
        conditions.setDebugStage(stage);
    }

    /**
     * Runs analysis with no settling gate, no capture check and no overlay drawing.
     */
    public void applyConditions(Mat frame) {
        frameAnalyzer.analyze(frame, frame, conditions, this);
    }

    /**
     * Returns true once a frame is latched, and keeps returning true while the state stays
     * ACQUIRED. maybeCapture clones the frame before drawDocument paints on it, so the stored
     * image carries no overlay.
     */
    public boolean processFrame(Mat frame) {
        if(!analyzeSettlingTime()) {
            return false;
        }
        frameAnalyzer.analyze(frame, frame, conditions, this);
        boolean capture = maybeCapture(frame);
        CaptureViewHelper.drawDocument(conditions, frame, kChop);
        // The focus icon appears only from LEVEL_LOCK_INIT upward, and only when the
        // AutoFocusManager asks for it.
        if(conditions.isAtLeastLevel(Conditions.LEVEL_LOCK_INIT)
            && autoFocusManager.shouldShowFocusIcon())
            mCameraView.drawFocusIndicator(false, frame);
        return capture;
    }

    private boolean maybeCapture(Mat frame){
        Conditions.DebugStage stage = conditions.getDebugStage();
        // The CANNY and LINES debug stages never latch a frame, so the pipeline can be inspected
        // without leaving the acquiring state.
        boolean notDebug = (stage == Conditions.DebugStage.DBG_STAGE_NONE) ||
                (stage == Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS);
        boolean locked = (state == State.STATE_ACQUIRED);
        if (conditions.isAtLeastLevel(Conditions.LEVEL_CAPTURE)
                && notDebug && !locked) {
            // Stops autofocus at the moment of capture, so focus does not move between the latched
            // frame and the next frame.
            state = State.STATE_ACQUIRED;
            autoFocusManager.stop();
            capturedFrame.release();
            capturedFrame = frame.clone();
            return true;
        }
        // an already acquired frame keeps reporting a capture
        return locked;
    }

    /**
     * Trace: settledFrames goes 0 to 30 over the first 30 calls, each returning false. From then
     * on the counter stays at 30, so every later call returns true and sends Settled() again.
     */
    private boolean analyzeSettlingTime() {
        boolean good;
        if (settledFrames < kSettlingFramesRequired) {
            settledFrames++;
            good = false;
        } else {
            good = true;
            if (settledFrames == kSettlingFramesRequired) {
                Settled();
            }
        }

        return good;
    }

    /**
     * Uses the latest corners held by Conditions (scaled in place by kChop), the colour chosen
     * with setOutputColor, and no border.
     */
    public Mat postProcess(Size outputSize) {
        Corner[] corners = conditions.getCorners();
        scaleCorners(corners, kChop);
        return postProcessor.processedImage(capturedFrame, corners, outputSize, targetColor, false, conditions);
    }

    /**
     * isDouble selects colour output, otherwise black-and-white; unlike postProcess, this honours
     * the showBorder setting.
     */
    public Mat postProcessBitonalImage(Size outputSize, boolean isDouble) {

        Corner[] corners = conditions.getCorners();
        scaleCorners(corners, kChop);
        Mat image;
        if (isDouble)
            image = postProcessor.processedImage(capturedFrame, corners, outputSize, OutputColor.COLOR_COLOR, showBorder, conditions);
        else
            image = postProcessor.processedImage(capturedFrame, corners, outputSize, OutputColor.COLOR_BW, showBorder, conditions);

        return image;
    }

    /**
     * Expects at least four corners and multiplies the very Corner objects stored in Conditions,
     * so the scaled values stay there.
     */
    private void scaleCorners(Corner[] corners, int scale) {
        for (int ii = 0; ii < 4; ii++) {
            Corner point = corners[ii];
            point.x = point.x * scale;
            point.y = point.y * scale;
        }
    }

    /**
     * Does nothing if no player has been set or if the sound is already playing.
     */
    public void playShutterSound() {
        if (! (shutterSound == null) && ! shutterSound.isPlaying())
            shutterSound.start();
    }

    public void setShutterSound(MediaPlayer mp) {
        shutterSound = mp;
    }

    /**
     * Takes a separate full picture through Camera.takePicture outside the frame pipeline. The
     * third argument is the JPEG callback, so the listener receives JPEG bytes. Exceptions are
     * printed, not thrown.
     */
    public void captureFrame(final ImageCaptureListener listener) {
        if (safeToTakePicture)
            try {
                mCameraView.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        listener.onPictureTaken(data);
                        safeToTakePicture = true;
                    }
                });
                safeToTakePicture = false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                safeToTakePicture = true;
            }
    }

    /**
     * Idempotent through the released flag. It also runs from finalize. Afterwards conditions and
     * the camera view are null, so no other method may be called.
     */
    public void release() {
        if (!released) {
            Log.d(TAG, "release()");
            if (frameAnalyzer != null)
                frameAnalyzer.release();
            if (capturedFrame != null) {
                // The field is cleared before the native release, so later code never sees a
                // released Mat through it.
                Mat tmpMat = capturedFrame;
                capturedFrame = null;
                tmpMat.release();
            }
            if (mViewRenderer != null) {
                mViewRenderer.release();
                mViewRenderer = null;
            }
            if (mCameraView != null) {
                CCJavaCameraView tmp = mCameraView;
                mCameraView = null;
                tmp.release();
            }
            if (shutterSound != null) {
                shutterSound.release();
                shutterSound = null;
            }
            if (conditions != null) {
                conditions.release();
                conditions = null;
            }
            released = true;
        }
    }

    /**
     * Clears only the capture latch and leaves the Conditions level as it is, so the next frame at
     * LEVEL_CAPTURE is latched again.
     */
    public void resetForCapture() {
        state = State.STATE_ACQUIRING;
    }

    public void setOutputColor(OutputColor oc) {
        targetColor = oc;
    }

    public void showBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void onCaptureStopped() {
        mCameraView.turnOnTorch(false);
    }

    /**
     * Only TORCH_ON lights the torch here; AUTO and OFF turn it off, and AUTO may light it later
     * through maybeTurnOnTorch.
     */
    public void setTorchMode(TorchMode mode) {
        conditions.setTorchMode(mode);
        mCameraView.turnOnTorch(mode == TorchMode.TORCH_ON);
    }

    public void stopCapture() {
        onCaptureStopped();
    }

    /*
     * The following methods forward events to the CaptureFSM
     */
    @Override
    public void Camera() {
        _fsm.Camera();
    }

    @Override
    public void Contrast() {
        Log.i(TAG, "Contrast");
        _fsm.Contrast();
    }

    @Override
    public void Light() {
        Log.i(TAG, "Light");
        _fsm.Light();
    }

    @Override
    public void Lock(int numEdges) {
        Log.i(TAG, "Locked " + numEdges + " edges");
        _fsm.Lock(numEdges);
    }

    @Override
    public void LowContrast() {
        Log.i(TAG, "LowContrast");
        _fsm.LowContrast();
    }

    @Override
    public void LowLight() {
        Log.i(TAG, "LowLight");
        // With the torch already on, a low-light report is forwarded as Light, so the FSM is not
        // sent LowLight while the torch is lit.
        if (!mCameraView.isTorchOn()) {
            _fsm.LowLight();
        } else {
            _fsm.Light();
        }
    }

    @Override
    public void Settled() {
        _fsm.Settled();
    }

    @Override
    public void Start() {
        _fsm.Start();
    }

    @Override
    public void Unstable() {
    }

    public Uri finalImage() {
        return null;
    }

    @Override
    public boolean isFocusHoldoffReached() {
        return true;
    }

    /*
     * These methods are used as action methods for the CaptureFSM
     */
    @Override
    public void onInit() {
        settledFrames = 0;
        conditions.setLevel(Conditions.LEVEL_INIT);
    }

    @Override
    public void onSettled() {
        conditions.setLevel(Conditions.LEVEL_SETTLED);
    }

    @Override
    public void onContrast() {
        conditions.setLevel(Conditions.LEVEL_CONTRAST);
    }

    @Override
    public void onLight() {
        conditions.setLevel(Conditions.LEVEL_LIGHTING);
        timeSinceLastGoodLight = System.currentTimeMillis();
    }

    @Override
    public void onCamera() {
        conditions.setLevel(Conditions.LEVEL_CAMERA);
    }

    /**
     * Records focusTime, which isFocusSettleTimeReached measures against its 2000 ms threshold.
     */
    @Override
    public void startFocus() {
        focusTime = System.currentTimeMillis();
        autoFocusManager.start();
    }

    @Override
    public void onLockInit() {
        Log.i(TAG, "onLockInit()");
        lockTime = System.currentTimeMillis();
        conditions.setLevel(Conditions.LEVEL_LOCK_INIT);
    }

    @Override
    public boolean isFocussed() {
        return autoFocusManager.isFocussed();
    }

    @Override
    public void onLocked() {
        Log.i(TAG, "onLocked()");
        lockTime = System.currentTimeMillis();
        conditions.setLevel(Conditions.LEVEL_LOCK);
    }

    @Override
    public boolean isStable() {
        Log.i(TAG, "isStable() -> " + conditions.isStable());
        return conditions.isStable();
    }

    @Override
    public void onCapture() {
        conditions.setLevel(Conditions.LEVEL_CAPTURE);
    }

    @Override
    public boolean isLockHoldoffReached() {
        return (System.currentTimeMillis() - lockTime) > kLockHoldOffThreshold;
    }

    public boolean isFocusSettleTimeReached() {
        return ((System.currentTimeMillis() - focusTime) > kFocusSettleTimeThreshold);
    }

    public boolean isFocusSharp() {
        return conditions.isGoodFocus();
    }

    /**
     * True only when exactly four edges and four good points were recorded.
     */
    public boolean isCheckClosed() {
        return (conditions.getNumEdgesFound() == 4) && (conditions.getNumGoodPoints() == 4);
    }

    /**
     * Checks against LEVEL_CAPTURE only, whatever the current stage.
     */
    public boolean isAtLeastLevel() {
        return conditions.isAtLeastLevel(Conditions.LEVEL_CAPTURE);
    }

    @Override
    public boolean isExtendedLowLight() {
        return ((System.currentTimeMillis() - timeSinceLastGoodLight) > 2000);
    }

    /**
     * TORCH_ON and TORCH_AUTO both light the torch. The light timer restarts in every case, so
     * another 2000 ms must pass before isExtendedLowLight is true again.
     */
    @Override
    public void maybeTurnOnTorch() {
        if (conditions.getTorchMode() != CheckCaptureManager.TorchMode.TORCH_OFF) {
            mCameraView.turnOnTorch(true);
        }
        timeSinceLastGoodLight = System.currentTimeMillis();
    }

    public String getMicrString() {
        return postProcessor.getMicrString();
    }

    public double getMicrConfidence() {
        return postProcessor.getMicrConfidence();
    }

    public boolean isMicrChecksumGood() {
        return postProcessor.isMicrCheckSumGood();
    }

    /**
     * Releases the native resources if the owner never called release().
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize() " + this);
        if (!released) {
            release();
        }
    }

    public enum OutputColor {
        COLOR_BW,
        COLOR_GRAY,
        COLOR_COLOR
    }

    public enum DocumentKind {
        DOC_CHECK,
        DOC_CARD,
        DOC_PAGE,
    }

    public enum DocumentFace {
        FACE_FRONT,
        FACE_BACK,
    }

    public enum TorchMode {
        TORCH_ON,
        TORCH_AUTO,
        TORCH_OFF
    }

    private enum State {
        STATE_INIT,
        STATE_ACQUIRING,
        STATE_ACQUIRED
    }

    @Override
    public void triggeredFocus() {
        autoFocusManager.start();
    }

    public void setEndorsementBackgroundColorOpacity(int alpha) {
        mViewRenderer.setEndorsementViewBackgroundColorOpacity(alpha);
    }
}
