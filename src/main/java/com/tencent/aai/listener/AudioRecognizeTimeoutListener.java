/*
 * Signals timeouts while waiting for the first voice flow or for the next one.
 */
package com.tencent.aai.listener;

import com.tencent.aai.model.AudioRecognizeRequest;

/**
 * 超时回调
 */
public interface AudioRecognizeTimeoutListener {

    void onFirstVoiceFlowTimeout(AudioRecognizeRequest request);

    void onNextVoiceFlowTimeout(AudioRecognizeRequest request);
}
