/*
 * Formats times for log lines to whole seconds in the default time zone.
 */
package com.tencent.aai.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class AAIUtils {

    /**
     * 统计日志所用的时间字符串
     */
    public static String getLogTimestampString(long timeMillis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }
}
