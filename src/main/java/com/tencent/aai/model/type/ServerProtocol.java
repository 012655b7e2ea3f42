/*
 * Chooses the recognition transport. Each constant carries the URL scheme prefix that a request
 * address starts with, read through getValue.
 */
package com.tencent.aai.model.type;

/**
 * 识别所用的协议, 值为URL前缀
 */
public enum ServerProtocol {

    /**
     * WebSocket, /asr/v2/
     */
    ServerProtocolWSS("wss://"),

    /**
     * 分片HTTP请求, /asr/v1/
     */
    ServerProtocolHTTP("http://");

    private final String value;

    ServerProtocol(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
