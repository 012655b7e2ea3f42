/*
 * Both arguments are ignored; the result is always null.
 */
package com.tencent.iot.speech.asr;

import android.content.Context;

/**
 * Stand-in for the separate IoT device-authorization SDK, which this SDK does not hold. It
 * authorizes no device: every request is refused with no auth info.
 */
public class QCloudAuthorizeUtil {

    public static String getAuthInfo(Context context, String paramsMd5) {
        return null;
    }
}
