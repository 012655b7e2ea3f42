/*
 * Reads the device's active network to tell whether and how it is connected. It also builds the
 * source string that slice requests are signed over.
 */
package com.tencent.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * 网络状态和签名原文的工具
 */
public class NetworkUtils {

    /**
     * Returns null when the system has no ConnectivityManager or no network is active; every
     * public check treats null as no network.
     */
    private static NetworkInfo activeNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * @return 当前网络类型, 如 WIFI, MOBILE, 无网络时为 NONE
     */
    public static String getNetworkTypeDesc(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 语音片请求的签名原文: POST, 域名, /asr/v1/, appid, ?, 再按key排序的 key=value, 以&连接
     */
    public static String paramToSourceString(Map<String, String> parameters) {
        // The appid goes into the path and, if it is a key in the map, again among the sorted
        // pairs.
        StringBuilder source = new StringBuilder("POSTasr.cloud.tencent.com/asr/v1/")
                .append(parameters.get("appid")).append("?");
        boolean isFirst = true;
        // Copying into a TreeMap sorts the keys however the caller ordered them: {seq=0, appid=7,
        // end=1} gives .../asr/v1/7?appid=7&end=1&seq=0. The flag puts & only between pairs, and
        // an empty map ends the string at ?.
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            if (!isFirst) {
                source.append("&");
            }
            source.append(entry.getKey()).append("=").append(entry.getValue());
            isFirst = false;
        }
        return source.toString();
    }
}
