/*
 * Carries the task settings read by TaskManager and the tasks it builds. These are the pool size
 * for concurrent recognitions, slice concurrency and read timeout, the sample rate given to
 * AudioRecognizer, and the sequence number passed as its maxAudioFlowSeq. The protocol is stored
 * as a boolean and turned into a ServerProtocol on every read.
 */
package com.tencent.aai.task.config;

import com.tencent.aai.model.type.ServerProtocol;

/**
 * 识别任务的配置, 取自 ClientConfiguration
 */
public class UserConfig {

    private final int maxAudioRecognizeConcurrentNumber;
    private final int maxSliceConcurrentNumber;
    private final int sliceReadTimeout;
    private final int sampleFrequency;
    private final int cookieValidSeq;
    private final boolean serverProtocolHttps;

    public UserConfig(int maxAudioRecognizeConcurrentNumber, int maxSliceConcurrentNumber, int sliceReadTimeout,
                      int sampleFrequency, int cookieValidSeq, boolean serverProtocolHttps) {
        this.maxAudioRecognizeConcurrentNumber = maxAudioRecognizeConcurrentNumber;
        this.maxSliceConcurrentNumber = maxSliceConcurrentNumber;
        this.sliceReadTimeout = sliceReadTimeout;
        this.sampleFrequency = sampleFrequency;
        this.cookieValidSeq = cookieValidSeq;
        this.serverProtocolHttps = serverProtocolHttps;
    }

    public int getMaxAudioRecognizeConcurrentNumber() {
        return maxAudioRecognizeConcurrentNumber;
    }

    public int getMaxSliceConcurrentNumber() {
        return maxSliceConcurrentNumber;
    }

    public int getSliceReadTimeout() {
        return sliceReadTimeout;
    }

    public int getSampleFrequency() {
        return sampleFrequency;
    }

    public int getCookieValidSeq() {
        return cookieValidSeq;
    }

    public ServerProtocol getServerProtocol() {
        return serverProtocolHttps ? ServerProtocol.ServerProtocolWSS : ServerProtocol.ServerProtocolHTTP;
    }
}
