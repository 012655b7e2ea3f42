/*
 * Holds the SDK's settings as static fields with plain getters and setters, so every client in the
 * process shares one set of values. Setters accept any value without checks, and the fields are
 * neither volatile nor locked, so changes belong on one thread before clients start.
 */
package com.tencent.aai.config;

/**
 * SDK的全局配置, 需在创建AAIImpl之前设置
 */
public class ClientConfiguration {

    /**
     * Fixed; there is no setter.
     */
    private static final String SDK_VERSION = "2.1.0";

    /**
     * Defaults: 2 concurrent recognitions and 5 concurrent slices.
     */
    private static int maxAudioRecognizeConcurrentNumber = 2;
    private static int maxRecognizeSliceConcurrentNumber = 5;
    private static int audioRecognizeSliceTimeout = 5000;
    /**
     * The 16000 default matches the 16 kHz, 16-bit mono audio that the example sources and
     * WavCache's header assume.
     */
    private static int audioSampleFrequency = 16000;
    private static int cookieValidSeq = 299;
    private static boolean serverProtocolHttps = true;
    private static int audioRecognizeConnectTimeout = 3000;
    private static int audioRecognizeReadTimeout = 5000;
    private static int audioRecognizeWriteTimeout = 5000;

    public static String getSDKVersionString() {
        return SDK_VERSION;
    }

    public static int getMaxAudioRecognizeConcurrentNumber() {
        return maxAudioRecognizeConcurrentNumber;
    }

    public static void setMaxAudioRecognizeConcurrentNumber(int number) {
        maxAudioRecognizeConcurrentNumber = number;
    }

    public static int getMaxRecognizeSliceConcurrentNumber() {
        return maxRecognizeSliceConcurrentNumber;
    }

    public static void setMaxRecognizeSliceConcurrentNumber(int number) {
        maxRecognizeSliceConcurrentNumber = number;
    }

    public static int getAudioRecognizeSliceTimeout() {
        return audioRecognizeSliceTimeout;
    }

    public static void setAudioRecognizeSliceTimeout(int timeout) {
        audioRecognizeSliceTimeout = timeout;
    }

    public static int getAudioSampleFrequency() {
        return audioSampleFrequency;
    }

    public static void setAudioSampleFrequency(int frequency) {
        audioSampleFrequency = frequency;
    }

    public static int getCookieValidSeq() {
        return cookieValidSeq;
    }

    public static void setCookieValidSeq(int seq) {
        cookieValidSeq = seq;
    }

    /**
     * true(默认)使用WebSocket, false使用HTTP分片
     */
    public static boolean isServerProtocolHttps() {
        return serverProtocolHttps;
    }

    public static void setServerProtocolHttps(boolean https) {
        serverProtocolHttps = https;
    }

    public static int getAudioRecognizeConnectTimeout() {
        return audioRecognizeConnectTimeout;
    }

    public static void setAudioRecognizeConnectTimeout(int timeout) {
        audioRecognizeConnectTimeout = timeout;
    }

    public static int getAudioRecognizeReadTimeout() {
        return audioRecognizeReadTimeout;
    }

    public static void setAudioRecognizeReadTimeout(int timeout) {
        audioRecognizeReadTimeout = timeout;
    }

    public static int getAudioRecognizeWriteTimeout() {
        return audioRecognizeWriteTimeout;
    }

    public static void setAudioRecognizeWriteTimeout(int timeout) {
        audioRecognizeWriteTimeout = timeout;
    }
}
