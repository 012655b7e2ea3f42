/*
 * Holds the settings for a recognition run: silence thresholds, the volume callback interval, a
 * sensitivity value and three on/off switches. Instances come only from the nested Builder,
 * because the constructor is private. The Builder starts from the same defaults as the fields,
 * lets a caller override any of them in a chain, and hands all of them to the constructor in
 * build(). After that the values can only be read through getters, since the class has no setters.
 */
package com.tencent.aai.model.type;

/**
 * 识别流程配置，使用Builder模式进行构造
 *
 * @StructName AudioRecognizeConfiguration
 */
public class AudioRecognizeConfiguration {

    /**
     * 最小的语音中静音时间，以毫秒为单位
     */
    private int minAudioFlowSilenceTime = 1500;

    /**
     * 最大的语音中静音时间，以毫秒为单位
     */
    private int maxAudioFlowSilenceTime = 5000;

    /**
     * 语音起始静音的最大时间，以毫秒为单位
     */
    private int maxAudioStartSilenceTime = 5000;

    /**
     * 音量渲染回调的间隔时间
     */
    private int minVolumeCallbackTime = 80;

    /**
     * 灵敏度（1-5）
     */
    private float sensitive = 3;

    /**
     * 是否进行静音检测
     */
    private boolean enableSilentDetect = true;

    /**
     * 是否检测语音起始静音时长超长
     */
    private boolean enableFirstAudioFlow = false;

    /**
     * 是否检测语音中间静音时长超长
     */
    private boolean enableNextAudioFlow = false;

    /**
     * True when the start-silence timeout check is on; its value comes from
     * Builder.enableAudioStartTimeout.
     */
    public boolean isEnableFirstAudioFlow() {
        return enableFirstAudioFlow;
    }

    /**
     * True when the mid-speech silence timeout check is on; its value comes from
     * Builder.enableAudioEndTimeout.
     */
    public boolean isEnableNextAudioFlow() {
        return enableNextAudioFlow;
    }

    public int getMaxAudioFlowSilenceTime() {
        return maxAudioFlowSilenceTime;
    }

    public int getMaxAudioStartSilenceTime() {
        return maxAudioStartSilenceTime;
    }

    public int getMinAudioFlowSilenceTime() {
        return minAudioFlowSilenceTime;
    }

    public int getMinVolumeCallbackTime() {
        return minVolumeCallbackTime;
    }

    public boolean isEnableSilentDetect() {
        return enableSilentDetect;
    }

    public float getSensitive() {
        return sensitive;
    }

    /**
     * Assigns every field, so the field initializers above are always replaced by the Builder's
     * values. Several parameters share a type, so the argument order here and in build() must stay
     * aligned; a swap would still compile.
     */
    private AudioRecognizeConfiguration(int minAudioFlowSilenceTime, int maxAudioFlowSilenceTime,
                                        int maxAudioStartSilenceTime, int minVolumeCallbackTime, float sensitive,
                                        boolean enableSilentDetect, boolean enableFirstAudioFlow, boolean enableNextAudioFlow) {
        this.minAudioFlowSilenceTime = minAudioFlowSilenceTime;
        this.maxAudioFlowSilenceTime = maxAudioFlowSilenceTime;
        this.maxAudioStartSilenceTime = maxAudioStartSilenceTime;
        this.minVolumeCallbackTime = minVolumeCallbackTime;
        this.sensitive = sensitive;
        this.enableSilentDetect = enableSilentDetect;
        this.enableFirstAudioFlow = enableFirstAudioFlow;
        this.enableNextAudioFlow = enableNextAudioFlow;
    }

    /**
     * A mutable collector of settings. Each setter returns this so that calls can be chained.
     * build() can be called more than once, and each call makes a separate instance from the
     * current values.
     */
    public static class Builder {

        int minAudioFlowSilenceTime = 1500;
        int maxAudioFlowSilenceTime = 5000;
        int maxAudioStartSilenceTime = 5000;
        int minVolumeCallbackTime = 80;
        float sensitive = 3;
        boolean enableSilentDetect = true;
        /**
         * These two flags become enableFirstAudioFlow and enableNextAudioFlow in the built object,
         * purely by their argument position in build().
         */
        boolean enableAudioStartTimeout = false;
        boolean enableAudioEndTimeout = false;

        /**
         * Stores the value without any range check. Zero or negative times pass through unchanged,
         * as they do for the other time setters below.
         */
        public Builder minAudioFlowSilenceTime(int minAudioFlowSilenceTime) {
            this.minAudioFlowSilenceTime = minAudioFlowSilenceTime;
            return this;
        }

        public Builder maxAudioFlowSilenceTime(int maxAudioFlowSilenceTime) {
            this.maxAudioFlowSilenceTime = maxAudioFlowSilenceTime;
            return this;
        }

        public Builder maxAudioStartSilenceTime(int maxAudioStartSilenceTime) {
            this.maxAudioStartSilenceTime = maxAudioStartSilenceTime;
            return this;
        }

        public Builder minVolumeCallbackTime(int minVolumeCallbackTime) {
            this.minVolumeCallbackTime = minVolumeCallbackTime;
            return this;
        }

        public Builder enableSilentDetect(boolean enableSilentDetect) {
            this.enableSilentDetect = enableSilentDetect;
            return this;
        }

        public Builder enableAudioStartTimeout(boolean enableAudioStartTimeout) {
            this.enableAudioStartTimeout = enableAudioStartTimeout;
            return this;
        }

        public Builder enableAudioEndTimeout(boolean enableAudioEndTimeout) {
            this.enableAudioEndTimeout = enableAudioEndTimeout;
            return this;
        }

        /**
         * Only values in the closed range 1 to 5 are kept; anything else leaves the previous value
         * in place. For example, sensitive(7) on a fresh Builder keeps 3, and sensitive(2.5f)
         * stores 2.5. NaN fails both comparisons, so it is ignored.
         */
        public Builder sensitive(float sensitive) {
            // [1 - 5]
            if (sensitive <= 5 && sensitive >= 1) {
                this.sensitive = sensitive;
            }
            return this;
        }

        /**
         * Positional mapping: enableAudioStartTimeout goes into enableFirstAudioFlow and
         * enableAudioEndTimeout into enableNextAudioFlow.
         */
        public AudioRecognizeConfiguration build() {
            return new AudioRecognizeConfiguration(minAudioFlowSilenceTime, maxAudioFlowSilenceTime, maxAudioStartSilenceTime, minVolumeCallbackTime,
                    sensitive, enableSilentDetect, enableAudioStartTimeout, enableAudioEndTimeout);
        }
    }
}
