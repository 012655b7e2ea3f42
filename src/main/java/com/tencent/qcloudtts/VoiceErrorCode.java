/*
 * Fixed SDK-side error codes, each a number with a short English message; TtsException turns the
 * number into its string code and uses the message as its own.
 */
package com.tencent.qcloudtts;

/**
 * 语音合成的错误码
 */
public enum VoiceErrorCode {

    TTS_ERROR_CODE_GENERATE_SIGN_FAIL(10001, "generate sign fail"),
    TTS_ERROR_CODE_NETWORK_FAIL(10002, "network fail"),
    TTS_ERROR_CODE_DECODE_FAIL(10003, "decode response fail");

    private final int code;
    private final String message;

    VoiceErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
