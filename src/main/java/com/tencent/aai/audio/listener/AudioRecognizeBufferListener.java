/*
 * Receives the slices AudioRecognizeDataBuffer cuts: onSliceComplete for each full slice, then
 * onVoiceComplete once for the remainder, whose seq follows the last full one.
 */
package com.tencent.aai.audio.listener;

import com.tencent.aai.audio.buffer.AudioPcmData;

/**
 * 语音片和语音段完成的回调
 */
public interface AudioRecognizeBufferListener {

    boolean onSliceComplete(String voiceId, int seq, AudioPcmData audioPcmData);

    void onVoiceComplete(String voiceId, int seq, AudioPcmData audioPcmData);
}
