/*
 * Holds the connect, read and write timeouts, in milliseconds, that TaskManager passes to the
 * OkHttp client builder. Values are stored as given, with no checks.
 */
package com.tencent.aai.task.config;

/**
 * http超时配置, 毫秒
 */
public class HttpConfig {

    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;

    public HttpConfig(int connectTimeout, int readTimeout, int writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }
}
