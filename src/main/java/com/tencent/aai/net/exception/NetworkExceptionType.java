/*
 * Fixed network error codes with their messages, which NetworkException copies when built from one
 * of them. All codes are negative: -101 for bad request parameters and -2xx for connection and
 * body errors.
 */
package com.tencent.aai.net.exception;

/**
 * 网络请求异常的错误码
 */
public enum NetworkExceptionType {

    SERVER_CONNECT_FAILED(-201, "server connect failed"),
    REQUEST_PARA_ERROR(-101, "request parameter error"),
    HTTP_BODY_READ_ERROR(-202, "http body read error"),
    HTTP_BODY_PARA_NOT_EXIST(-203, "http body parameter not exist");

    private final int code;
    private final String message;

    NetworkExceptionType(int code, String message) {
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
