/*
 * Sends messages to Android's Log at error level under the given tag.
 */
package com.tencent.utils;

import android.util.Log;

/**
 * 日志
 */
public class TLog {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
