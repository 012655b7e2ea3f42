/*
 * Carries a numeric code beside the message, taken from an AudioRecognizerExceptionType entry or
 * given directly; toString shows both.
 */
package com.tencent.aai.audio.exception;

/**
 * 录音识别异常, 带有错误码和描述
 */
public class AudioRecognizerException extends Exception {

    private final int code;

    public AudioRecognizerException(AudioRecognizerExceptionType type) {
        this(type.getCode(), type.getMessage());
    }

    public AudioRecognizerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "AudioRecognizerException{code=" + code + ", message=" + getMessage() + "}";
    }
}
