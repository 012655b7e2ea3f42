/*
 * Invalid JSON gives an empty string; values are joined as they are, without URL encoding.
 */
package com.tencent.iot.speech.asr.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the IoT authorization SDK's JSON helper: a JSON object to key=value pairs joined
 * by "&amp;", in key order.
 */
public class JsonUtil {

    public static String jsonToURL(String json) {
        Map<String, String> sorted = new TreeMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            return "";
        }
        StringBuilder url = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (url.length() > 0) {
                url.append("&");
            }
            url.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return url.toString();
    }
}
