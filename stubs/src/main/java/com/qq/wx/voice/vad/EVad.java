/*
 * Threshold and minSilenceSamples stay zero until Init runs, so before it every non-empty read
 * counts as speech.
 */
package com.qq.wx.voice.vad;

/**
 * Stand-in for the native voice-activity detector (libEVadEmbed), which cannot be had here.
 * A plain energy detector: a read whose mean absolute amplitude reaches the threshold is speech;
 * speech ends after minSilenceMs of reads below it. The threshold falls as sensitive (1-5) rises.
 */
public class EVad {

    public static final int SPEECH = 2;
    public static final int SILENCE = 3;

    private int threshold;
    private int minSilenceSamples;
    private int silentSamples;
    private int state = SILENCE;

    /**
     * @return 0 on success, 1 for a rate or silence that cannot be used
     */
    public int Init(int sampleRate, int minSilenceMs, float sensitive, int unused1, int unused2) {
        if (sampleRate <= 0 || minSilenceMs < 0) {
            return 1;
        }
        float level = sensitive >= 1 && sensitive <= 5 ? sensitive : 3;
        threshold = (int) (200 * (6 - level));
        minSilenceSamples = minSilenceMs * sampleRate / 1000;
        return 0;
    }

    /**
     * @return 2 while speech goes on, 3 in silence
     */
    public int AddData(short[] data, int length) {
        long sum = 0;
        for (int i = 0; i < length; i++) {
            sum += Math.abs(data[i]);
        }
        if (length > 0 && sum / length >= threshold) {
            state = SPEECH;
            silentSamples = 0;
        } else if (state == SPEECH) {
            silentSamples += length;
            if (silentSamples >= minSilenceSamples) {
                state = SILENCE;
            }
        }
        return state;
    }

    public void Release() {
        state = SILENCE;
        silentSamples = 0;
    }
}
