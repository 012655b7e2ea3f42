/*
 * Receives the TtsException of a synthesis request that failed.
 */
package com.tencent.qcloudtts.callback;

import com.tencent.qcloudtts.exception.TtsException;

/**
 * 合成请求失败的回调, 在主线程调用
 */
public interface TtsExceptionHandler {

    void onRequestException(TtsException exception);
}
