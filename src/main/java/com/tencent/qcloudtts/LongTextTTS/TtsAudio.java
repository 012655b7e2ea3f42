/*
 * Mutable holder filled through setters with a synthesis outcome: a success flag, an error code
 * and message, the Base64 audio text, and request and session ids.
 */
package com.tencent.qcloudtts.LongTextTTS;

import android.util.Base64;

import java.nio.ByteBuffer;

/**
 * 合成结果: 音频 (Base64) 或服务端的错误
 */
public class TtsAudio {

    private boolean success;
    private String errCode;
    private String errMsg;
    private String audio;
    private String requestId;
    /**
     * Only set; nothing here reads it.
     */
    private String sessionId;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    /**
     * @return 解码后的音频, 没有音频时为空
     */
    public ByteBuffer getAudioStream() {
        // Decodes into a new buffer on every call. Null audio gives a zero-length buffer rather
        // than null, and malformed Base64 makes Android's decoder throw IllegalArgumentException.
        return ByteBuffer.wrap(audio == null ? new byte[0] : Base64.decode(audio, Base64.DEFAULT));
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
