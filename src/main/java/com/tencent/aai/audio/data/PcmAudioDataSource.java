/*
 * Callers feed recognition through this contract, which pulls up to length samples into the start
 * of the array on each read.
 */
package com.tencent.aai.audio.data;

import com.tencent.aai.audio.exception.AudioRecognizerException;

/**
 * 调用方提供的PCM数据源(如麦克风), 16位单声道
 */
public interface PcmAudioDataSource {

    void start() throws AudioRecognizerException;

    void stop();

    /**
     * @return 读到的采样数, 0 表示暂时没有数据, 负数表示数据结束
     */
    int read(short[] audioPcmData, int length);

    int maxLengthOnceRead();
}
