/*
 * A checked task error with a numeric code; AbsNetworkTask converts it to and from
 * NetworkException.
 */
package com.tencent.aai.task.exception;

/**
 * 任务异常, 带有错误码和描述
 */
public class TaskException extends Exception {

    private final int code;

    public TaskException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
