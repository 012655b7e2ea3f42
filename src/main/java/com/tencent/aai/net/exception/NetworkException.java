/*
 * A checked exception for network failures that carries a numeric error code beside its message.
 * It is built either from a NetworkExceptionType or from an explicit code and message.
 */
package com.tencent.aai.net.exception;

/**
 * 网络请求异常, 带有错误码和描述
 */
public class NetworkException extends Exception {

    private final int code;

    public NetworkException(NetworkExceptionType type) {
        this(type.getCode(), type.getMessage());
    }

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "NetworkException{code=" + code + ", message=" + getMessage() + "}";
    }
}
