/*
 * Describes one recognition request: the PCM source, a template or a template name, and the
 * parameters the SDK sends, each with a default. Only the Builder creates requests; its setters
 * write straight into one private instance, which build returns. The identifying fields requestId,
 * timestamp and nonce are fixed when the Builder is created, not at build.
 */
package com.tencent.aai.model;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.model.type.AudioRecognizeTemplate;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 语音识别请求, 带有数据源和识别参数, 使用Builder构造
 */
public class AudioRecognizeRequest {

    private static final AtomicInteger requestIdGenerator = new AtomicInteger();

    /**
     * Unique within the process, counting up from 1 across all requests; RecognizeExample passes
     * it to stopAudioRecognize.
     */
    private final int requestId = requestIdGenerator.incrementAndGet();
    /**
     * Seconds since the epoch, not milliseconds.
     */
    private final long timestamp = System.currentTimeMillis() / 1000;
    /**
     * Between 0 and Integer.MAX_VALUE - 1, widened to long.
     */
    private final long nonce = new Random().nextInt(Integer.MAX_VALUE);
    /**
     * Stays null unless the Builder sets it; build does not check.
     */
    private PcmAudioDataSource pcmAudioDataSource;
    private AudioRecognizeTemplate customTemplate;
    private String templateName;
    /**
     * No setter exists for source, so it is always 0; the fields below keep these defaults unless
     * their setters change them.
     */
    private int source = 0;
    private int needvad = 1;
    private int filter_dirty = 0;
    private int filter_modal = 0;
    private int filter_punc = 0;
    private int convert_num_mode = 1;
    private int vad_silence_time = 0;
    private String hotWordId;

    private AudioRecognizeRequest() {
    }

    public int getRequestId() {
        return requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getNonce() {
        return nonce;
    }

    public PcmAudioDataSource getPcmAudioDataSource() {
        return pcmAudioDataSource;
    }

    public AudioRecognizeTemplate getCustomTemplate() {
        return customTemplate;
    }

    public String getTemplateName() {
        return templateName;
    }

    public int getSource() {
        return source;
    }

    public int getNeedvad() {
        return needvad;
    }

    public int getFilter_dirty() {
        return filter_dirty;
    }

    public int getFilter_modal() {
        return filter_modal;
    }

    public int getFilter_punc() {
        return filter_punc;
    }

    public int getConvert_num_mode() {
        return convert_num_mode;
    }

    public int getVad_silence_time() {
        return vad_silence_time;
    }

    public String getHotWordId() {
        return hotWordId;
    }

    public static class Builder {

        /**
         * One instance per Builder: build returns it every time, so setters called after build
         * change the request already handed out; use a new Builder for each request.
         */
        private final AudioRecognizeRequest request = new AudioRecognizeRequest();

        public Builder pcmAudioDataSource(PcmAudioDataSource pcmAudioDataSource) {
            request.pcmAudioDataSource = pcmAudioDataSource;
            return this;
        }

        public Builder template(AudioRecognizeTemplate template) {
            request.customTemplate = template;
            return this;
        }

        public Builder templateName(String templateName) {
            request.templateName = templateName;
            return this;
        }

        public Builder setNeedvad(int needvad) {
            request.needvad = needvad;
            return this;
        }

        public Builder setFilterDirty(int filterDirty) {
            request.filter_dirty = filterDirty;
            return this;
        }

        public Builder setFilterModal(int filterModal) {
            request.filter_modal = filterModal;
            return this;
        }

        public Builder setFilterPunc(int filterPunc) {
            request.filter_punc = filterPunc;
            return this;
        }

        public Builder setConvert_num_mode(int convertNumMode) {
            request.convert_num_mode = convertNumMode;
            return this;
        }

        public Builder setVadSilenceTime(int vadSilenceTime) {
            request.vad_silence_time = vadSilenceTime;
            return this;
        }

        public Builder setHotWordId(String hotWordId) {
            request.hotWordId = hotWordId;
            return this;
        }

        public AudioRecognizeRequest build() {
            return request;
        }
    }
}
