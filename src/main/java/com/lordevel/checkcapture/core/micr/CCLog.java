/*
 * Gates each message on the static logLevel, which defaults to LOG_LEVEL_ERROR, so only e()
 * reaches Log until setLogLevel raises it; the level is shared by all callers, so one change
 * affects every tag.
 */
package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

public class CCLog {
    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_DEBUG = 3;

    protected static int logLevel = LOG_LEVEL_ERROR;

    public static void d(String TAG, String message) {
        // A message prints when logLevel is at or above the method's level, so DEBUG (3) enables
        // d(), i() and e(), while NONE (0) silences all three.
        if(logLevel >= LOG_LEVEL_DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void i(String TAG, String message) {
        if(logLevel >= LOG_LEVEL_INFO) {
            Log.i(TAG, message);
        }
    }

    public static void e(String TAG, String message) {
        if(logLevel >= LOG_LEVEL_ERROR) {
            Log.e(TAG, message);
        }
    }

    public static void setLogLevel(int logLevel_) {
        logLevel = logLevel_;
    }
}
