/*
 * Client-side failure carrying a numeric code with its message, taken from a ClientExceptionType
 * entry or given directly; toString shows both, and result listeners receive it in onFailure.
 */
package com.tencent.aai.exception;

/**
 * 客户端异常, 带有错误码和描述
 */
public class ClientException extends Exception {

    private final int code;

    public ClientException(ClientExceptionType type) {
        this(type.getCode(), type.getMessage());
    }

    public ClientException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ClientException{code=" + code + ", message=" + getMessage() + "}";
    }
}
