/*
 * Server-side failure with a numeric code and message, built from a ServerExceptionType entry or
 * given directly; onFailure receives it beside any ClientException.
 */
package com.tencent.aai.exception;

/**
 * 服务端异常, 带有错误码和描述
 */
public class ServerException extends Exception {

    private final int code;

    public ServerException(ServerExceptionType type) {
        this(type.getCode(), type.getMessage());
    }

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ServerException{code=" + code + ", message=" + getMessage() + "}";
    }
}
