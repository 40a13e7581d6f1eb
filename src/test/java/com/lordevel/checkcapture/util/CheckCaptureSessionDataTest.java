/*
 * Checks the analytics parameters that CheckCaptureSessionData reports: current year, package
 * name, device model, framework version and a build value. With a null second argument, two
 * instances must report the same udid; a given second argument is reported as the udid unchanged.
 */
package com.lordevel.checkcapture.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.lordevel.checkcapture.CheckCaptureInfo;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckCaptureSessionDataTest {

    @Test
    public void analyticsParametersDescribeTheSessionWithAStableDeviceId() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> params = new CheckCaptureSessionData(context, null).getAnalyticsSessionParameters();
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), params.get("year"));
        assertEquals(context.getPackageName(), params.get("appid"));
        assertEquals(android.os.Build.MODEL, params.get("device"));
        assertEquals(CheckCaptureInfo.frameworkVersion, params.get("fversion"));
        assertNotNull(params.get("build"));
        assertNotNull(params.get("udid"));
        assertEquals(params.get("udid"), new CheckCaptureSessionData(context, null).getAnalyticsSessionParameters().get("udid"));
        assertEquals("bridge-id", new CheckCaptureSessionData(context, "bridge-id").getAnalyticsSessionParameters().get("udid"));
    }
}
