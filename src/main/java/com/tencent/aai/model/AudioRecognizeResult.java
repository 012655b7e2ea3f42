/*
 * Holds the recognition result of one audio slice in immutable fields set once by the constructor.
 * These are the voice flow id, the slice sequence number, the recognized text, the server's code
 * and message, a cookie, a silence flag, a slice type and an index. toString prints a short
 * summary of them.
 */
package com.tencent.aai.model;

/**
 * 一个语音片的识别结果
 */
public class AudioRecognizeResult extends AAIResult {

    private final String voiceId;
    private final int seq;
    private final String text;
    private final int code;
    private final String message;
    private final String cookie;
    private final boolean silence;
    /**
     * Read only by toString; no getter exposes it.
     */
    private final int sliceType;
    private final int index;

    public AudioRecognizeResult(String voiceId, int seq, String text, int code, String message, String cookie,
                                boolean silence, int sliceType, int index) {
        this.voiceId = voiceId;
        this.seq = seq;
        this.text = text;
        this.code = code;
        this.message = message;
        this.cookie = cookie;
        this.silence = silence;
        this.sliceType = sliceType;
        this.index = index;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public int getSeq() {
        return seq;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean getSilence() {
        return silence;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "voiceId=" + voiceId + ", seq=" + seq + ", sliceType=" + sliceType + ", index=" + index + ", text=" + text;
    }
}
