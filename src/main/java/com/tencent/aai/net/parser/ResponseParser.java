/*
 * Turns an OkHttp Response into a typed result, or throws NetworkException.
 */
package com.tencent.aai.net.parser;

import com.tencent.aai.net.exception.NetworkException;

import okhttp3.Response;

/**
 * 将http响应转换为结果
 */
public interface ResponseParser<T> {

    T parse(Response response) throws NetworkException;
}
