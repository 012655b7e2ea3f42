/*
 * Holds what one request needs: base URL, query parameters, headers, an OkHttp RequestBody or raw
 * upload bytes, HTTP method, WebSocket flags, and timestamps for measuring round-trip time.
 * buildServerUrl() joins the base URL, the "appid" parameter and a query string made from the
 * parameter map. NetworkTask reads that URL, the headers and the body on each attempt. The header
 * map passed in is stored by reference and changed by addHeader and addHeaders, so it must be
 * mutable.
 */
package com.tencent.aai.net;

import android.text.TextUtils;

import com.tencent.aai.net.constant.HttpMethod;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * 请求消息
 * 用于存放请求的Url、参数、头部和请求体。
 */
public class RequestMessage {

    /**
     * 基础请求url
     */
    private final String baseUrl;

    /**
     * baseUrl所需的参数
     */
    private Map<String, String> parameters;

    /**
     * 头部
     */
    private final Map<String, String> headers;

    /**
     * 请求体
     */
    private RequestBody requestBody;

    /**
     * Content
     */
    private byte[] uploadData;

    /**
     * http请求方法
     */
    private HttpMethod httpMethod;

    /**
     * 是否通过WebSocket发送
     */
    private boolean isWebsocket;

    /**
     * WebSocket消息是否为最后一条
     */
    private int end;

    /**
     * 创建和收到响应的时间, 毫秒
     */
    private final long requestStartTimestamp = System.currentTimeMillis();
    /**
     * Zero until setRequestEndTimestamp is called.
     */
    private long requestEndTimestamp;

    /**
     * Delegates to the three-argument constructor and then sets the flag; that constructor on its
     * own leaves isWebsocket false.
     */
    public RequestMessage(String baseUrl, Map<String, String> parameters, Map<String, String> headers, boolean isWebsocket) {
        this(baseUrl, parameters, headers);
        this.isWebsocket = isWebsocket;
    }

    public boolean isWebsocket() {
        return isWebsocket;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setRequestEndTimestamp(long requestEndTimestamp) {
        this.requestEndTimestamp = requestEndTimestamp;
    }

    /**
     * @return 从创建到收到响应的毫秒数
     */
    public double requestDuration() {
        // The long difference is widened to double. Start 1000 and end 1250 gives 250.0. If the
        // end was never set, the result is minus the start time.
        return requestEndTimestamp - requestStartTimestamp;
    }

    /**
     * RequestMessage构造函数
     */
    public RequestMessage(String baseUrl, Map<String, String> parameters, Map<String, String> headers) {
        this.baseUrl = baseUrl;
        this.parameters = parameters;
        this.headers = headers;
    }

    /**
     * 获取头部headers
     *
     * @return Map
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * 添加头部headers
     *
     * @param headers Map
     */
    public void addHeaders(Map<String, String> headers) {
        // A null argument is ignored. Keys that already exist are overwritten.
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    /**
     * 添加headers
     *
     * @param key   字符串
     * @param value 字符串
     */
    public void addHeader(String key, String value) {
        // Does nothing when the message was built with a null header map. An existing key is
        // replaced.
        if (headers != null) {
            headers.put(key, value);
        }
    }

    /**
     * 设置http请求方法
     *
     * @param httpMethod HttpMethod
     */
    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * 获取http请求方法
     *
     * @return HttpMethod
     */
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * 获取url中的参数
     *
     * @return Map
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * 设置url中的参数
     *
     * @param parameters Map
     */
    public void setParameters(Map<String, String> parameters) {
        // Takes effect on the next buildServerUrl call, so a retry picks up the new parameters.
        this.parameters = parameters;
    }

    /**
     * 获取请求Url
     *
     * @return 字符串
     */
    public String getUrl() {
        return baseUrl;
    }

    /**
     * 获取请求内容
     *
     * @return RequestBody
     */
    public RequestBody getRequestBody() {
        return requestBody;
    }

    /**
     * 设置请求内容
     *
     * @param requestBody RequestBody
     */
    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * 获取上传的Content
     *
     * @return byte[]
     */
    public byte[] getUploadData() {
        return uploadData;
    }

    /**
     * 设置上传的Content
     *
     * @param uploadData byte[]
     */
    public void setUploadData(byte[] uploadData) {
        this.uploadData = uploadData;
    }

    /**
     * 构建最终的URL
     *
     * @return 最终请求的Url
     */
    public String buildServerUrl() {
        // Example: base "x/" with parameters {appid=123, t=5} gives "x/123?appid=123&t=5", so
        // appid appears both in the path and in the query. Pair order follows the map's iteration
        // order.
        String serverUrl = baseUrl;
        String queryString = paramToQueryString(parameters);

        // 有参数时拼接appid和query字符串
        if (!TextUtils.isEmpty(queryString)) {
            serverUrl += (parameters.get("appid") + "?" + queryString);
        }
        return serverUrl;
    }

    /**
     * 将Map中的参数转换成key=value形式、以&连接的字符串
     *
     * @return parameters 字符串，参数为空时返回null
     */
    private String paramToQueryString(Map<String, String> parameter) {
        // Returns null rather than "", which buildServerUrl relies on to skip appending.
        if (parameter == null || parameter.isEmpty()) {
            return null;
        }
        StringBuilder paramString = new StringBuilder();
        boolean isFirst = true;
        // Keys and values are appended exactly as stored, with no URL encoding.
        for (Map.Entry<String, String> pair : parameter.entrySet()) {
            String key = pair.getKey();
            String value = pair.getValue();

            if (!isFirst) {
                paramString.append("&");
            }

            paramString.append(key).append("=").append(value);
            // Cleared after the first pair, so "&" is written only between pairs and never leads
            // or trails.
            isFirst = false;
        }
        return paramString.toString();
    }
}
