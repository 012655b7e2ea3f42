/*
 * Reports one recording run: onStart, then per flow a new voice id, speech start, a first-append
 * cache event and finish, and onFinish after the source stops.
 */
package com.tencent.aai.audio;

import com.tencent.aai.audio.exception.AudioRecognizerException;

/**
 * Callbacks from the recording thread. A slow handler delays reading audio.
 */
public interface AudioRecognizerListener {

    void onStart();

    void onAudioFlowStart(final String voiceId);

    void onAudioFlowCache(final String voiceId);

    void onAudioFlowFinish(final String voiceId);

    void onFinish();

    void onVolume(final int volume);

    void onError(final AudioRecognizerException audioRecognizerException);

    /**
     * The callback fires once per silent stretch; enableTimeout says whether recording also stops.
     */
    void onFirstAudioFlowTimeout(final boolean enableTimeout);

    void onNextAudioFlowTimeout(final boolean enableTimeout);

    void onNextAudioFlow(final String voiceId);

    /**
     * Only the first readBufferLength samples are valid, and the array is refilled on the next
     * read, so copy what must be kept.
     */
    void audioDatas(short[] audioDatas, int readBufferLength);

}
