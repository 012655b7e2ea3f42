/*
 * Code and message pairs for client-side failures; ClientException copies both when built from an
 * entry. The only entry uses -101.
 */
package com.tencent.aai.exception;

/**
 * 客户端异常的错误码
 */
public enum ClientExceptionType {

    REQUEST_PARA_ERROR(-101, "request parameter error");

    private final int code;
    private final String message;

    ClientExceptionType(int code, String message) {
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
