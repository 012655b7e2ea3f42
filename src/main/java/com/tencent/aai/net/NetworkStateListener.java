package com.tencent.aai.net;

import com.tencent.aai.model.AAIResult;
import com.tencent.aai.net.exception.NetworkException;

/**
 * 请求回调
 */
public interface NetworkStateListener<T extends AAIResult> {

    /**
     * 数据要开始发送
     *
     * @param requestMessage {@link RequestMessage}
     */
    void onSend(RequestMessage requestMessage);

    /**
     * 获取到响应数据
     *
     * @param requestMessage {@link RequestMessage}
     * @param result         {@link AAIResult}
     */
    void onResponse(RequestMessage requestMessage, T result);

    /**
     * 请求要重试
     *
     * @param requestMessage {@link RequestMessage}
     * @param currentCount   表示第几次重试
     */
    void onRetry(RequestMessage requestMessage, int currentCount);

    /**
     * 请求出错
     *
     * @param requestMessage  {@link RequestMessage}
     * @param httpResultCode  http请求结果code
     * @param httpRequestDesc http请求结果描述
     */
    void onHttpFail(RequestMessage requestMessage, int httpResultCode, String httpRequestDesc);

    /**
     * 请求其它异常
     *
     * @param requestMessage {@link RequestMessage}
     * @param exception      {@link NetworkException}
     */
    void onFail(RequestMessage requestMessage, NetworkException exception);

    /**
     * 请求被取消
     *
     * @param requestMessage {@link RequestMessage}
     * @param isCanceled     是否已经被取消
     */
    void onCancel(RequestMessage requestMessage, boolean isCanceled);
}
