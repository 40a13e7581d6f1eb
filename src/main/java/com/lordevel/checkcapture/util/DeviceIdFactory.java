package com.lordevel.checkcapture.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this installation: looked up in the app's preferences, or created once and kept
 * there.
 */
public class DeviceIdFactory {

    private static final String PREFS_NAME = "CheckCaptureDeviceId";
    private static final String KEY_DEVICE_ID = "deviceId";

    private SharedPreferences prefs;

    public DeviceIdFactory(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }
}
