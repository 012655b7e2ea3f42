/*
 * Fixed code and message pairs for audio recognition failures, all negative and in the -400 range;
 * AudioRecognizerException copies both when built from an entry.
 */
package com.tencent.aai.audio.exception;

/**
 * 录音识别异常的错误码
 */
public enum AudioRecognizerExceptionType {

    AUDIO_DETECTOR_START_FAILED(-401, "audio detector start failed"),
    AUDIO_SOURCE_DATA_NULL(-402, "audio source data is null"),
    AUDIO_RECOGNIZE_THREAD_START_FAILED(-403, "audio recognize thread start failed");

    private final int code;
    private final String message;

    AudioRecognizerExceptionType(int code, String message) {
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
