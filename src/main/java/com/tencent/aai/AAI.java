package com.tencent.aai;

import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;

/**
 * SDK访问入口
 */

public interface AAI {

    /**
     * 启动录音识别任务, 传入监听器, 默认配置信息, 并在录音识别结果回调中返回识别结果
     *
     * @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     */
    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener);

    /**
     * 启动录音识别任务, 传入监听器, 自定义配置信息, 并在录音识别结果的回调中返回识别结果
     *  @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     * @param config   识别配置，包含引擎类型、语音分段配置
     */
    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener, AudioRecognizeConfiguration config);


    /**
     * 启动录音识别任务, 传入监听器, 自定义配置信息, 并在录音识别结果的回调中返回识别结果
     *  @param request  AudioRecognizeRequest 实例, 带有数据源
     * @param listener 识别结果回调
     * @param stateListener 获取识别状态
     * @param timeoutListener 超时监听器
     * @param config   识别配置，包含引擎类型、语音分段配置
     */
    void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener listener, AudioRecognizeStateListener stateListener, AudioRecognizeTimeoutListener timeoutListener, AudioRecognizeConfiguration config);

    /**
     * 结束录音识别任务
     *
     * @param requestId 录音识别请求ID
     * @return true - 关闭成功
     */
    boolean stopAudioRecognize(int requestId);

    /**
     * 取消音频识别任务
     *
     * @param requestId 录音识别请求ID
     * @return true - 取消成功
     */
    boolean cancelAudioRecognize(int requestId);

    /**
     * 录音识别空闲状态
     *
     * @return true - 空闲
     */
    boolean isAudioRecognizeIdle();

    /**
     * 释放连接资源
     */
    void release();

}
