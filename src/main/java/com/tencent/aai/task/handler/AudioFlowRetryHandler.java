/*
 * Rebuilds a voice flow's outgoing slices from its full sample array after the server refused one,
 * putting them on the shared send queue. The slice size and the finished flag are copied from
 * AudioFlowState at construction, so later changes to that state do not affect the retry. cancel,
 * or an interrupt during a blocking put, stops queuing before the next slice.
 */
package com.tencent.aai.task.handler;

import com.tencent.aai.audio.buffer.AudioPcmData;
import com.tencent.aai.audio.buffer.AudioRecognizeDataBuffer;
import com.tencent.aai.log.AAILogger;
import com.tencent.aai.task.model.AudioRecognizeTask.AudioMessage;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重传一个语音段: 从seq 0起把语音段逐片重新放入发送队列, 语音段已结束时最后一片带end=1
 */
public class AudioFlowRetryHandler {

    private static final Logger logger = LoggerFactory.getLogger(AudioFlowRetryHandler.class);

    private final String voiceId;
    private final int seq;
    private final short[] voice;
    private final int sliceSize;
    private final boolean isFinish;
    private final BlockingQueue<AudioMessage> blockingQueue;
    private volatile boolean cancelled = false;

    public AudioFlowRetryHandler(String voiceId, int seq, short[] voice, AudioRecognizeDataBuffer.AudioFlowState audioFlowState,
                                 BlockingQueue<AudioMessage> blockingQueue) {
        this.voiceId = voiceId;
        this.seq = seq;
        this.voice = voice;
        this.sliceSize = audioFlowState.getSliceSize();
        this.isFinish = audioFlowState.isFinish();
        this.blockingQueue = blockingQueue;
    }

    public void start() {
        AAILogger.info(logger, "retry voice flow {} from seq 0, seq {} was refused", voiceId, seq);
        // Only whole slices go through the loop. With 3200 samples and sliceSize 1280, seq 0 and 1
        // cover samples 0 to 2559 with end=0.
        int fullSlices = voice.length / sliceSize;
        for (int i = 0; i < fullSlices && !cancelled; i++) {
            queue(new AudioMessage(voiceId, i, 0, new AudioPcmData(Arrays.copyOfRange(voice, i * sliceSize, (i + 1) * sliceSize))));
        }
        if (isFinish && !cancelled) {
            // The remainder, samples 2560 to 3199 as seq 2 in that example, is queued only when
            // the flow has ended, marked end=1. If the length is an exact multiple of sliceSize,
            // this final slice is empty.
            queue(new AudioMessage(voiceId, fullSlices, 1, new AudioPcmData(Arrays.copyOfRange(voice, fullSlices * sliceSize, voice.length))));
        }
    }

    private void queue(AudioMessage audioMessage) {
        try {
            blockingQueue.put(audioMessage);
        } catch (InterruptedException e) {
            cancelled = true;
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * @return 重传的第一片的seq
     */
    public int getSendSeq() {
        return 0;
    }

    /**
     * @return 重传的最后一片的seq
     */
    public int getReceiveSeq() {
        // In the 3200-sample example this is 2 when finished and 1 otherwise, the last seq that
        // start queues when not cancelled.
        return isFinish ? voice.length / sliceSize : voice.length / sliceSize - 1;
    }
}
