/*
 * Converts a request of type T, plus extra parameters and headers, into a RequestMessage, or
 * throws NetworkException.
 */
package com.tencent.aai.net.parser;

import com.tencent.aai.net.RequestMessage;
import com.tencent.aai.net.exception.NetworkException;

import java.util.Map;

/**
 * 将请求转换为RequestMessage
 */
public interface RequestParser<T> {

    RequestMessage parse(T request, Map extraPara, Map headers) throws NetworkException;
}
