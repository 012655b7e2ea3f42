/*
 * Keeps a sliding window of the newest samples, oldest first; callers append chunks and read back
 * a copy. Nothing here is synchronized.
 */
package com.tencent.aai.audio.buffer;

import java.util.Arrays;

/**
 * 只保留最近size个采样的缓冲
 */
public class FixSizeAudioDataBuffer {

    private final short[] data;
    private int length;

    public FixSizeAudioDataBuffer(int size) {
        this.data = new short[size];
    }

    public void append(short[] audio) {
        if (audio.length >= data.length) {
            // A chunk at least as large as the buffer replaces everything with the chunk's own
            // newest samples.
            System.arraycopy(audio, audio.length - data.length, data, 0, data.length);
            length = data.length;
            return;
        }
        // Size 5 holding 4 samples, appending 2: 3 are kept, the oldest is dropped, and the buffer
        // ends full.
        int keep = Math.min(length, data.length - audio.length);
        System.arraycopy(data, length - keep, data, 0, keep);
        System.arraycopy(audio, 0, data, keep, audio.length);
        length = keep + audio.length;
    }

    /**
     * @return 缓存的数据, 从旧到新, 共getLength()个
     */
    public short[] getCachedAudioData() {
        return Arrays.copyOf(data, length);
    }

    public int getLength() {
        return length;
    }

    public void clear() {
        length = 0;
    }
}
