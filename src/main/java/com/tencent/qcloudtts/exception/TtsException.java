/*
 * Carries a string error code beside the message, so VoiceErrorCode numbers, turned into decimal
 * text, and codes sent by the server fit the same getter.
 */
package com.tencent.qcloudtts.exception;

import com.tencent.qcloudtts.VoiceErrorCode;

/**
 * 语音合成异常: SDK的错误码, 或服务端返回的错误码和描述
 */
public class TtsException extends Exception {

    private final String code;

    public TtsException(VoiceErrorCode errorCode) {
        this(String.valueOf(errorCode.getCode()), errorCode.getMessage());
    }

    public TtsException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
