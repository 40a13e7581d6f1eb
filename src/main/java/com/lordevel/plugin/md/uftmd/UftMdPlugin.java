/*
 * Implements a Flutter method channel named "uft_md" that starts a native check-capture activity
 * and sends the result back to Dart. A "capture" call forces landscape and reads the Dart
 * arguments into an Intent extras bundle. It then launches CheckCaptureActivity under a fixed
 * request code. When that activity returns, onActivityResult restores the earlier orientation. It
 * then decodes the bitonal image file for the captured face, encodes it as a base64 data URI, and
 * calls back "onCheckImageCaptured" or "onCheckImageFailed". The useJpeg and backToOrientation
 * fields carry state from the launch to the result, so each capture must finish before another
 * begins.
 */
package com.lordevel.plugin.md.uftmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lordevel.checkcapture.CheckCaptureActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.OpenCVLoader;

public class UftMdPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    private static final String IMAGE_DATA_KEY = "imageData";
    private static final String MICR_STRING_KEY = "micrString";
    private static final String MICR_CHECKSUM_KEY = "micrChecksum";
    private static final String MICR_CONFIDENCE_KEY = "micrConfidence";
    private static final String MICR_SYMBOLS_KEY = "micrSymbols";

    /**
     * The request code that links the launched capture activity to its result in onActivityResult.
     */
    private static final int CAPTURE_CHECK_FACE = 0x2a; //42

    final Activity context;
    final String TAG = "CDVIPCheckCapture";
    final MethodChannel channel;
    private Handler handler = new Handler();
    /**
     * Set per capture call and read later by getEncodedImage, so it decides the format of the
     * image that comes back.
     */
    boolean useJpeg;

    /**
     * -1 means there is nothing to restore; any other value is reapplied when the capture
     * returns.
     */
    int backToOrientation = -1;

    private UftMdPlugin(MethodChannel channel, Activity activity) {
        this.channel = channel;
        this.context = activity;
    }

    /**
     * Binds a single plugin instance both as the channel handler and as an activity-result
     * listener. Results from the activity it launches then reach the same instance.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "uft_md");
        final UftMdPlugin plugin = new UftMdPlugin(channel, registrar.activity());
        channel.setMethodCallHandler(plugin);

        registrar.addActivityResultListener(plugin);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Success is sent as soon as the activity is launched. The captured image reaches Dart
        // later, through a separate channel callback, not through this result.
        if (call.method.equals("capture")) {
            	try {
                capture(call);
				result.success(null);
            	} catch(IllegalArgumentException iae){
					  result.error("Exception","Illegal Argument Exception",null);
              }

        } else if(call.method.equals("isSupported")) {
            // Support is judged only by whether the OpenCV native libraries load.
            boolean enabled = OpenCVLoader.initDebug();
            result.success(enabled);
        }else {
            result.notImplemented();
        }
    }

    private void capture(MethodCall call) {

        // The rotation is read before the lock is applied, so it shows how the user held the
        // device.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();

        // capture always runs in landscape; portrait rotations are restored to portrait afterwards
        switch (rotation) {
            case Surface.ROTATION_0:
                backToOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                backToOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_90:
                // The device is already in landscape, so -1 makes the result handler leave the
                // landscape lock in place.
                backToOrientation = -1;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                backToOrientation = -1;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                break;
        }

        // Boolean.TRUE.equals treats a missing or null argument as false without throwing.
        useJpeg = Boolean.TRUE.equals(call.argument("useJpeg"));
        String face = call.argument("documentFace");
        String torchMode = call.argument("torchMode");
        // Unboxed into an int, so borderPercent and documentWidth must be sent. A null here throws
        // a NullPointerException, and the catch in onMethodCall does not handle that type.
        int borderPercent = call.argument("borderPercent");
        String compatibility = call.argument("outputColor");
        boolean performMicr = Boolean.TRUE.equals(call.argument("performMicr"));
        int width = call.argument("documentWidth");

        // Matching ignores case, so "color" or "Color" turns compatibility mode on. Null or any
        // other value turns it off.
        boolean isCompatibility = compatibility != null && compatibility.equalsIgnoreCase("COLOR");

        final Intent myIntent = new Intent(context, CheckCaptureActivity.class);

        // Only the exact string "BackFace" picks the back face. Null, "backface" and any other
        // value all fall back to "FrontFace".
        myIntent.putExtra("CheckCaptureImageFaceKey", "BackFace".equals(face) ? "BackFace" : "FrontFace");
        myIntent.putExtra("CheckCaptureImageColorKey", compatibility);
        myIntent.putExtra("CheckCaptureTorchKey", torchMode);
        myIntent.putExtra("CheckCaptureDocumentKindKey", "CHECK");
        myIntent.putExtra("CheckCapturePercentBorderKey", borderPercent);
        myIntent.putExtra("CheckCaptureCompatibilityMode", isCompatibility);
        myIntent.putExtra("CheckCaptureWidthKey", width);
        myIntent.putExtra("MicrAnalysisModeKey", performMicr ? "MicrAnalysisEnabled" : "MicrAnalysisDisabled");

        // Auto-capture is on and manual capture is off. The switching time, 15, is passed in the
        // same unit its key names.
        myIntent.putExtra("AutoCaptureEnabled", true);
        myIntent.putExtra("ManualCaptureEnabled", false);

        myIntent.putExtra("ManualSwitchingTimeInSec", 15);
        myIntent.putExtra("CheckCaptureColorOpacityEndorsementViewKey", 40);
        myIntent.putExtra("CheckCaptureColorOpacityFrameViewKey", 50);

        // The back-face launch is posted to the main-thread handler and runs after 1000 ms. The
        // front face launches at once.
        if ("BackFace".equals(face)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startActivityForResult(myIntent, CAPTURE_CHECK_FACE);
                }
            }, 1000);

        } else {
            context.startActivityForResult(myIntent, CAPTURE_CHECK_FACE);
        }
    }

    /**
     * Returns true only for this plugin's request code, so results for other request codes are
     * left to other listeners.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        if(requestCode == CAPTURE_CHECK_FACE) {
            // Orientation is restored whatever the result.
            if (backToOrientation != -1) {
                context.setRequestedOrientation(backToOrientation);
            }
            backToOrientation = -1;
            if(resultCode == Activity.RESULT_OK) {
                // If the face extra is missing, equalsIgnoreCase throws a NullPointerException.
                // Each try block catches it and the bitmap stays null, so the failure callback is
                // sent.
                String face = intent.getStringExtra("CheckCaptureImageFaceKey");
                double micrConfidence = intent.getDoubleExtra("kResultMicrConfidenceKey", 0.0);
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                try {
                    if (face.equalsIgnoreCase("FrontFace")) {
                        URI imageUri = new URI(intent.getStringExtra("CheckCaptureFrontBitonalImageFileURIKey"));
                        // decodeFile returns null when the file can't be read or decoded. A null
                        // URI string makes the URI constructor throw, and that is caught below.
                        bitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (face.equalsIgnoreCase("BackFace")) {
                        URI imageUri = new URI(intent.getStringExtra("CheckCaptureBackBitonalImageFileURIKey"));
                        bitmap = BitmapFactory.decodeFile(imageUri.getPath(), options);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // One failure callback covers every case where no bitmap was decoded: missing
                // face, missing path, or an undecodable file.
                if (bitmap == null) {
                    channel.invokeMethod("onCheckImageFailed", null);
                    return true;
                }

                String imageData = getEncodedImage(bitmap);
                String micrString = intent.getStringExtra("CheckCaptureMicrKey");
                boolean micrChecksum = intent.getBooleanExtra("kResultMicrChecksumKey", false);
                if(imageData != null) {

                    // LinkedHashMap keeps the keys in insertion order on the Dart side. The
                    // symbols entry is always null.
                    Map<String, Object> res = new LinkedHashMap<>();

                    res.put(IMAGE_DATA_KEY, imageData);
                    res.put(MICR_STRING_KEY, micrString);
                    res.put(MICR_CHECKSUM_KEY, micrChecksum);
                    res.put(MICR_CONFIDENCE_KEY, micrConfidence);
                    res.put(MICR_SYMBOLS_KEY, null);

                    channel.invokeMethod("onCheckImageCaptured", res);

                    return true;
                }

                channel.invokeMethod("onCheckImageFailed", null);
                return true;
            }

            // Result Cancelled
            channel.invokeMethod("onCheckImageFailed", null);
        }
        return false;
    }

    /**
     * Builds a data URI from the bitmap, in the form "data:image/png;base64,<bytes>", or
     * "image/jpeg" when useJpeg is set. NO_WRAP keeps the base64 text on one line.
     */
    private String getEncodedImage(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String mime;
        if (useJpeg) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            mime = "image/jpeg";
        }
        else {
            // PNG is lossless, so Android ignores the quality value of 95 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream);
            mime ="image/png";
        }

        byte[] imageBytes = stream.toByteArray();
        return String.format("data:%s;base64,%s", mime, Base64.encodeToString(imageBytes, Base64.NO_WRAP));
    }
}
