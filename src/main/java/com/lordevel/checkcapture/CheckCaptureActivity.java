/*
 * Runs one camera session that captures a check, card or page through OpenCV frames and returns
 * the saved image file URIs, plus MICR results for checks, to the calling activity. Intent extras
 * are read in onCreate; the CheckCaptureManager is built lazily in onCameraViewStarted, once the
 * frame size is known. onCameraFrame runs on the camera thread and a post-processing worker runs
 * on its own thread, so the transitions they trigger are posted to the UI thread through
 * changeStateFromNonUI before changeState applies them. The states move from start through
 * capture, processing, the STATE_REVIEW screen and save to the end. In two-sided mode the front
 * face ends with a flip animation that restarts capture for the back face, and the result is set
 * only after that. The static flags for library loading, the permission check and post-processing
 * are shared by every instance in the process.
 */
package com.lordevel.checkcapture;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.lordevel.checkcapture.contants.CheckCaptureToggleColor;
import com.lordevel.checkcapture.core.AndroidFileLocator;
import com.lordevel.checkcapture.core.CCJavaCameraView;
import com.lordevel.checkcapture.core.CheckCaptureManager;
import com.lordevel.checkcapture.core.Conditions;
import com.lordevel.checkcapture.core.ImageCaptureListener;
import com.lordevel.checkcapture.customviews.CheckCaptureTextView;
import com.lordevel.checkcapture.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements the OpenCV camera listener to receive preview frames, and View.OnClickListener so
 * that the single onClick method dispatches every button registered in registerButtons by view id.
 */
public class CheckCaptureActivity extends AppCompatActivity
        implements CameraBridgeViewBase.CvCameraViewListener2, View.OnClickListener {

    /**
     * Boolean intent extras that both default to true. Together they pick auto, manual or mixed
     * capture in setUpAutoManualCaptureView, and makeResult writes the same two keys back to
     * report the mode that was finally used.
     */
    public static final String kAutoCaptureEnabled = "AutoCaptureEnabled";
    public static final String kManualCaptureEnabled = "ManualCaptureEnabled";
    /**
     * Integer seconds, default 15. extractCaptureFromInputParameters multiplies it by 1000 into
     * DETECTION_DURATION, so an extra of 20 gives a 20000 ms wait before the manual-capture offer.
     */
    public static final String kManualSwitchingTimeInSec = "ManualSwitchingTimeInSec";

    /**
     * Holds a byte array of an encoded bitmap. When it decodes, imageForReview is non-null and
     * start() opens on STATE_REVIEW instead of the camera.
     */
    public static final String kReviewImageBitmapKey = "CheckCaptureReviewImageBitmapKey";
    /**
     * The result URI keys carry strings from uriForFace. A bitonal key points to a separate file
     * only when the color is not BW and capture was automatic; otherwise it repeats the main
     * file's URI.
     */
    public static final String kResultFrontBitonalImageFileURIKey = "CheckCaptureFrontBitonalImageFileURIKey";
    public static final String kResultBackBitonalImageFileURIKey = "CheckCaptureBackBitonalImageFileURIKey";

    /**
     * Accepted values are COLOR and GRAY. Any other value, including BW, maps to
     * OutputColor.COLOR_BW in setupCaptureFromInputParameters.
     */
    public static final String kResultImageColor = "CheckCaptureImageColorKey";
    public static final String kResultMicrChecksumKey = "kResultMicrChecksumKey";
    public static final String kResultMicrConfidenceKey = "kResultMicrConfidenceKey";

    public static final String kResultFrontImageFileURIKey = "CheckCaptureFrontImageFileURIKey";
    public static final String kResultBackImageFileURIKey = "CheckCaptureBackImageFileURIKey";
    public static final String kResultFaceKey = "CheckCaptureImageFaceKey";
    public static final String kResultMicrKey = "CheckCaptureMicrKey";
    public static final String kResultPercentBorder = "CheckCapturePercentBorderKey";

    /**
     * Torch values are matched case-sensitively. A missing or unknown value becomes TORCH_AUTO
     * when an intent is present.
     */
    public static final String kTorchKey = "CheckCaptureTorchKey";
    /**
     * Document kind is matched case-sensitively against CARD, CHECK and PAGE, and anything else
     * falls back to DOC_CHECK. Only DOC_CHECK can enable MICR analysis.
     */
    public static final String kDocumentKindKey = "CheckCaptureDocumentKindKey";
    public static final String kDocumentKindCheck = "CHECK";
    public static final String kFrontFace = "FrontFace";
    /**
     * Boolean extra, default false. It also sets showBorder and is passed to
     * postProcessBitonalImage.
     */
    public static final String kCompatibilityMode = "CheckCaptureCompatibilityMode";
    public static final String kPreviewOptionKey = "CheckCapturePreviewOptionKey";
    /**
     * A missing value counts as enabled. Only the exact string MicrAnalysisEnabled enables it
     * explicitly; any other string disables it in single-sided mode.
     */
    private static final String kMicrAnalysisModeKey = "MicrAnalysisModeKey";
    private static final String kMicrAnalysisEnabled = "MicrAnalysisEnabled";
    private static final String kMicrAnalysisDisabled = "MicrAnalysisDisabled";

    /**
     * Any debug value other than OFF turns on the diagnostics overlay. CANNY, DIAGNOSTICS and
     * LINES also choose a debug stage, and other values leave DBG_STAGE_NONE.
     */
    private static final String kDebugModeKey = "CheckCaptureDebugModeKey";
    private static final String kDebugModeNone = "OFF";
    private static final String kDebugModeLines = "LINES";
    private static final String kDebugModeCanny = "CANNY";
    private static final String kDebugModeDiagnostics = "DIAGNOSTICS";
    /**
     * Two-sided capture is on only when the extra equals ENABLED, ignoring case. A missing extra
     * leaves it off.
     */
    private static final String kTwoSidedCaptureKey = "CheckCaptureTwoSidedCaptureKey";
    private static final String kTwoSidedCaptureKeyEnabled = "ENABLED";
    private static final String kTwoSidedCaptureKeyDisabled = "DISABLED";
    /**
     * Opacity extras are percentages. The endorsement value goes to the manager unchanged, while
     * the frame value is rescaled to 0-255 in setFrameViewOpacity.
     */
    public static final String kColorOpacityPercentageEndorsementViewKey = "CheckCaptureColorOpacityEndorsementViewKey";
    public static final String kColorOpacityPercentageFrameViewKey = "CheckCaptureColorOpacityFrameViewKey";
    /**
     * Color extras are strings given to Color.parseColor. A parse failure is caught and leaves the
     * corresponding field unchanged.
     */
    public static final String kColorFrameKey = "CheckCaptureColorFrameKey";
    public static final String kColorThumbKey = "CheckCaptureThumbColorKey";
    public static final String kColorTrackActiveKey = "CheckCaptureTrackActiveColorKey";
    public static final String kColorTrackInactiveKey = "CheckCaptureTrackInactiveColorKey";
    /**
     * Font family name copied into the static CheckCaptureTextView.fontFamily before the layout is
     * inflated.
     */
    public static final String kCheckCaptureFontFamily = "FONT_FAMILY";

    public static final String kBackFace = "BackFace";
    public static final String kColorColor = "COLOR";
    private static final String kColorGray = "GRAY";
    public static final String kColorBW = "BW";
    private static final String kDocumentKindCard = "CARD";
    private static final String kDocumentKindPage = "PAGE";
    /**
     * Requested output width in pixels. The output height is recomputed from the processed image's
     * aspect ratio when the bitmap is produced.
     */
    private static final String kDocumentSizeWidth = "CheckCaptureWidthKey";
    public static final String kTorchAuto = "AUTO";
    public static final String kTorchOn = "ON";
    public static final String kTorchOff = "OFF";
    /**
     * Compared with numFailedCaptures in changeState and captureSucceeded. At Integer.MAX_VALUE
     * the failed-capture screen is reached only after that many consecutive rejected captures.
     */
    private static final int kFailedCaptureThreshold = java.lang.Integer.MAX_VALUE;
    /**
     * Duration in milliseconds of each slide between the capture page and the settings page of the
     * ViewFlipper.
     */
    private static final long kPageSlideDuration = 250;
    private static final String kActivityName = "IPCheckCapture";
    /**
     * The static initializer sets this once, and onResume finishes the activity with a toast when
     * it is false.
     */
    private static boolean mLibrariesLoaded = false;
    /**
     * Static, so once camera permission is seen as granted, later instances in the same process
     * skip requestPermission and start in onResume.
     */
    private static boolean needsPermissionCheck = true;
    /**
     * Static guard set while a post-processing worker runs. postProcessInBackground returns at
     * once while it is true, so one worker at most processes a capture.
     */
    private static boolean isPostProcessing = false;
    private static final String TAG = "CheckCapture::Activity";
    /**
     * Holds either the permission alert or the manual-switch dialog. onResume returns early while
     * it is showing, so the session does not restart underneath it.
     */
    private AlertDialog dialog;

    /**
     * Distinguishes the runtime permission callback (onRequestPermissionsResult) from the return
     * from the system app-settings screen (onActivityResult).
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int REQUEST_PERMISSION_SETTING = 1005;

    private CCJavaCameraView mCameraView;
    /**
     * Set in onCameraViewStarted from getCameraDisplayOrientation(90). A non-zero value makes
     * onCameraFrame rotate each auto-capture frame before processing.
     */
    private int mTotalRotation = 0;
    private MediaPlayer mShutterSound;
    /**
     * Loaded once in loadAnimations. flipCapturedImage plays the pair to swap the captured front
     * image for the backside sample.
     */
    private AnimatorSet mSetRightOut;
    private AnimatorSet mSetLeftIn;
    /**
     * Session states. changeState only acts on the pairs listed in its table; any other pair just
     * overwrites state.
     */
    private enum State {
        STATE_START,
        STATE_CAPTURE,
        STATE_PROCESSING,
        STATE_REVIEW,
        STATE_SAVE,
        STATE_CANCELLED,
        STATE_END;
    };

    private State state = State.STATE_START;
    private ViewFlipper flipper;
    /**
     * Set from the intent bytes, from the processed Mat in saveCaptureMatToReviewImage, or from a
     * manual frame. A non-null value at start() sends the session straight to STATE_REVIEW.
     */
    private Bitmap imageForReview = null;
    private Bitmap bitonalImageForReview = null;
    /**
     * Front unless the intent asks for the back face. In two-sided mode it switches to FACE_BACK
     * when the flip animation ends.
     */
    private CheckCaptureManager.DocumentFace currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
    private String finalImageColor = kColorBW;
    private boolean showBorder = false;
    private CheckCaptureManager.TorchMode torchMode = CheckCaptureManager.TorchMode.TORCH_AUTO;
    private boolean micrAnalysisEnabled = false;
    private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
    /**
     * Replaced in extractCaptureFromInputParameters by width w and height w/2, and capturedBitmap
     * later overwrites its height from the processed image's aspect ratio.
     */
    private Size finalSize = new Size(1200, 800);
    private String debugMode = kDebugModeNone;
    private boolean showDiagnostics = false;
    /**
     * Counts takes in this session. It resets to 1 on START to CAPTURE and goes up by one on each
     * retake from STATE_REVIEW.
     */
    private int numTakes = 1;
    /**
     * Makes release idempotent, because both onDestroy and finalize can call it.
     */
    private boolean released = false;
    private boolean twoSidedCapture = false;
    private boolean wantsPreview = true;
    private boolean isSupportTestEnabled = true;

    private DiagnosticsManager diagnosticsManager;
    private CheckCaptureManager captureManager;
    /**
     * Frame color as (red, green, blue, alpha) channel values, matching the RGBA frames from
     * inputFrame.rgba(). It is handed to the CheckCaptureManager constructor.
     */
    private Scalar colorFrameScalar;

    /**
     * Written by the post-processing worker and read on the UI thread. capturedBitmap and
     * capturedBitonalBitmap release and null them after saving. A null processed also lets
     * showDialogToChangeManual know that nothing has been captured yet, and startCapture(true)
     * clears it.
     */
    private Mat processed;
    private Mat processedBitonal;
    /**
     * Reset by startCapture(true) and incremented on each PROCESSING to START transition, so it
     * counts failures since the last fresh start.
     */
    private int numFailedCaptures;
    private boolean compatibilityMode;
    /**
     * Set on the worker thread after a successful front-face post-process with MICR analysis.
     * Single-sided captures clear them, and two-sided captures keep the front's values for the
     * back face.
     */
    private String micrString;
    private boolean micrChecksum;
    private double micrConfidence;
    private int percentBorder;
    /**
     * A session that ends without cancellation reports success.
     */
    private int resultCode = RESULT_OK;
    /**
     * True while frames are taken by tapping the camera icon instead of by automatic detection.
     * Set by setUpAutoManualCaptureView or by the manual-switch dialog.
     */
    private boolean isManual = false;
    private TextView turnFlipGuidance;
    /**
     * Guards checkMicrString so that one polling thread at most runs. countMicrProcessing counts
     * empty MICR reads up to micrProcessingThreshold.
     */
    private boolean isMicrProcessing = false;
    private int countMicrProcessing = 0;
    private int micrProcessingThreshold = 40;
    /**
     * Set on the UI thread by the camera icon tap. onCameraFrame clears it and captures the next
     * frame it receives.
     */
    private boolean isCaptureClicked = false;
    /**
     * Created on first use and restarted with start() afterwards, so the duration is fixed when it
     * is first created.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Replaced by the intent's kManualSwitchingTimeInSec value times 1000 when an intent is
     * present. The 30 s value stays only in the no-intent branch.
     */
    private long DETECTION_DURATION = 30 * 1000; // 30 sec
    private long DETECTION_INTERVAL = 1 * 1000; // 1 sec
    private int colorThumb = Color.WHITE;
    private int colorTrackActive = Color.BLUE;
    private int colorTrackInactive = Color.LTGRAY;
    /**
     * Initial percentage. setFrameViewOpacity replaces it with a 0-255 value, for example the
     * default 50 percent gives 50*255/100 = 127.
     */
    private int colorOpacityFrame = 50;
    private int colorOpacityEndorseInPercentage =  40;

    static {
        // Loads the OpenCV native libraries once per class load. A failure is logged here and
        // reported to the user in onResume.
        if (OpenCVLoader.initDebug()) {
            mLibrariesLoaded = true;
        }
        else {
            Log.e(TAG, "OpenCV load failed");
        }
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so that the CheckCaptureTextView instances in the layout
        // are inflated with the requested font.
        setFontFamily(getIntent());
        Log.quiet = true;
        Log.d(TAG, "onCreate() " + this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen on while capturing
        setContentView(R.layout.activity_check_capture);
        loadAnimations();
        mCameraView = (CCJavaCameraView) findViewById(R.id.check_capture_activity_surface_view);
        flipper = (ViewFlipper)findViewById(R.id.flipper);
        // Buttons are registered before extractCaptureFromInputParameters, because that method
        // reads the flash switch to set its checked state and tint.
        registerButtons();
        setInfoValues();

        mShutterSound = MediaPlayer.create(this, R.raw.shutter_sound);
        // Parsed before requestPermission and setUpAutoManualCaptureView. If permission is already
        // granted, onResume starts the session with these settings.
        extractCaptureFromInputParameters(getIntent());
        requestPermission();
        setUpAutoManualCaptureView();
        // Depends on currentFace, which extractCaptureFromInputParameters has just set from the
        // intent.
        handleEndorseViewVisibility();

        setAccessibilityForViews();
    }

    private void loadAnimations() {

        mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(CheckCaptureActivity.this, R.animator.out_flip_animation);
        mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(CheckCaptureActivity.this, R.animator.in_flip_animation);
    }

    /**
     * Fills the version and device labels on the settings page. setViewText skips any id that is
     * missing from the layout.
     */
    private void setInfoValues() {
        setViewText(R.id.buildDateViewValue, CheckCaptureInfo.buildDate);
        setViewText(R.id.clientVersionViewValue, CheckCaptureInfo.clientVersion);
        setViewText(R.id.frameworkVersionViewValue, CheckCaptureInfo.frameworkVersion);
        setViewText(R.id.buildModelViewValue, getDeviceModel());
    }

    private void setViewText(int viewId, String value) {
        TextView viewValue = findViewById(viewId);
        if(viewValue != null){
            viewValue.setText(value);
        }
    }

    /**
     * Three cases: both modes enabled starts in auto with the timed offer to switch; manual only
     * starts in manual; anything else runs auto. For example, both flags false falls into the last
     * branch and runs auto.
     */
    private void setUpAutoManualCaptureView(){
        if(isAutoCaptureEnabled() && isManualCaptureEnabled()){
            // By default Auto
            isManual = false;
            showCameraIconAndManualGuidanceText(false);
        }else if (!isAutoCaptureEnabled() && isManualCaptureEnabled()){
            //  Manual
            isManual = true;
            showCameraIconAndManualGuidanceText(true);
        }else{
            // Auto
            isManual = false;
            showCameraIconAndManualGuidanceText(false);
        }
    }

    /**
     * The endorsement overlay is shown only while capturing the back face.
     */
    private void handleEndorseViewVisibility(){
        View backEndorseView = findViewById(R.id.backSideEndoresementView);
        backEndorseView.setVisibility(currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? View.VISIBLE : View.GONE);
    }

    /**
     * Every control here shares this activity as its listener, and onClick tells them apart by
     * view id.
     */
    private void registerButtons() {
        LinearLayout button;

        button = (LinearLayout) findViewById(R.id.cancelLayoutReview);
        button.setOnClickListener(this);

        button = (LinearLayout) findViewById(R.id.retakeLayoutReview);
        button.setOnClickListener(this);

        button = (LinearLayout) findViewById(R.id.useLayoutReview);
        button.setOnClickListener(this);

        button = (LinearLayout) findViewById(R.id.cancelLayout);
        button.setOnClickListener(this);

        ImageView imageButton;

        imageButton = (ImageView) findViewById(R.id.infoCaptureButton);
        imageButton.setOnClickListener(this);

        SwitchCompat previewSwitch = (SwitchCompat) findViewById(R.id.previewButton);
        previewSwitch.setOnClickListener(this);
        previewSwitch.setChecked(wantsPreview);

        SwitchCompat switchButton;
        switchButton = (SwitchCompat) findViewById(R.id.flashButton);
        switchButton.setOnClickListener(this);

        View camera = findViewById(R.id.cameraIcon);
        camera.setOnClickListener(this);

        // Cached because showGuidanceToTurnCheck updates it from worker threads through post
        // calls.
        turnFlipGuidance = (TextView) findViewById(R.id.guidance_turn_check);


        Button settingsButton = (Button) findViewById(R.id.settingsDoneButton);
        settingsButton.setOnClickListener(this);

        Button failedCaptureButton = (Button) findViewById(R.id.failedCaptureDoneButton);
        failedCaptureButton.setOnClickListener(this);

        Button failedCaptureRetryButton = (Button) findViewById(R.id.failedCaptureRetryButton);
        failedCaptureRetryButton.setOnClickListener(this);
    }

    private void showFailedCaptureView() {
        findViewById(R.id.failedCaptureLayout).setVisibility(View.VISIBLE);
    }
    /**
     * Manual mode shows the camera icon and the manual guidance and hides the auto guidance;
     * INVISIBLE keeps its layout space. Accessibility descriptions are refreshed because they
     * embed the current guidance text.
     */
    private void showCameraIconAndManualGuidanceText(boolean is_manual){
        findViewById(R.id.cameraIcon).setVisibility(is_manual ? View.VISIBLE : View.GONE);
        findViewById(R.id.guidance_text_view).setVisibility(is_manual ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.guidance_text_view_manual).setVisibility(is_manual ? View.VISIBLE : View.GONE);
        showGuidanceText(is_manual);
        setAccessibilityForGuidanceHint();
    }

    /**
     * Manual guidance text depends on the face, so it is set again whenever manual mode is shown.
     */
    private void showGuidanceText(boolean isManual){
        if(isManual) {
            ((TextView) findViewById(R.id.guidance_text_view_manual)).setText(
                    currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT ?
                            getString(R.string.guide_capture_front_manually) :
                            getString(R.string.guide_capture_back_manually));
        }
    }

    private void hideFailedCaptureView() {
        findViewById(R.id.failedCaptureLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both progress bars and re-enables the camera view so that frames flow again.
     */
    private void showCaptureView() {
        Log.i(TAG, "showCaptureView()");
        showPostProcessProgressBar(false);
        showMICRProgressBar(false);
        findViewById(R.id.imageCaptureLayout).setVisibility(View.VISIBLE);
        if (mCameraView != null) {
            mCameraView.enableView();
        }
    }

    private void showPostProcessProgressBar(boolean showBar) {
        findViewById(R.id.progressBar1).setVisibility(showBar ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Disables the camera view first, which stops onCameraFrame callbacks before the layout is
     * hidden.
     */
    private void hideCaptureView() {
        Log.i(TAG, "hideCaptureView()");
        if (mCameraView != null) {
            mCameraView.disableView();
        }
        findViewById(R.id.imageCaptureLayout).setVisibility(View.GONE);
    }

    private void showMICRProgressBar(boolean showBar) {
        findViewById(R.id.progressBarReview).setVisibility(showBar ? View.VISIBLE : View.INVISIBLE);
    }

    private void hideReviewView() {
        Log.i(TAG, "hideReviewView()");
        findViewById(R.id.imageReviewLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * Falls back to the capture screen when there is no image to show. showControls is false while
     * processing or saving (showProcessedImageView), which hides the action buttons and the
     * quality hints.
     */
    private void showReviewView(boolean showControls) {
        if (imageForReview == null) {
            showCaptureView();
        } else {
            Log.i(TAG, "showReviewView()");
            showPostProcessProgressBar(false);
            showMICRProgressBar(false);
            findViewById(R.id.imageReviewLayout).setVisibility(View.VISIBLE);
            if (imageForReview != null) {
                ImageView iv = (ImageView) findViewById(R.id.imageReview);
                iv.setImageBitmap(imageForReview);
                iv.setAlpha(1.0f);
                showQualityReviewViews(showControls);
            }
            findViewById(R.id.imageReviewControls).setVisibility(showControls ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showProcessedImageView() {
        showReviewView(false);
    }

    /**
     * Shows the quality hint for the current face only, and hides the backside sample, which only
     * the flip animation brings in.
     */
    private void showQualityReviewViews(boolean show) {
        View frontQualityView = findViewById(R.id.frontQualityCheckView);
        View backQualityView = findViewById(R.id.backQualityCheckView);
        View backsideView = findViewById(R.id.backsideSample);
        frontQualityView.setVisibility(show && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT ? View.VISIBLE : View.INVISIBLE);
        backQualityView.setVisibility(show && currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? View.VISIBLE : View.INVISIBLE);
        backsideView.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers this activity for frames and enables the camera. The manager steps are skipped
     * while captureManager is still null, before the first onCameraViewStarted.
     * removePreviousData=true also resets the failure count and drops the processed image;
     * PROCESSING to START passes false so that failures keep counting.
     */
    private void startCapture(boolean removePreviousData) {
        Log.i(TAG, "startCapture()");
        if (mCameraView != null) {
            mCameraView.setCvCameraViewListener(this);
            mCameraView.SetCaptureFormat(1);
            mCameraView.enableView();
        } else {
            Log.i(TAG, "startCapture: null CameraView !!!!!");
        }
        setupCaptureFromInputParameters();
        showCaptureView();
        if (captureManager != null) {
            captureManager.startCapture(removePreviousData);
        }
        if(removePreviousData){
            numFailedCaptures = 0;
            processed = null;
        }
        startCountDownTimer();
    }

    /**
     * Returns at once when exactly one of the auto and manual flags is set. With both set, or
     * neither, it cancels the timer in manual mode and otherwise starts it. When
     * DETECTION_DURATION passes without a successful post-process (which cancels the timer), the
     * manual-switch dialog is offered.
     */
    private void startCountDownTimer(){
        if( isAutoCaptureEnabled() && !isManualCaptureEnabled()
                ||
                !isAutoCaptureEnabled() && isManualCaptureEnabled()){
            // No timer start as state is either full auto or full manual
            return;
        }
        if(isManual){
            //If its manual then dont need timer already in manual
            stopCountDownTimer();
        }else {
            if (countDownTimer != null) {
                countDownTimer.start();
            } else {
                countDownTimer = new CountDownTimer(DETECTION_DURATION, DETECTION_INTERVAL) {
                    @Override
                    public void onTick(long l) {
                        // Called on every tick till DETECTION_DURATION
                    }

                    @Override
                    public void onFinish() {
                        // Called when DETECTION_DURATION gets over
                        if (!isFinishing() && !isDestroyed() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            showDialogToChangeManual();
                        }
                    }
                };
                countDownTimer.start();
            }
        }
    }

    private void stopCountDownTimer(){
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Without an intent the defaults differ from the with-intent defaults: TORCH_ON instead of
     * TORCH_AUTO. Face and two-sided values are matched ignoring case, while document kind, torch
     * and debug values must match exactly.
     */
    private void extractCaptureFromInputParameters(Intent parameters) {
        if (parameters != null) {
            String twoSidedString = parameters.getStringExtra(kTwoSidedCaptureKey);
            twoSidedCapture = (twoSidedString == null ? false : twoSidedString.equalsIgnoreCase(kTwoSidedCaptureKeyEnabled));
            String userFaceChosen = parameters.getStringExtra(kResultFaceKey);
            currentFace = kBackFace.equalsIgnoreCase(userFaceChosen) ? CheckCaptureManager.DocumentFace.FACE_BACK : CheckCaptureManager.DocumentFace.FACE_FRONT;
            setPreviewOption(parameters);
            setFrameColor(parameters);
            setFrameViewOpacity(parameters);
            setEndorsementViewOpacity(parameters);
            String desiredImageColor = parameters.getStringExtra(kResultImageColor);
            finalImageColor = desiredImageColor == null ? finalImageColor : desiredImageColor;
            percentBorder = parameters.getIntExtra(kResultPercentBorder, 0);
            compatibilityMode = parameters.getBooleanExtra(kCompatibilityMode, false);
            // Example: an extra of 10 gives 10000 ms, and an absent extra gives 15000 ms.
            DETECTION_DURATION = parameters.getIntExtra(kManualSwitchingTimeInSec,15) * 1000;

            showBorder = compatibilityMode; // the border is shown in compatibility mode

            String requestedDocumentKind = parameters.getStringExtra(kDocumentKindKey);
            documentKind =
                    kDocumentKindCard.equals(requestedDocumentKind) ? CheckCaptureManager.DocumentKind.DOC_CARD :
                            kDocumentKindCheck.equals(requestedDocumentKind) ? CheckCaptureManager.DocumentKind.DOC_CHECK :
                                    kDocumentKindPage.equals(requestedDocumentKind) ? CheckCaptureManager.DocumentKind.DOC_PAGE :
                                            CheckCaptureManager.DocumentKind.DOC_CHECK;

            String requestedTorchMode = parameters.getStringExtra(kTorchKey);
            torchMode =
                    kTorchOn.equals(requestedTorchMode) ? CheckCaptureManager.TorchMode.TORCH_ON :
                            kTorchOff.equals(requestedTorchMode) ? CheckCaptureManager.TorchMode.TORCH_OFF :
                                    kTorchAuto.equals(requestedTorchMode) ? CheckCaptureManager.TorchMode.TORCH_AUTO :
                                            CheckCaptureManager.TorchMode.TORCH_AUTO;

            // Runs after torchMode is decided. The flash switch is checked for ON and AUTO and
            // unchecked only for OFF.
            handleStateOfTorchToggle();
            // Runs after the switch's checked state is set, so switchColor picks the matching
            // track color.
            setToggleColors(parameters);
            String micrAnalysisMode = parameters.getStringExtra(kMicrAnalysisModeKey);
            // MICR analysis needs a check on the front face, plus either two-sided mode or a mode
            // that is absent or enabled. Example: single-sided front with MicrAnalysisDisabled
            // gives false, while two-sided front with the same value gives true.
            boolean enableMicrAnalysisInSingleCaptureMode = (micrAnalysisMode == null || kMicrAnalysisEnabled.equals(micrAnalysisMode))
                    && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;
            boolean enableMicrAnalysisInTwoSidedCaptureMode = twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;
            micrAnalysisEnabled = documentKind == CheckCaptureManager.DocumentKind.DOC_CHECK
                    && (enableMicrAnalysisInTwoSidedCaptureMode || enableMicrAnalysisInSingleCaptureMode);

            String requestedDebugMode = parameters.getStringExtra(kDebugModeKey);
            debugMode = requestedDebugMode == null ? debugMode : requestedDebugMode;
            showDiagnostics = !kDebugModeNone.equals(debugMode);
            int suggestedImageWidth = parameters.getIntExtra(kDocumentSizeWidth, (int) finalSize.width);
            // COLOR output is capped at 840 pixels wide. COLOR with width 1200 gives 840x420, and
            // BW with width 1200 gives 1200x600.
            suggestedImageWidth = kColorColor.equals(finalImageColor) && suggestedImageWidth > 840 ? 840 : suggestedImageWidth;
            finalSize = new Size(suggestedImageWidth, (int) (0.5 * suggestedImageWidth));
            // Decoded last, so a supplied image makes start() open STATE_REVIEW with every setting
            // above already applied.
            setupImageForReview(parameters.getByteArrayExtra(kReviewImageBitmapKey));
        } else {
            // Default values
            currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
            finalImageColor = kColorBW;
            torchMode = CheckCaptureManager.TorchMode.TORCH_ON;
            documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on an unrecognised string. The catch logs
     * it, so colors parsed before the failure are kept and later ones keep their defaults.
     */
    private void setToggleColors(Intent parameters) {
        try {
            String thumbToggleColor = parameters.getStringExtra(kColorThumbKey);
            colorThumb = Color.parseColor(thumbToggleColor == null ? CheckCaptureToggleColor.CHECK_CAPTURE_THUMB_DEFAULT : thumbToggleColor);

            String trackActiveColor = parameters.getStringExtra(kColorTrackActiveKey);
            colorTrackActive = Color.parseColor(trackActiveColor == null ? CheckCaptureToggleColor.CHECK_CAPTURE_TRACK_ACTIVE_DEFAULT : trackActiveColor);

            String trackInactiveColor = parameters.getStringExtra(kColorTrackInactiveKey);
            colorTrackInactive = Color.parseColor(trackInactiveColor == null ? CheckCaptureToggleColor.CHECK_CAPTURE_TRACK_INACTIVE_DEFAULT : trackInactiveColor);

            SwitchCompat flashToggle = findViewById(R.id.flashButton);
            switchColor(flashToggle, flashToggle.isChecked());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to green when no color is given. A parse failure leaves colorFrameScalar at its
     * previous value.
     */
    private void setFrameColor(Intent parameters) {
        try {
            int frameColor;
            String color = parameters.getStringExtra(kColorFrameKey);
            if (color == null) {
                frameColor = Color.GREEN;
            } else {
                frameColor = Color.parseColor(color);
            }
            colorFrameScalar = new Scalar(Color.red(frameColor), Color.green(frameColor), Color.blue(frameColor), Color.alpha(frameColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setEndorsementViewOpacity(Intent parameters) {
        this.colorOpacityEndorseInPercentage = parameters.getIntExtra(kColorOpacityPercentageEndorsementViewKey, 40);
    }

    /**
     * Integer arithmetic converts a percentage to 0-255: 100 gives 255 and 40 gives 102.
     */
    private void setFrameViewOpacity(Intent parameters) {
        this.colorOpacityFrame = (parameters.getIntExtra(kColorOpacityPercentageFrameViewKey, 50)*255)/100;
    }

    private void setPreviewOption(Intent parameters) {
        this.wantsPreview = parameters.getBooleanExtra(kPreviewOptionKey, true);
    }

    private void setFontFamily(Intent parameters) {
        CheckCaptureTextView.fontFamily = parameters.getStringExtra(kCheckCaptureFontFamily);
    }

    /**
     * BitmapFactory.decodeByteArray returns null for data it cannot decode, which leaves
     * imageForReview null and the session starting in capture.
     */
    private void setupImageForReview(byte[] reviewImageBitmapData) {
        if (reviewImageBitmapData != null) {
            imageForReview = BitmapFactory.decodeByteArray(reviewImageBitmapData, 0, reviewImageBitmapData.length);
        }
    }

    /**
     * A manual frame is written to its file right away, because SAVE to END writes files only for
     * automatic captures.
     */
    private void setupManualImageForReview(Bitmap reviewImageBitmap) {
        if (reviewImageBitmap != null) {
            imageForReview = reviewImageBitmap;
            saveManualCapturedImageForFace(reviewImageBitmap);
        }
    }

    private void handleStateOfTorchToggle() {
        SwitchCompat torchToggleButton = (SwitchCompat) findViewById(R.id.flashButton);
        torchToggleButton.setChecked(torchMode != CheckCaptureManager.TorchMode.TORCH_OFF);
    }

    private void setIsSupportTest(boolean isSupportTestRequested){
        isSupportTestEnabled = isSupportTestRequested;
    }

    /**
     * Maps the string settings to manager enums. It does nothing while captureManager is null,
     * which is why onCameraViewStarted calls it again after creating the manager. MICR analysis is
     * always requested from the manager; micrAnalysisEnabled only decides which MICR values are
     * kept and returned.
     */
    private void setupCaptureFromInputParameters() {
        CheckCaptureManager.OutputColor outputColor = kColorColor.equals(finalImageColor) ? CheckCaptureManager.OutputColor.COLOR_COLOR :
                kColorGray.equals(finalImageColor) ? CheckCaptureManager.OutputColor.COLOR_GRAY :
                        CheckCaptureManager.OutputColor.COLOR_BW;
        Conditions.DebugStage debugStage = kDebugModeCanny.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_CANNY :
                kDebugModeDiagnostics.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS :
                        kDebugModeLines.equals(debugMode) ? Conditions.DebugStage.DBG_STAGE_LINES :
                                Conditions.DebugStage.DBG_STAGE_NONE;
        if (captureManager != null) {
            captureManager.setFace(currentFace);
            captureManager.setOutputColor(outputColor);
            captureManager.showBorder(showBorder);
            captureManager.setDebugStage(debugStage);
            captureManager.setDocumentKind(documentKind);
            captureManager.setTorchMode(torchMode);
            captureManager.setMicrAnalysisMode(true);
        }
    }

    private void stopCapture() {
        if (captureManager != null) {
            captureManager.stopCapture();
        }
    }

    /**
     * Stops frames, manager capture and the timer together before the manual-switch dialog is
     * shown.
     */
    private void stopCameraFrame(){
        if (mCameraView != null) {
            mCameraView.disableView();
        }
        stopCapture();
        stopCountDownTimer();
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // Turns the torch off before disabling the view so the light does not stay on while
        // paused. showSettingsView also calls this method directly.
        if (mCameraView != null) {
            mCameraView.turnOnTorch(false);
            mCameraView.disableView();
        }
        if (captureManager != null) {
            captureManager.onPause();
        }
    }

    /**
     * Opens the default camera through the legacy Camera API only to read its focus mode.
     * Camera.open() returns null when there is no back-facing camera. The camera is released
     * before returning, so the OpenCV view can open it later.
     */
    private boolean hasCameraModes(){
        boolean cameraModesExist = false;
        Camera camera = Camera.open();
        if (camera != null) {
            cameraModesExist = camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
                    camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        if (camera != null) {
            camera.release();
        }
        return cameraModesExist;
    }

    /**
     * Resetting state to STATE_START first makes changeState apply the START row no matter where
     * an earlier session stopped, for example after returning from settings.
     */
    private void start(){
        if (captureManager != null) {
            captureManager.onResume();
        }
        state = State.STATE_START;
        changeState(imageForReview == null ? State.STATE_CAPTURE : State.STATE_REVIEW);
    }

    /**
     * The listener ignores the bytes it receives. The saved image is the current preview frame,
     * which onCameraFrame converts in processManualCapturedImage.
     */
    private void captureImage(){
        captureManager.captureFrame(new ImageCaptureListener() {
            @Override
            public void onPictureTaken(byte[] bytes) {

            }
        });
    }

    /**
     * Runs on the camera thread and converts a clone of the frame into a bitmap. The state is set
     * directly before posting so that the posted change meets the PROCESSING to REVIEW or SAVE to
     * END row of changeState.
     */
    private void processManualCapturedImage(Mat capturedMatFrame){
        Bitmap capturedBitmap = capturedManualBitmap(capturedMatFrame.clone());
        if(capturedBitmap == null){
            return;
        }
        if(wantsPreview){
            this.setupManualImageForReview(capturedBitmap);
            state = State.STATE_PROCESSING;
            changeStateFromNonUI(State.STATE_REVIEW);
        }else {
            this.saveManualCapturedImageForFace(capturedBitmap);
            state = State.STATE_SAVE;
            changeStateFromNonUI(State.STATE_END);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Activity.checkSelfPermission exists only from API 23, hence the version check. Calling
        // onResume directly starts the session now that needsPermissionCheck is false.
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                //got permission
                hidePermissionDialog();
                needsPermissionCheck = false;
                onResume();
            } else {
                //not allowed
                showPermissionAlert();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // When the request is cancelled the result arrays are empty. After a grant, a device
            // whose camera reports neither auto nor continuous-video focus is turned away and the
            // activity finishes.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!hasCameraModes()) {
                        Toast.makeText(this, "Device not supported: missing focus capability.", Toast.LENGTH_LONG).show();
                        this.finish();
                        return;
                    }
                    needsPermissionCheck = false;
                    // Starts directly, because onResume may already have run while
                    // needsPermissionCheck was still true.
                    start();

                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    showPermissionAlert();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Without the native libraries no frame can be processed, so the activity finishes at once
        // with a toast.
        if (!mLibrariesLoaded) {
            Toast.makeText(this, "Check Capture not supported on this device.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // The session starts here only when permission is already known; otherwise the permission
        // callbacks start it.
        if (!needsPermissionCheck) {
            start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        // Stops the manager before release() frees it and the camera view.
        stopCapture();
        release();
    }

    /**
     * Already granted clears the flag so onResume starts the session; otherwise the system dialog
     * is requested and its answer comes back in onRequestPermissionsResult.
     */
    private void requestPermission() {
        if (needsPermissionCheck) {
            int permission_state = 0;
            try {
                permission_state = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            } catch (Exception e) {
            }
            if (permission_state == PackageManager.PERMISSION_GRANTED) {
                // Camera permission is already granted.
                needsPermissionCheck = false;
            } else {
                // Request permission to use camera since we don't have it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
                // MY_PERMISSIONS_REQUEST_CAMERA is an app-defined int constant.
                // The callback method gets the result of the request.
            }
        }
    }

    /**
     * Does nothing while the system permission screen is on top, and shows an existing dialog
     * again instead of building a new one. Yes opens the app settings, and no finishes the
     * activity.
     */
    private void showPermissionAlert() {
        // if dialog is already visible, return
        if (isPermissionDialogOpen()) {
            return;
        }

        if (dialog != null) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
            return;
        }
        dialog = new android.app.AlertDialog.Builder(this)
                .setTitle("Camera permission required")
                .setMessage("App needs needs permission of camera to capture check image. Please allow access to camera.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goToAppSetting();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        CheckCaptureActivity.this.finish();
                    }
                })
                .show();
    }

    private void hidePermissionDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Both flags are read from the launching intent on every call, defaulting to true when the
     * extra is absent.
     */
    private boolean isAutoCaptureEnabled(){
        Intent parameters = getIntent();
        return parameters.getBooleanExtra(kAutoCaptureEnabled, true);
    }
    private boolean isManualCaptureEnabled(){
        Intent parameters = getIntent();
        return parameters.getBooleanExtra(kManualCaptureEnabled, true);
    }
    /**
     * Offered only when nothing has been processed yet. The camera is stopped first and the dialog
     * cannot be dismissed without a choice. Choosing manual sets isManual and, after 200 ms, shows
     * the camera icon and restarts capture; retry stays in auto and restarts capture, which also
     * restarts the timer.
     */
    private void showDialogToChangeManual(){
        if (processed == null) {
            if(!this.isFinishing()) {
                stopCameraFrame();
                android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.contours_alert))
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.alert_msg_to_capture_manual))
                        .setPositiveButton(getString(R.string.contours_use_manually), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                isManual = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showCameraIconAndManualGuidanceText(true);
                                        startCapture(true);
                                    }
                                },200);

                            }
                        })
                        .setNegativeButton(getString(R.string.contours_retry), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                isManual = false;
                                startCapture(true);
                            }
                        });
                if (!this.isFinishing() || !this.isDestroyed()) {
                    dialog = dialogBuilder.show();
                }
            }
        }
    }

    /**
     * Compares the class name of the top activity in the running task with the system permission
     * grant screen. Any exception, such as an empty task list, gives false.
     */
    private boolean isPermissionDialogOpen() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo taskInfo = am.getRunningTasks(1).get(0);

            if (taskInfo.topActivity != null) {
                String name = taskInfo.topActivity.getClassName();
                return name.equals("com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens this app's details page in system settings; onActivityResult receives the return with
     * REQUEST_PERMISSION_SETTING.
     */
    private void goToAppSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Swaps the captured front image for the backside sample with the flip animator pair. The
     * camera distance is display density times 8000, for example 16000 at density 2.
     */
    private void flipCapturedImage() {
        final View reviewedImageView = findViewById(R.id.imageReview);
        final View backsideSampleImageView = findViewById(R.id.backsideSample);

        // A large camera distance avoids clipping at the end of the flip animation
        float scale = getApplicationContext().getResources().getDisplayMetrics().density*8000;
        reviewedImageView.setCameraDistance(scale);
        backsideSampleImageView.setCameraDistance(scale);
        mSetLeftIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentFace = CheckCaptureManager.DocumentFace.FACE_BACK;
                startCapture(true);
                // At this point state is STATE_END, which has no row in changeState, so the posted
                // change only sets STATE_CAPTURE. onCameraFrame needs that state to resume
                // processing the back face.
                changeStateFromNonUI(State.STATE_CAPTURE);
            }
        });
        mSetRightOut.setTarget(reviewedImageView);
        mSetLeftIn.setTarget(backsideSampleImageView);
        mSetRightOut.start();
        mSetLeftIn.start();
    }

    /**
     * The renderer is sized in view pixels: a 1280x720 frame with scale 1.5 gives 1920x1080. The
     * manager is built once, with the frame size and the settings from the intent.
     */
    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.i(TAG, "onCameraViewStarted: size=" + width + "x" + height);
        float scale = mCameraView.getScale();
        int scaledViewWidth = (int) (width * scale);
        int scaledViewHeight = (int) (height * scale);

        mTotalRotation = mCameraView.getCameraDisplayOrientation(90);

        if (captureManager == null) {
            ViewParent parentView = mCameraView.getParent();
            CaptureViewRenderer renderer = new CaptureViewRenderer(parentView, scaledViewWidth, scaledViewHeight);
            AndroidFileLocator locator = new AndroidFileLocator(this.getAssets());
            captureManager = new CheckCaptureManager(locator, renderer, mCameraView, width, height, documentKind, colorFrameScalar, colorOpacityFrame);
            captureManager.setShutterSound(mShutterSound);
            captureManager.setEndorsementBackgroundColorOpacity(colorOpacityEndorseInPercentage); // Set the endorsement view background opacity
            setupCaptureFromInputParameters();
            diagnosticsManager = new DiagnosticsManager(scaledViewWidth, scaledViewHeight);
        }
        // When startCapture ran before the manager existed, its manager call was skipped, so
        // capture is started here.
        if (state == State.STATE_CAPTURE) {
            captureManager.startCapture(true);
        }
    }

    /**
     * Stops capture but keeps the manager so release() can free it when the activity is destroyed.
     */
    @Override
    public void onCameraViewStopped() {
        if (captureManager != null) {
            stopCapture();
            // Keep a reference of capture manager to release it when finish is called
        }
    }

    /**
     * Runs on the camera thread for every preview frame; the Mat it returns is drawn on screen. In
     * manual mode a pending camera-icon tap captures this frame.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        long startTime = System.currentTimeMillis();
        boolean converged = false;
        Mat inputImage = inputFrame.rgba();

        if (isManual) {
            captureManager.applyConditions(inputImage);
            if (isCaptureClicked) {
                isCaptureClicked = false;

                // start capture
                captureImage();
                processManualCapturedImage(inputImage);
            }
            return inputImage;
        }else {
            // Process frame
            if ((state == State.STATE_CAPTURE) && inputImage.channels() == 4 && captureManager != null) {

                // Handle image rotation if needed.
                if (mTotalRotation != 0) {
                    // Rotates about the frame center and keeps the frame size, for example a
                    // 1280x720 frame rotated by 180 degrees turns about (640, 360).
                    Size size = mCameraView.getCameraFrameSize();
                    Point center = new Point(size.width / 2, size.height / 2);
                    Mat matrix = Imgproc.getRotationMatrix2D(center, mTotalRotation, 1.0);
                    Mat rotatedImage = new Mat();
                    Imgproc.warpAffine(inputImage, rotatedImage, matrix, size);
                    inputImage = rotatedImage;
                }

                converged = captureManager.processFrame(inputImage);

                if (showDiagnostics) {
                    diagnosticsManager.processFrame(inputImage);
                }
            }

            //Handle manual switch from MICR analysis at a regular interval if the alignment is converged
            if(captureManager.isCheckClosed()){
                checkMicrString();
            }
        }

        // Posts the change because this runs off the UI thread. Several converged frames may post
        // before the first post runs, but later ones meet a PROCESSING to PROCESSING pair, which
        // has no row.
        if (converged && state == State.STATE_CAPTURE) {
            changeStateFromNonUI(State.STATE_PROCESSING);
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Total onCameraFrame processing time                     : " + (endTime - startTime) + " msec");

        return inputImage;
    }
    /**
     * Starts a worker for the front face when isAtLeastLevel is false and no earlier worker is
     * pending. Each empty MICR read adds one; at micrProcessingThreshold (40) the count resets and
     * the turn guidance appears.
     */
    private void checkMicrString (){
        if (!captureManager.isAtLeastLevel() && (currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) && !isMicrProcessing) {
            isMicrProcessing = true;
            new Thread(){
                @Override
                public void run() {
                    if(captureManager.getMicrString().isEmpty()){
                        countMicrProcessing++;
                    }
                    if(countMicrProcessing >= micrProcessingThreshold){
                        countMicrProcessing = 0;
                        showGuidanceToTurnCheck();
                    }
                    isMicrProcessing = false;
                }
            }.start();

        }
    }

    /**
     * Called from worker threads, so the view updates are posted to the UI thread. The text
     * depends on the face, and a second post hides it 2000 ms later.
     */
    public void showGuidanceToTurnCheck(){
        // Show the guidance, then hide it again after two seconds
        turnFlipGuidance.post(new Runnable() {
            @Override
            public void run() {

                final String guidance = currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT ?
                        getResources().getString(R.string.turn_check_to_capture_front) : getResources().getString(R.string.turn_check_to_capture_back);
                turnFlipGuidance.setText(guidance);
                turnFlipGuidance.setVisibility(View.VISIBLE);
            }
        });
        turnFlipGuidance.postDelayed(new Runnable() {
            @Override
            public void run() {
                turnFlipGuidance.setVisibility(View.GONE);
            }
        }, 1000 * 2);
    }

    /**
     * Posts through the camera view's handler, so changes from the camera or worker threads run on
     * the UI thread in the order they were posted.
     */
    private void changeStateFromNonUI(final State newState) {
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                changeState(newState);
            }
        });
    }

    private String currentFaceLabel() {
        return currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? "Back" : "Front";
    }

    /**
     * Transition table keyed on the current state, then on the requested one. Pairs with no case
     * run no side effects, but state is still overwritten with newState after the switch. A
     * transition that sets done stops capture, then either flips to the back face (a two-sided
     * front that is not cancelled) or sets the result and finishes.
     */
    private void changeState(State newState) {
        boolean done = false;
        switch (state) {
            case STATE_START:
                switch (newState) {
                    case STATE_CAPTURE:
                        // A fresh session starts counting takes from one and clears leftover
                        // failed-capture and image screens before starting.
                        numTakes = 1;
                        hideFailedCaptureView();
                        hideReviewView();
                        startCapture(true);
                        break;
                    case STATE_REVIEW:
                        hideCaptureView();
                        showReviewView(true);
                        break;
                    case STATE_CANCELLED:
                        resultCode = RESULT_CANCELED;
                        done = true;
                        break;
                }
                break;
            case STATE_CAPTURE:
                switch (newState) {
                    case STATE_PROCESSING:
                        showPostProcessProgressBar(true);
                        // The progress bar shows while the worker runs, and the worker's result
                        // comes back as a posted START, REVIEW or SAVE.
                        postProcessInBackground();
                        break;
                    case STATE_CANCELLED:
                        resultCode = RESULT_CANCELED;
                        done = true;
                        break;
                }
                break;
            case STATE_PROCESSING:
                switch (newState) {
                    case STATE_START:
                        // Below the threshold capture restarts while keeping the failure count,
                        // and newState is rewritten so that state ends as STATE_CAPTURE instead of
                        // STATE_START.
                        numFailedCaptures++;
                        if (numFailedCaptures >= kFailedCaptureThreshold) {
                            stopCapture();
                            hideCaptureView();
                            showFailedCaptureView();
                        } else {
                            startCapture(false);
                            newState = State.STATE_CAPTURE;
                        }
                        break;
                    case STATE_SAVE:
                        // Converts the processed Mat for display without action buttons, then
                        // posts END. Because state becomes SAVE, the posted END hits SAVE to END,
                        // which writes the files.
                        showMICRProgressBar(true);
                        saveCaptureMatToReviewImage();
                        showProcessedImageView();
                        changeStateFromNonUI(State.STATE_END);
                        break;
                    case STATE_CANCELLED:
                        resultCode = RESULT_CANCELED;
                        done = true;
                        break;
                    case STATE_REVIEW:
                        // Manual frames already set imageForReview in processManualCapturedImage,
                        // so only automatic captures convert the processed Mat here.
                        if (!isManual) {
                            // For manual capture save made then bitmap of mat and then save that bitmap.
                            // For auto capture not able to perform flip after saving, So save first then show view
                            saveCaptureMatToReviewImage();
                        }
                        hideCaptureView();
                        showReviewView(true);
                        break;
                }
                break;
            case STATE_REVIEW:
                switch (newState) {
                    case STATE_CAPTURE:
                        // A retake clears any pending camera-icon tap and resets the manager
                        // before frames are processed again.
                        numTakes++;
                        hideReviewView();
                        isCaptureClicked = false;
                        startCapture(true);
                        if (captureManager != null) {
                            captureManager.resetForCapture();
                        }
                        break;
                    case STATE_SAVE:
                        // The files are not written here; the posted END meets SAVE to END, which
                        // writes them from the processed Mat kept since PROCESSING to REVIEW.
                        showMICRProgressBar(true);
                        changeStateFromNonUI(State.STATE_END);
                        break;
                    case STATE_CANCELLED:
                        resultCode = RESULT_CANCELED;
                        done = true;
                        break;
                }
                break;
            case STATE_SAVE:
                switch (newState) {
                    case STATE_END:
                        if (!isManual) {
                            // saveCapturedImageForFace consumes processed, and processedBitonal
                            // when it is set, because it releases them after writing.
                            saveCapturedImageForFace();
                        }
                        // Manual captures are already saved right after capture
                        done = true;
                        break;
                    case STATE_CANCELLED:
                        resultCode = RESULT_CANCELED;
                        done = true;
                        break;
                }
                break;
        }
        // Assigned after the switch, so each case sees the old state; transitions posted from a
        // case run later and see the new one.
        state = newState;
        if (done) {
            stopCapture();

            // In two-sided mode the front face only triggers the flip, unless cancelled. The result
            // is set, and the activity finishes, after the back face.
            if (newState != State.STATE_CANCELLED && twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
                continueToBacksideCapture();
            } else {
                // The result must be set before finish() so the calling activity receives the URIs
                // and MICR values.
                hideCaptureView();
                setActivityResult();
                finish();
            }
        }
    }

    private void postProcessInBackground() {
        if (isPostProcessing) {
            return;
        }
        isPostProcessing = true;
        // micrAnalysisEnabled is copied when the worker is created, so a later change cannot
        // affect this capture.
        final boolean hasMicrAnalysis = micrAnalysisEnabled;
        Thread processorThread = new Thread(new Runnable() {
            public void run() {
                // Front face with MICR analysis stores the MICR values. A back face whose MICR
                // string is not empty is rejected in either mode. Otherwise single-sided captures
                // clear the values, and a two-sided back face keeps the front's values for
                // makeResult.
                if (postProcessImage()) {
                    if (captureManager != null && hasMicrAnalysis && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
                        micrString = captureManager.getMicrString();
                        micrChecksum = captureManager.isMicrChecksumGood();
                        micrConfidence = captureManager.getMicrConfidence();
                    } else if (captureManager != null && currentFace == CheckCaptureManager.DocumentFace.FACE_BACK
                            && !captureManager.getMicrString().isEmpty()) {
                        // A back face that yields a MICR line is the front: reject it.
                        isPostProcessing = false;
                        captureFailed();
                        showGuidanceToTurnCheck();
                        return;
                    } else if (!twoSidedCapture) {
                        // A two-sided capture keeps the front's MICR values for the back.
                        micrString = null;
                        micrChecksum = false;
                        micrConfidence = 0.0;
                    }
                    captureSucceeded();
                } else {
                    captureFailed();
                }
                isPostProcessing = false;
            }
        });
        processorThread.start();
    }

    /**
     * Hides the action buttons and quality hints so that only the flip animation is visible.
     */
    private void continueToBacksideCapture() {
        findViewById(R.id.imageReviewControls).setVisibility(View.INVISIBLE);
        findViewById(R.id.frontQualityCheckView).setVisibility(View.INVISIBLE);
        findViewById(R.id.backQualityCheckView).setVisibility(View.INVISIBLE);
        flipCapturedImage();
    }

    /**
     * PROCESSING to START counts the failure and restarts capture, or shows the failed-capture
     * screen at the threshold.
     */
    private void captureFailed() {
        changeStateFromNonUI(State.STATE_START);
    }

    /**
     * Decides what happens to a processed frame. hasMicr rejects a single-sided back face that
     * yields a MICR string longer than 4 characters. noMicr rejects a front face with a bad
     * checksum when MICR analysis is on. Either rejection goes to STATE_START, which counts a failure and restarts
     * capture. Otherwise the image goes to review when preview is wanted and to save when it is
     * not. Example: front face, good checksum, preview on gives STATE_REVIEW; the same with
     * preview off gives STATE_SAVE.
     */
    private void captureSucceeded() {
        boolean checksumGood = this.micrChecksum;
        // Needs more than four characters: "1234" gives false and "12345" gives true. A null
        // string gives false.
        boolean goodMicrStringReturned = (micrString == null || micrString.length() <= 4) ? false : true;
        boolean noMicr = currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT && !checksumGood && micrAnalysisEnabled;
        // Fail if microstring returned on back face; in two-sided mode micrString is the front's.
        boolean hasMicr = currentFace == CheckCaptureManager.DocumentFace.FACE_BACK && goodMicrStringReturned && !twoSidedCapture;
        boolean shouldShowPreview = wantsPreview;
        boolean shouldReview = false;
        boolean isSave = false;
        if (numFailedCaptures == kFailedCaptureThreshold -1) {
            shouldReview = true;
        } else {
            if (hasMicr) {
                shouldReview = false;
                isSave = false;
            } else if (noMicr && !shouldShowPreview) {
                shouldReview = false;
                isSave = false;
            } else if (shouldShowPreview || noMicr || hasMicr) {
                shouldReview = shouldShowPreview && !noMicr && !hasMicr;
                isSave = false;
            } else {
                shouldReview = false;
                isSave = true;
            }
        }
        State newState;
        if (shouldReview) {
            newState = State.STATE_REVIEW;
        } else if (isSave) {
            newState = State.STATE_SAVE;
        } else {
            newState = State.STATE_START;
        }
        // The shutter sounds only for an accepted capture, never for a rejection that restarts
        // capture.
        if(newState != State.STATE_START){
            captureManager.playShutterSound();
        }
        changeStateFromNonUI(newState);
    }

    /**
     * True for a single-sided capture or once the back face is being captured.
     */
    private boolean allCapturesFinished() {
        return !twoSidedCapture || currentFace == CheckCaptureManager.DocumentFace.FACE_BACK;
    }

    /**
     * Writes the main PNG and, for non-BW automatic captures, a separate bitonal PNG. The file
     * names are fixed per face, so every session overwrites the previous files for that face.
     */
    private void saveCapturedImageForFace() {
        URI fileURI;
        fileURI = uriForFace(currentFace, false);
        Bitmap bm = capturedBitmap();
        writeBitmapToFile(bm, fileURI.getPath());
        if (!kColorBW.equals(finalImageColor) && !isManual) {
            fileURI = uriForFace(currentFace, true);
            bm = capturedBitonalBitmap();
            writeBitmapToFile(bm, fileURI.getPath());
        }
    }

    /**
     * Writes the full-resolution manual frame under the same file name as an automatic capture of
     * that face.
     */
    private void saveManualCapturedImageForFace(Bitmap capturedBitmap) {
        URI fileURI;
        fileURI = uriForFace(currentFace, false);
        writeBitmapToFile(capturedBitmap, fileURI.getPath());
    }

    private void setActivityResult() {
        Intent results = makeResult();
        setResult(resultCode, results);
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish()");
    }

    /**
     * Height follows the processed aspect ratio: a 1600x1000 (cols x rows) result with width 840
     * gives 840 x 525. The Mat is released after resizing, so a second call returns null. RGB_565
     * stores 16 bits per pixel with no alpha.
     */
    private Bitmap capturedBitmap() {
        if (processed != null) {

            double proportionHW = (double) processed.rows() / (double) processed.cols();

            finalSize.height = proportionHW * finalSize.width;
            Mat resizedImage = new Mat();
            Imgproc.resize(processed, resizedImage, finalSize);

            processed.release();
            processed = null;
            Bitmap bm = Bitmap.createBitmap(resizedImage.cols(), resizedImage.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(resizedImage, bm);

            return bm;
        } else {
            Log.d(TAG, "storeCapturedBitmap: processed is null");
            return null;
        }
    }

    /**
     * Same resizing as capturedBitmap, applied to the bitonal Mat, and it also mutates
     * finalSize.height. It returns null for BW output.
     */
    private Bitmap capturedBitonalBitmap() {
        if (processedBitonal != null && !kColorBW.equals(finalImageColor)) {

            double proportionHW = (double) processedBitonal.rows() / (double) processedBitonal.cols();

            finalSize.height = proportionHW * finalSize.width;
            Mat resizedImage = new Mat();
            Imgproc.resize(processedBitonal, resizedImage, finalSize);

            processedBitonal.release();
            processedBitonal = null;
            Bitmap bm = Bitmap.createBitmap(resizedImage.cols(), resizedImage.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(resizedImage, bm);

            return bm;
        } else {
            Log.d(TAG, "storeCapturedBitmap: processed is null");
            return null;
        }
    }

    /**
     * Keeps the frame's own resolution; unlike the automatic path, no resize to finalSize is done.
     */
    private Bitmap capturedManualBitmap(Mat capturedMatFrame) {
        if (capturedMatFrame != null) {
            Bitmap bm = Bitmap.createBitmap(capturedMatFrame.cols(), capturedMatFrame.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(capturedMatFrame, bm);
            return bm;
        } else {
            Log.d(TAG, "storeCapturedBitmap: capturedMatFrame is null");
            return null;
        }
    }

    /**
     * The PNG quality argument has no effect because PNG is lossless. A null bitmap throws
     * NullPointerException inside the inner try, which is logged; the stream is still closed in
     * finally.
     */
    private void writeBitmapToFile(Bitmap finalBitmap, String image_path) {
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(image_path);
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the post-processing worker and uses the current size of the image view as the target
     * for the manager. A successful result cancels the countdown so the manual-switch dialog does
     * not appear.
     */
    private boolean postProcessImage() {
        View reviewLayout = findViewById(R.id.imageReviewLayout);
        Size reviewSize = new Size(reviewLayout.getWidth(), reviewLayout.getHeight());
        Log.i(TAG, "imageReviewLayout view is " + (int) reviewSize.width + " x " + (int) reviewSize.height);
        ImageView iv = (ImageView) findViewById(R.id.imageReview);
        Size viewSize = new Size(iv.getWidth(), iv.getHeight());
        Log.i(TAG, "imageReview view is " + (int) viewSize.width + " x " + (int) viewSize.height);
        processed = captureManager.postProcess(viewSize);
        if (!kColorBW.equals(finalImageColor)) {
            this.processedBitonal = captureManager.postProcessBitonalImage(viewSize, compatibilityMode);
        }

        boolean processedImage = (processed != null);
        // A non-null processed Mat is the only success test; a bitonal failure does not fail the
        // capture.
        if (processedImage) {
            stopCountDownTimer();
        }

        return processedImage;
    }

    /**
     * Converts without releasing the Mats, so capturedBitmap can still resize and save them after
     * the image is shown.
     */
    private void saveCaptureMatToReviewImage() {
        if (processed != null) {
            Log.i(TAG, "processed image is " + processed.cols() + " x " + processed.rows());
            imageForReview = Bitmap.createBitmap(processed.cols(), processed.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(processed, imageForReview);
        }

        if (processedBitonal != null && !kColorBW.equals(finalImageColor)) {
            bitonalImageForReview = Bitmap.createBitmap(processedBitonal.cols(), processedBitonal.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(processedBitonal, bitonalImageForReview);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancelLayoutReview) {
            changeState(State.STATE_CANCELLED);
        } else if (view.getId() == R.id.retakeLayoutReview) {
            changeState(State.STATE_CAPTURE);
        } else if (view.getId() == R.id.useLayoutReview) {
            changeState(State.STATE_SAVE);
        } else if (view.getId() == R.id.previewButton) {
            this.wantsPreview = ((SwitchCompat) view).isChecked();
        } else if (view.getId() == R.id.flashButton) {
            // Switching on restores TORCH_AUTO rather than TORCH_ON, and the track is re-tinted
            // for the new state.
            SwitchCompat toggleButton = (SwitchCompat) view;
            changeFlashMode(toggleButton.isChecked());
            switchColor((SwitchCompat) findViewById(R.id.flashButton), toggleButton.isChecked());
        } else if (view.getId() == R.id.cameraIcon) {
            // The frame is captured later by onCameraFrame when it sees the flag, while the
            // shutter sound plays at once.
            isCaptureClicked = true;
            captureManager.playShutterSound();
        } else if (view.getId() == R.id.cancelLayout) {
            changeState(State.STATE_CANCELLED);
        } else if (view.getId() == R.id.infoCaptureButton) {
            showSettingsView();
        } else if (view.getId() == R.id.settingsDoneButton) {
            closeSettingsView();
        } else if (view.getId() == R.id.failedCaptureDoneButton) {
            closeFailedCaptureView();
        } else if (view.getId() == R.id.failedCaptureRetryButton) {
            changeState(State.STATE_CAPTURE);
        }
    }

    /**
     * Reports the face and the final capture mode. Two-sided captures return all four URIs;
     * single-sided ones return the pair for the captured face. MICR extras are added only when
     * analysis was enabled for this session.
     */
    private Intent makeResult() {
        Intent intent = new Intent();

        intent.putExtra(kResultFaceKey, (currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? kBackFace : kFrontFace));
        intent.putExtra(CheckCaptureActivity.kManualCaptureEnabled, isManual);
        intent.putExtra(CheckCaptureActivity.kAutoCaptureEnabled, !isManual);

        if (twoSidedCapture) {
            intent.putExtra(kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT, false).toString());
            // With BW output or manual capture the bitonal key gets the main file's URI. For
            // example, BW front gives FrontFaceImage under both front keys.
            intent.putExtra(kResultFrontBitonalImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT, (!kColorBW.equals(finalImageColor) && !isManual)).toString());
            intent.putExtra(kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK, false).toString());
            intent.putExtra(kResultBackBitonalImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK, (kColorBW.equals(finalImageColor) || isManual) ? false : true).toString());
        } else if (currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
            intent.putExtra(CheckCaptureActivity.kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT, false).toString());
            intent.putExtra(CheckCaptureActivity.kResultFrontBitonalImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT, (kColorBW.equals(finalImageColor) || isManual) ? false : true).toString());
        } else {
            intent.putExtra(CheckCaptureActivity.kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK, false).toString());
            intent.putExtra(CheckCaptureActivity.kResultBackBitonalImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK, (kColorBW.equals(finalImageColor) || isManual) ? false : true).toString());
        }

        if (micrAnalysisEnabled) {
            intent.putExtra(kResultMicrKey, micrString);
            intent.putExtra(kResultMicrChecksumKey, micrChecksum);
            intent.putExtra(kResultMicrConfidenceKey, micrConfidence);
        }

        return intent;
    }

    /**
     * Builds a path in the app's private files directory with no extension: FrontFaceImage,
     * BackFaceImage, or either name with Bitonal appended, for example BackFaceImageBitonal.
     */
    private URI uriForFace(CheckCaptureManager.DocumentFace face, boolean bitonal) {
        URI imageURI;
        File outputFile = null;
        File outputDir = super.getFilesDir();
        String filename = (face.equals(CheckCaptureManager.DocumentFace.FACE_FRONT)) ? "FrontFaceImage" : "BackFaceImage";
        filename = bitonal ? (filename + "Bitonal") : filename;
        outputFile = new File(outputDir, filename);
        imageURI = outputFile.toURI();
        return imageURI;
    }

    /**
     * Slides to the settings page and calls onPause directly, which turns the torch off and stops
     * the camera while settings are shown.
     */
    private void showSettingsView() {
        flipper.setInAnimation(inFromRightAnimation());
        flipper.setOutAnimation(outToLeftAnimation());
        flipper.showNext();
        this.onPause();
    }

    /**
     * MULTIPLY tints the switch drawables. The thumb always gets colorThumb and the track takes
     * the active or inactive color from the switch state.
     */
    private void switchColor(SwitchCompat toggle, boolean isSwitchON) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toggle.getThumbDrawable().setColorFilter(colorThumb, PorterDuff.Mode.MULTIPLY);
            toggle.getTrackDrawable().setColorFilter(isSwitchON ? colorTrackActive : colorTrackInactive, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Does nothing until the manager exists; the torchMode field is updated only together with the
     * manager.
     */
    private void changeFlashMode(boolean isSwitchON) {
        if (captureManager != null) {
            torchMode = isSwitchON ? CheckCaptureManager.TorchMode.TORCH_AUTO : CheckCaptureManager.TorchMode.TORCH_OFF;
            captureManager.setTorchMode(torchMode);
        }
    }

    /**
     * Calling onResume restarts the session through start(), which resets the state and opens
     * capture or STATE_REVIEW depending on imageForReview.
     */
    private void closeSettingsView() {
        flipper.setInAnimation(inFromLeftAnimation());
        flipper.setOutAnimation(outToRightAnimation());
        flipper.showPrevious();
        this.onResume();
    }

    /**
     * Done on the failed-capture screen ends the session as cancelled.
     */
    private void closeFailedCaptureView() {
        changeState(State.STATE_CANCELLED);
    }

    /**
     * Offsets are fractions of the parent width: it starts one full width to the right (+1.0) and
     * ends in place (0.0).
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(kPageSlideDuration);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(kPageSlideDuration);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(kPageSlideDuration);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(kPageSlideDuration);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Each field is nulled before its object is released, so that a repeated call finds nothing
     * left to free. The Mats free native memory, the bitmaps are recycled, and the view tree is
     * then detached; System.gc() only requests a collection.
     */
    private void release() {
        if (released) {
            return;
        }

        Log.d(TAG, "release()");

        if (mCameraView != null) {
            mCameraView.disableView();
            CCJavaCameraView oldCameraView = mCameraView;
            mCameraView = null;
            oldCameraView.release();
        }

        if (processed != null) {
            Mat oldProcessed = processed;
            processed = null;
            oldProcessed.release();
        }

        if (imageForReview != null) {
            imageForReview.recycle();
            imageForReview = null;
        }

        if (processedBitonal != null) {
            Mat oldProcessedBitonal = processedBitonal;
            processedBitonal = null;
            oldProcessedBitonal.release();
        }

        if (bitonalImageForReview != null) {
            bitonalImageForReview.recycle();
            bitonalImageForReview = null;
        }

        if (captureManager != null) {
            CheckCaptureManager manager = captureManager;
            captureManager = null;
            manager.release();
        }

        if (mShutterSound != null) {
            mShutterSound.release();
            mShutterSound = null;
        }

        flipper = null;
        released = true;

        unbindDrawables(findViewById(R.id.flipper));
        System.gc();
    }

    // Detaches drawable callbacks and removes child views recursively
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * A fallback in case onDestroy did not run; release() does nothing when released is already
     * true.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize() " + this);
        if (!released) {
            release();
        }
    }

    /**
     * Content descriptions come from format strings that wrap each control's label, so screen
     * readers announce them as buttons or hints.
     */
    private void setAccessibilityForViews(){
        setAccessibilityForGuidanceHint();

        // for review screen
        findViewById(R.id.useLayoutReview).setContentDescription(getString(R.string.contours_button, getString(R.string.contours_use)));
        findViewById(R.id.retakeLayoutReview).setContentDescription(getString(R.string.contours_button, getString(R.string.contours_retake)));
        findViewById(R.id.cancelLayoutReview).setContentDescription(getString(R.string.contours_button, getString(R.string.contours_cancel)));

        // for capture screen
        findViewById(R.id.cameraIcon).setContentDescription(getString(R.string.contours_camera));
        findViewById(R.id.cancelLayout).setContentDescription(getString(R.string.contours_button, getString(R.string.contours_cancel)));
        findViewById(R.id.flashButton).setContentDescription(getString(R.string.contours_flash));
    }
    /**
     * The descriptions embed each view's current text, so they must be rebuilt whenever that text
     * changes, as showCameraIconAndManualGuidanceText does.
     */
    private void setAccessibilityForGuidanceHint(){
        TextView guidance_text_view_normal = (TextView) findViewById(R.id.guidance_text_view);
        guidance_text_view_normal.setContentDescription(getString(R.string.contours_hint, guidance_text_view_normal.getText()));

        TextView guidance_text_view_manual = (TextView) findViewById(R.id.guidance_text_view_manual);
        guidance_text_view_manual.setContentDescription(getString(R.string.contours_hint, guidance_text_view_manual.getText()));

        TextView guidance_turn_check = (TextView) findViewById(R.id.guidance_turn_check);
        guidance_turn_check.setContentDescription(getString(R.string.contours_hint, guidance_turn_check.getText()));

        TextView amountQAView = (TextView) findViewById(R.id.amountQAView);
        amountQAView.setContentDescription(getString(R.string.contours_text, amountQAView.getText()));

        TextView textMicrQA = (TextView) findViewById(R.id.textMicrQA);
        textMicrQA.setContentDescription(getString(R.string.contours_text, textMicrQA.getText()));

        TextView textEndoresementQA = (TextView) findViewById(R.id.textEndoresementQA);
        textEndoresementQA.setContentDescription(getString(R.string.contours_text, textEndoresementQA.getText()));
    }
}
