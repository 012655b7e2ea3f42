/*
 * Wraps one slice of samples; the array is kept and returned as is, never copied.
 */
package com.tencent.aai.audio.buffer;

/**
 * 一个语音片的PCM数据
 */
public class AudioPcmData {

    private final short[] buffer;

    public AudioPcmData(short[] buffer) {
        this.buffer = buffer;
    }

    public short[] getBuffer() {
        return buffer;
    }
}
