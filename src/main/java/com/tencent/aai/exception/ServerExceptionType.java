/*
 * Code and message pairs for server-side failures, in the -300 range; ServerException copies both
 * when built from an entry.
 */
package com.tencent.aai.exception;

/**
 * 服务端异常的错误码
 */
public enum ServerExceptionType {

    RETRY_VOICE_FLOW_TOO_MUCH(-301, "retry voice flow too much"),
    HTTP_RESPONSE_FAILED(-302, "http response failed");

    private final int code;
    private final String message;

    ServerExceptionType(int code, String message) {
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
