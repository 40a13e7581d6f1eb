/*
 * Watches the accelerometer for sudden hand movement and reports it to the capture pipeline.
 * Sensor callbacks update the filtered acceleration and set two flags. analyze, called per frame,
 * copies the latest flags into Conditions and events, so it reflects only the most recent sensor
 * reading. The listener is registered in the constructor and on resume, and removed on pause.
 */
package com.lordevel.checkcapture.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

public class MotionAnalyzer implements SensorEventListener, AnalyzerI {
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    private static String TAG = "CheckCaptureActivity::MotionAnalyzer:";

    private MotionVector lowPassAccel = new MotionVector();
    private MotionVector hiPassAccel = new MotionVector();
    private class MotionVector {
        double x;
        double y;
        double z;
    };
    /**
     * Low-pass weight for the newest sample: each reading moves the gravity estimate 75% of the
     * way toward it.
     */
    private final double kFilteringFactor = 0.75;
    /**
     * At 1.0, accum returns the delta unchanged and keeps no history.
     */
    private static final double kHiPassDecayFactor = 1.000;
    private static final double xThreshold = 0.05;
    private static final double yThreshold = 0.05;
    /**
     * Thresholds are in the sensor's m/s^2 units; z is looser than x and y.
     */
    private static final double zThreshold = 0.075;
    private boolean outOfBounds = false;
    private boolean focusTriggered;

    boolean mInitialized = false;

    public MotionAnalyzer(Context context) {
        mInitialized = false;
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    @Override
    public void onResume() {

        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public boolean analyze(Mat mat, Mat matOut, Conditions conditions, CaptureEventsI events) {

        // Stability is the inverse of the last out-of-bounds result. Both events fire on every
        // frame for as long as their flags stay set.
        conditions.setIsStable(!outOfBounds);
        if (outOfBounds) {
            events.Unstable();
        }
        if (focusTriggered) {
            events.triggeredFocus();
        }
        return false;
    }

    @Override
    public void start() {
    }
    @Override
    public void release() {
        // Release only drops the manager, and the listener stays registered unless onPause has
        // run. onPause and onResume must therefore not be called after release.
        mSensorManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        double x = sensorEvent.values[0];
        double y = sensorEvent.values[1];
        double z = sensorEvent.values[2];

        // filter out the gravity. Pick up the sudden movements of hand
        lowPassAccel.x = x * kFilteringFactor + lowPassAccel.x * (1.0 - kFilteringFactor);
        lowPassAccel.y = y * kFilteringFactor + lowPassAccel.y * (1.0 - kFilteringFactor);
        lowPassAccel.z = z * kFilteringFactor + lowPassAccel.z * (1.0 - kFilteringFactor);

        // The delta is the sample minus the gravity estimate. Example: with a steady 9.8 on z, a
        // jump to 10.0 moves the estimate to 9.95 and leaves 0.05, which is under the 0.075 z
        // threshold.
        double xDelta = x - lowPassAccel.x;
        double yDelta = y - lowPassAccel.y;
        double zDelta = z - lowPassAccel.z;

        hiPassAccel.x = accum(xDelta, hiPassAccel.x);
        hiPassAccel.y = accum(yDelta, hiPassAccel.y);
        hiPassAccel.z = accum(zDelta, hiPassAccel.z);

        // Logging checks the signed value, while the flags below use absolute values, so negative
        // spikes set the flags without writing a log line.
        if (hiPassAccel.x > xThreshold) {
            Log.i(TAG, "hiPassAccel.x = " + hiPassAccel.x);
        }
        if (hiPassAccel.y > yThreshold) {
            Log.i(TAG, "hiPassAccel.y = " + hiPassAccel.y);
        }
        if (hiPassAccel.z > zThreshold) {
            Log.i(TAG, "hiPassAccel.z = " + hiPassAccel.z);
        }

        // A z spike alone both triggers focus and marks the frame unstable.
        focusTriggered = Math.abs(hiPassAccel.z) > zThreshold;
        outOfBounds = Math.abs(hiPassAccel.x) > xThreshold ||
                Math.abs(hiPassAccel.y) > yThreshold ||
                Math.abs(hiPassAccel.z) > zThreshold;
    }

    private double accum(double deltaValue, double accumValue) {
        double val = deltaValue*kHiPassDecayFactor + accumValue*(1.0-kHiPassDecayFactor);
        return val;
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
