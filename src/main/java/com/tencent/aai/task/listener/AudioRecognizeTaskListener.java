/*
 * Callbacks by which a recognition task reports success, failure, or a start or end audio timeout;
 * TaskManager implements them to unregister the request.
 */
package com.tencent.aai.task.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

/**
 * 识别任务结束的回调, 由任务管理者实现
 */
public interface AudioRecognizeTaskListener {

    void onSuccess(AudioRecognizeRequest request);

    void onFailed(AudioRecognizeRequest request);

    void onStartAudioTimeout(AudioRecognizeRequest request, boolean isEnableTimeout);

    void onEndAudioTimeout(AudioRecognizeRequest request, boolean isEnableTimeout);
}
