package com.tencent.aai.listener;

import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

/**
 * 识别结果回调
 */
public interface AudioRecognizeResultListener {

    /**
     * 返回分片的识别结果
     */
    void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order);

    /**
     * 返回语音段的识别结果
     */
    void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order);

    /**
     * 返回所有的识别结果
     */
    void onSuccess(AudioRecognizeRequest request, String result);

    /**
     * 识别失败
     */
    void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException);
}
