/*
 * Collects the samples of each voice segment under its voiceId and cuts them into fixed-size
 * slices, handing each one to the listener as soon as it is complete, then the short remainder on
 * finish. The order per voiceId is addAudioFlowDataBuffer, any number of append calls, finish,
 * then clear; append and finish need the voiceId to be registered, or they fail on a null state.
 * Every method locks the buffer, and listener callbacks run while that lock is held.
 */
package com.tencent.aai.audio.buffer;

import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 按语音段(voiceId)保存全部PCM数据, 每满一片回调一次, 语音段结束时回调最后的不满一片的数据.
 * 语音段的数据保留到clear, 以便重传.
 */
public class AudioRecognizeDataBuffer {

    private final int sliceSize;
    private final int initialCapacity;
    /**
     * Keyed by voiceId; registering an id again replaces its state and drops its data.
     */
    private final Map<String, AudioFlowState> audioFlows = new HashMap<>();
    private AudioRecognizeBufferListener audioRecognizeBufferListener;

    public AudioRecognizeDataBuffer(int sliceSize, int initialCapacity) {
        this.sliceSize = sliceSize;
        this.initialCapacity = initialCapacity;
    }

    public void setAudioRecognizeBufferListener(AudioRecognizeBufferListener audioRecognizeBufferListener) {
        this.audioRecognizeBufferListener = audioRecognizeBufferListener;
    }

    public synchronized void addAudioFlowDataBuffer(String voiceId) {
        audioFlows.put(voiceId, new AudioFlowState(sliceSize, initialCapacity));
    }

    /**
     * @return 该语音段已完成的语音片数, 即下一片的seq
     */
    public synchronized int append(String voiceId, short[] data, int offset, int length) {
        AudioFlowState state = audioFlows.get(voiceId);
        // Capacity doubles, or grows to exactly what is needed if that is more: 4 samples held in
        // 4, plus 10, grow to 14.
        if (state.length + length > state.data.length) {
            state.data = Arrays.copyOf(state.data, Math.max(state.data.length * 2, state.length + length));
        }
        System.arraycopy(data, offset, state.data, state.length, length);
        state.length += length;
        // With sliceSize 3200 and 7000 samples held at seq 0, slices 0 and 1 go out and 600
        // samples wait for later appends or finish. The listener's boolean result is ignored.
        while (state.getLastSliceSize() >= sliceSize) {
            int start = state.currentSeq * sliceSize;
            short[] slice = Arrays.copyOfRange(state.data, start, start + sliceSize);
            int seq = state.currentSeq++;
            if (audioRecognizeBufferListener != null) {
                audioRecognizeBufferListener.onSliceComplete(voiceId, seq, new AudioPcmData(slice));
            }
        }
        return state.currentSeq;
    }

    /**
     * 语音段结束, 把剩余的不满一片的数据作为最后一片回调
     */
    public synchronized void finish(String voiceId) {
        AudioFlowState state = audioFlows.get(voiceId);
        state.finish = true;
        // Empty when the data ended exactly on a slice boundary; its seq is the one after the last
        // full slice.
        short[] last = Arrays.copyOfRange(state.data, state.currentSeq * sliceSize, state.length);
        if (audioRecognizeBufferListener != null) {
            audioRecognizeBufferListener.onVoiceComplete(voiceId, state.currentSeq, new AudioPcmData(last));
        }
    }

    public synchronized void clear(String voiceId) {
        audioFlows.remove(voiceId);
    }

    /**
     * @return 该语音段第from到第to(不含)个采样
     */
    public synchronized short[] getAudioFlowData(String voiceId, int from, int to) {
        // from and to count samples within the segment, not slices: slice n spans n * sliceSize to
        // (n + 1) * sliceSize.
        return Arrays.copyOfRange(audioFlows.get(voiceId).data, from, to);
    }

    /**
     * Returns the live state object, or null for an unknown voiceId.
     */
    public synchronized AudioFlowState getAudioFlowState(String voiceId) {
        return audioFlows.get(voiceId);
    }

    public static class AudioFlowState {

        private final int sliceSize;
        private short[] data;
        private int length;
        private int currentSeq;
        private boolean finish;

        AudioFlowState(int sliceSize, int initialCapacity) {
            this.sliceSize = sliceSize;
            // At least one element, so a capacity of zero still gives an array with room.
            this.data = new short[Math.max(initialCapacity, 1)];
        }

        public int getCurrentSeq() {
            return currentSeq;
        }

        public int getSliceSize() {
            return sliceSize;
        }

        public int getLastSliceSize() {
            return length - currentSeq * sliceSize;
        }

        public boolean isFinish() {
            return finish;
        }
    }
}
