/*
 * Gathers one session's device, app and framework details and hands them over as a string map of
 * analytics parameters. The constructor does all the work in one pass. It reads the current
 * calendar time and the app's package info. It copies the version fields from CheckCaptureInfo. It
 * takes the caller's UDID, or makes one from DeviceIdFactory when none is given. After
 * construction, getAnalyticsSessionParameters copies the fields into a new map on each call.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lordevel.checkcapture.CheckCaptureInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class CheckCaptureSessionData {
    /**
     * ZZZZ here prints the zone as a numeric offset such as -0800, after the seconds.
     */
    protected final static SimpleDateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
    private static final String TAG = "CheckCaptureSession";
    protected String doctype = "startup";
    private String day;
    protected String date;
    protected String executable;
    protected String version;
    protected String systemname = "Android";
    protected String systemversion = android.os.Build.VERSION.RELEASE;
    private String month;
    protected String build;
    protected String device = android.os.Build.MODEL;
    private String year;
    protected String appid;
    protected String udid;
    private String frameworkVersion;
    private String buildDate;
    private String clientVersion;


    public CheckCaptureSessionData(Context context, String bridgeProvidedUdid)
    {
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH counts from zero, so January is stored as "1" rather than "0".
        month = "" + (cal.get(Calendar.MONTH)+1);
        day = "" + (cal.get(Calendar.DAY_OF_MONTH));
        year = "" + (cal.get(Calendar.YEAR));
        appid = context.getPackageName();
        date =  DATE_FORMATTER.format(cal.getTime());
        // A null UDID from the caller falls back to an ID built from the device. Any non-null
        // value, even an empty one, is used as is.
        udid = bridgeProvidedUdid == null ? lookupOrCreateUdid(context) : bridgeProvidedUdid;
        buildDate = CheckCaptureInfo.buildDate;
        clientVersion = CheckCaptureInfo.clientVersion;
        frameworkVersion = CheckCaptureInfo.frameworkVersion;

        // If the package lookup fails, the error is only logged. Version and build then stay null,
        // and so do their map entries.
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            build = "" + packageInfo.versionCode;

        } catch (Exception e) {
            Log.e(TAG, "Error getting build information.", e);
        }
    }

    private String lookupOrCreateUdid(Context context)
    {
        DeviceIdFactory idFact = new DeviceIdFactory(context);
        return idFact.getDeviceId();
    }

    /**
     * A fresh HashMap is built on each call, so callers may change it freely. HashMap takes null
     * values, so unset fields show up as null entries rather than being left out.
     */
    public HashMap<String,String> getAnalyticsSessionParameters()
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("year", year);
        params.put("device", device);
        params.put("systemname", systemname);
        params.put("doctype", doctype);
        params.put("day", day);
        params.put("version", version);
        params.put("appid", appid);
        params.put("month", month);
        params.put("executable", executable);
        params.put("udid", udid);
        params.put("build", build);
        params.put("systemversion", systemversion);
        params.put("date", date);
        // The framework's build date, client version and framework version go out under f-prefixed
        // keys, not their field names.
        params.put("fdate", buildDate);
        params.put("fclientid", clientVersion);
        params.put("fversion", frameworkVersion);
        return params;
    }
}
