/*
 * Makes voice ids as the lowercase hex MD5 of the device id, a timestamp and a process-wide
 * counter, always 32 characters.
 */
package com.tencent.aai.audio.common;

import com.tencent.aai.capture.QCloudSignUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成语音段的唯一标识
 */
public class VoiceIdFactory {

    private static String deviceId = "";
    private static final AtomicLong counter = new AtomicLong();

    /**
     * Affects only ids made after the call.
     */
    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * 由设备号, 时间和计数生成, 同一毫秒内生成的也不相同
     */
    public static String voiceId(long timestamp) {
        // The counter makes each source string distinct within a process; MD5 is required on every
        // Java platform, so the catch is not expected to run.
        String source = deviceId + "_" + timestamp + "_" + counter.incrementAndGet();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            return QCloudSignUtil.encodeHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
