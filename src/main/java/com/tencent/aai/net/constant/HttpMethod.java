/*
 * Lists the two HTTP request methods a request can use.
 */
package com.tencent.aai.net.constant;

/**
 * http请求方法
 */
public enum HttpMethod {
    GET,
    POST
}
