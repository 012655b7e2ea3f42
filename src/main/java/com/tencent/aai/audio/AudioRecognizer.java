/*
 * Records PCM audio from a data source on a background thread and passes each read through a
 * native voice activity detector. Based on the detector's state, it splits the stream into voice
 * flows. Each flow has its own id and its own buffer inside the shared AudioRecognizeDataBuffer,
 * and events are reported to an AudioRecognizerListener. The Builder collects settings in
 * milliseconds, and the constructor converts them to sample counts. start() initialises a new
 * detector and launches the recording thread. stop() only raises a flag; the thread then finishes
 * the last flow, stops the source, fires onFinish and releases the detector.
 */
package com.tencent.aai.audio;

import com.qq.wx.voice.vad.EVad;
import com.tencent.aai.audio.buffer.AudioRecognizeDataBuffer;
import com.tencent.aai.audio.buffer.FixSizeAudioDataBuffer;
import com.tencent.aai.audio.common.VoiceIdFactory;
import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.audio.exception.AudioRecognizerException;
import com.tencent.aai.audio.exception.AudioRecognizerExceptionType;
import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;
import com.tencent.aai.audio.utils.WavCache;
import com.tencent.aai.log.AAILogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecognizer {

    private final Logger logger = LoggerFactory.getLogger(AudioRecognizer.class);

    /**
     * Each timeout is kept twice: as given in milliseconds, and as a sample count (the InShort
     * fields) that the recording loop compares with the number of samples read.
     */
    private int minNextAudioFlowTimeout;
    private int minNextAudioFlowTimeoutInShort;
    private int firstAudioFlowTimeout;
    private int firstAudioFlowTimeoutInShort;
    private int lastAudioFlowTimeout;
    private int lastAudioFlowTimeoutInShort;
    private int minVolumeCallbackTimeInShort;
    private boolean enableSilentDetect;
    private boolean enableFirstAudioFlowTimeout;
    private boolean enableNextAudioFlowTimeout;
    /**
     * Upper bound on the sequence number returned by the flow buffer; the loop splits a flow once
     * its sequence reaches this value minus 5.
     */
    private int maxAudioFlowSeq;
    private int sampleRate;
    private int sliceSize;
    /**
     * Read size taken from the source once, in the constructor; the per-read buffer, the silence
     * padding and the volume counter are all sized from it.
     */
    private int onceReadBufferSizeInShort;
    private float sensitive;
    /**
     * Created anew by each start() and released by the recording thread when its loop ends.
     */
    private EVad audioDetector;

    static {
        // Both native libraries load when the class initialises; if either is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("EVadEmbed");
        System.loadLibrary("WXVoice");
    }

    /**
     * Shared with callers through getAudioRecognizeDataBuffer; the recording thread appends
     * samples per voice id and finishes each flow in it.
     */
    private AudioRecognizeDataBuffer audioRecognizeDataBuffer;

    private RecognizeRunnable recognizeRunnable;
    private PcmAudioDataSource pcmAudioDataSource;

    private AudioRecognizerListener audioRecognizerListener;

    /**
     * The order matters: the detector is initialised first, the source is checked for null second,
     * and the thread starts last, so any thrown exception leaves no recording thread running.
     */
    public void start() throws AudioRecognizerException {
        AAILogger.info(logger,"AaiAudioRecord is starting.");
        audioDetector = new EVad();
        AAILogger.info(logger,"sample rate = {}",sampleRate);
        // Init returning 1 is treated as failure; the last two arguments are fixed values passed
        // straight to the native detector.
        if (0x1 == audioDetector.Init(sampleRate,
                minNextAudioFlowTimeout,
                sensitive,
                500,
                350)) {
            AAILogger.info(logger,"AudioDetector start failed.");
            throw new AudioRecognizerException(AudioRecognizerExceptionType.AUDIO_DETECTOR_START_FAILED);
        }

        if (pcmAudioDataSource == null) {
            AAILogger.info(logger,"Audio source data is null");
            throw new AudioRecognizerException(AudioRecognizerExceptionType.AUDIO_SOURCE_DATA_NULL);
        }

        try {
            // A new Thread wraps the same RecognizeRunnable on each call; the runnable resets
            // isExit when its loop ends so it can run again.
            new Thread(recognizeRunnable).start();
        } catch (IllegalStateException e) {
            AAILogger.info(logger,"AaiAudioRecord start failed.");
            recognizeRunnable = null;
            throw new AudioRecognizerException(AudioRecognizerExceptionType.AUDIO_RECOGNIZE_THREAD_START_FAILED);
        }

        AAILogger.info(logger,"AaiAudioRecord runnable is starting.");
    }

    /**
     * Returns at once; recording stops only when the loop next checks isExit, so callbacks such as
     * onFinish arrive later on the recording thread.
     */
    public void stop() {
        if (recognizeRunnable != null) {
            AAILogger.info(logger,"AaiAudioRecord is ready to stop.");
            recognizeRunnable.stop();
        } else {
            AAILogger.info(logger,"stop failed : recording thread is not exit.");
        }
    }

    /**
     * Package-private, so instances come from Builder.build(); pcmAudioDataSource must be non-null
     * here because its maxLengthOnceRead is called during construction.
     */
    AudioRecognizer(int minNextAudioFlowTimeout,
                    int firstAudioFlowTimeout,
                    int lastAudioFlowTimeout,
                    int minVolumeCallbackTime,
                    boolean enableSilentDetect,
                    boolean enableFirstAudioFlowTimeout,
                    boolean enableNextAudioFlowTimeout,
                    int maxAudioFlowSeq,
                    int sampleRate,
                    int sliceTime,
                    float sensitive,
                    PcmAudioDataSource pcmAudioDataSource) {
        // Samples per millisecond, computed with integer division: 16000 Hz gives 16, so a 5000 ms
        // first-flow timeout becomes 80000 samples.
        int time2Short = sampleRate / 1000;
        this.minNextAudioFlowTimeout = minNextAudioFlowTimeout;
        this.minNextAudioFlowTimeoutInShort =  minNextAudioFlowTimeout * time2Short;

        this.firstAudioFlowTimeout = firstAudioFlowTimeout;
        this.firstAudioFlowTimeoutInShort = firstAudioFlowTimeout * time2Short;

        this.lastAudioFlowTimeout = lastAudioFlowTimeout;
        this.lastAudioFlowTimeoutInShort = lastAudioFlowTimeout * time2Short;

        this.minVolumeCallbackTimeInShort = minVolumeCallbackTime * time2Short;

        this.enableSilentDetect = enableSilentDetect;

        this.enableFirstAudioFlowTimeout = enableFirstAudioFlowTimeout;
        this.enableNextAudioFlowTimeout = enableNextAudioFlowTimeout;

        this.maxAudioFlowSeq = maxAudioFlowSeq;

        this.sampleRate = sampleRate;

        // With the defaults, a sliceTime of 200 ms at 16 samples per ms gives 3200 samples; the
        // flow buffer is built with this value and with four times it.
        this.sliceSize = sliceTime * time2Short;

        this.sensitive = sensitive;

        onceReadBufferSizeInShort = pcmAudioDataSource.maxLengthOnceRead();

        this.pcmAudioDataSource = pcmAudioDataSource;

        this.recognizeRunnable = new RecognizeRunnable();

        this.audioRecognizeDataBuffer = new AudioRecognizeDataBuffer(sliceSize, sliceSize * 4);

    }

    public void setAudioRecognizerListener(AudioRecognizerListener audioRecognizerListener) {
        this.audioRecognizerListener = audioRecognizerListener;
    }


    /**
     * Forwards the listener to the shared flow buffer, which holds it from then on.
     */
    public void setAudioRecognizeBufferListener(AudioRecognizeBufferListener audioRecognizeBufferListener) {
        audioRecognizeDataBuffer.setAudioRecognizeBufferListener(audioRecognizeBufferListener);
    }

    /**
     * Replacing the source does not refresh onceReadBufferSizeInShort, so the read buffers stay
     * sized for the source given to the constructor.
     */
    public void setPcmAudioDataSource(PcmAudioDataSource pcmAudioDataSource) {
        this.pcmAudioDataSource = pcmAudioDataSource;
    }

    /**
     * Returns the enableSilentDetect setting.
     */
    public boolean getSilentDetectTimeOut() {
        return enableSilentDetect;
    }

    /**
     * The longest silence inside speech, in milliseconds.
     */
    public int getAudioFlowSilenceTimeOut() {
        // Returns the value in milliseconds; the recording loop uses the sample count
        // lastAudioFlowTimeoutInShort.
        return lastAudioFlowTimeout;
    }

    public AudioRecognizeDataBuffer getAudioRecognizeDataBuffer() {
       return audioRecognizeDataBuffer;
    }

    private boolean isEnableCacheWav = false; //是否缓存 wav

    /**
     * Holds the recording loop and its listener dispatch; every handle method runs on the
     * recording thread, so listener callbacks arrive there.
     */
    private class RecognizeRunnable implements Runnable {

        /**
         * Volatile because stop() writes it from the caller's thread while run() polls it on the
         * recording thread.
         */
        volatile boolean isExit = false;

        /**
         * Each handle method skips the call when no listener is set, so the recording loop never
         * needs a listener to be present.
         */
        private void handleOnError(final AudioRecognizerException audioRecognizerException) {
            AAILogger.debug(logger,"handle on error.");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onError(audioRecognizerException);
            }
        }

        private void handleOnStart() {
            AAILogger.info(logger,"handle on recording");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onStart();
            }
        }

        private void handleOnVoiceFlowStart(final String voiceId) {
            AAILogger.info(logger,"handle on cache.");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onAudioFlowStart(voiceId);
            }
        }

        private void handleOnVoiceFlowFinish(final String voiceId) {
            AAILogger.info(logger,"handle on cache.");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onAudioFlowFinish(voiceId);
            }
        }

        private void handleOnFinish() {
            AAILogger.info(logger,"handle on finish.");
            if (audioRecognizerListener != null) {
                        audioRecognizerListener.onFinish();
            }
        }

        private void handleOnFirstAudioFlowTimeout(final boolean isEnableTimeout) {
            AAILogger.info(logger,"speech start timeout.");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onFirstAudioFlowTimeout(isEnableTimeout);
            }
        }

        private void handleOnNextAudioFlowTimeout(final boolean isEnableTimeout) {
            AAILogger.info(logger,"speech end timeout.");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onNextAudioFlowTimeout(isEnableTimeout);
            }
        }

        private void handleOnVolume(final int volume) {
            AAILogger.debug(logger,"on volume callback..");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onVolume(volume);
            }
        }

        private void handleOnAudioFlowCache(final String voiceId) {
            AAILogger.debug(logger,"on cache callback..");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onAudioFlowCache(voiceId);
            }
        }

        /**
         * The listener receives the live read buffer, which the next read overwrites; only the
         * first readBufferLength entries are valid.
         */
        private void handleOnAudioDatas(short[] audioDatas, int readBufferLength) {
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.audioDatas(audioDatas, readBufferLength);
            }
        }

        private void handleOnNextAudioFlow(final String voiceId) {
            AAILogger.debug(logger,"on next audio flow .");
            if (audioRecognizerListener != null) {
                    audioRecognizerListener.onNextAudioFlow(voiceId);
            }
        }

        /**
         * Starts the audio source and fires onStart on success; on failure, the error is rethrown
         * to the listener as a new exception with the same code and message, and run() ends
         * without reading.
         */
        public boolean start() {

            try {
                if (isEnableCacheWav) {
                    // Old cached files are cleared before each recording when wav caching is on.
                    WavCache.deleteAllFiles(); //删除文件夹内所有的文件
                }
                pcmAudioDataSource.start();
            } catch (AudioRecognizerException e) {
                e.printStackTrace();
                handleOnError(new AudioRecognizerException(e.getCode(), e.getMessage()));
                AAILogger.info(logger,"AudioRecord start failed.");
                return false;
            }

            handleOnStart();
            AAILogger.info(logger,"AudioRecord start success.");
            return true;
        }

        final Object syncObject = new Object();

        /**
         * Only sets the flag; the loop also calls this itself when an enabled timeout fires.
         */
        public void stop() {
            isExit = true;
            AAILogger.info(logger,"AaiAudioRecord runnable is ready to stop.");
        }

        /**
         * Each iteration reads one chunk, feeds it to the detector, and may report volume. It then
         * handles speech begin and end transitions, checks silence timeouts, and either caches the
         * chunk during silence or appends it to the current flow.
         */
        public void run() {

            // Raises the recording thread to Android's urgent-audio priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Both start at detector state 3; a change from 3 to 2 is handled as the start of
            // speech and a change from 2 to 3 as its end.
            int pre_state = 3;
            int curr_state = 3;
            boolean isSilent = true;
            // True until the first speech start, which selects the first-flow timeout instead of
            // the later silence timeout.
            boolean isDetectFirstAudioTimeout = true;

            short[] pcmBuffer = new short[onceReadBufferSizeInShort];
            int readBufferLength = 0;
            if (!start()) {
                AAILogger.info(logger,"audio record thread init or start failed..");
                return;
            }

            // A flow is registered and announced before any audio arrives, so the first samples
            // already have a voice id to go to.
            String currentVoiceId = VoiceIdFactory.voiceId(System.currentTimeMillis());
            audioRecognizeDataBuffer.addAudioFlowDataBuffer(currentVoiceId);
            handleOnNextAudioFlow(currentVoiceId);
            // Keeps the last 500 ms of audio heard while silent (8000 samples at 16000 Hz); when
            // speech starts, it is prepended to the flow so the onset is not lost.
            FixSizeAudioDataBuffer fixSizeAudioDataBuffer = new FixSizeAudioDataBuffer((500 * sampleRate / 1000));
            final LinkedList<short[]> linkedAudioData = new LinkedList<>();
            int silentTimeInShort;
            int currentSeq;

            // Padding of alternating +5 and -5 samples, one read long; it is appended to a flow
            // whose last slice is empty before finishing it.
            short[] silenceVoice = new short[onceReadBufferSizeInShort];

            for (int i = 0; i < silenceVoice.length; i++) {
                silenceVoice[i] = i % 2 == 0 ? (short) 5 : (short) -5;
            }

            // Starting at the interval minus one read makes the first full-size read fire a volume
            // callback: at a 640-sample interval with 320-sample reads, the counter starts at 320,
            // reaches 640 on the first read and fires, then fires on every second read.
            int volumeCallbackControl = Math.max(minVolumeCallbackTimeInShort - onceReadBufferSizeInShort, 0);
            currentSeq = 0;
            silentTimeInShort = 0;
            // Per-flow flags, reset when speech ends, so onAudioFlowCache and a timeout callback
            // each fire at most once per flow.
            boolean isCallOnCache = false;
            boolean isCallTimeout  = false;


            while (!isExit) {

               // The read fills at most the whole buffer; a negative result ends recording, and
               // zero means no data yet.
               readBufferLength = pcmAudioDataSource.read(pcmBuffer, pcmBuffer.length);

                 if (readBufferLength <= -1) {
                     isExit = true;
                     continue;
                 } else if (readBufferLength == 0) {
                    // Sleeping 10 ms when no data is ready keeps the loop from spinning; an
                    // interrupt only stops this sleep.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {

                    AAILogger.debug(logger,"read audio data size = " + readBufferLength);
                    // Raw audio reaches the listener before voice detection, whatever the detector
                    // later decides.
                    handleOnAudioDatas(pcmBuffer, readBufferLength);
                }

                // The detector returns its state after taking in this chunk.
                curr_state = audioDetector.AddData(pcmBuffer, readBufferLength);
                AAILogger.debug(logger,"curr_state = {}",curr_state);
                // If stop() was called during the read or detection, the chunk is dropped and the
                // loop ends.
                if (isExit) continue;

                AAILogger.debug(logger,"volumeCallbackControl = {}, minVolumeCallbackTimeInShort = {}",volumeCallbackControl,minVolumeCallbackTimeInShort);
                // At most one volume callback fires per read, and only the interval is subtracted
                // each time, so any excess carries over to later reads.
                volumeCallbackControl += readBufferLength;
                if ((volumeCallbackControl - minVolumeCallbackTimeInShort) >= 0) {
                    handleOnVolume(calculateVolume(pcmBuffer, readBufferLength));
                    volumeCallbackControl -= minVolumeCallbackTimeInShort;
                }

                // Speech start: the 500 ms cache is added to the flow only when silent audio is
                // being held back, since otherwise it was already appended.
                if (pre_state == 3 && curr_state == 2) {
                    AAILogger.info(logger,"audio begin detected.");
                    pre_state = curr_state;
                    if (enableSilentDetect) {
                        audioRecognizeDataBuffer.append(currentVoiceId, fixSizeAudioDataBuffer.getCachedAudioData(), 0, fixSizeAudioDataBuffer.getLength());
                        if (isEnableCacheWav) {
                            WavCache.cache(fixSizeAudioDataBuffer.getCachedAudioData(), 0, fixSizeAudioDataBuffer.getLength());
                        }
                    }

                    // Resetting the silence count here means the next silence period is measured
                    // from zero.
                    silentTimeInShort = 0;
                    handleOnVoiceFlowStart(currentVoiceId);
                    AAILogger.info(logger,"audio recognize is start.");
                    isDetectFirstAudioTimeout = false;
                    isSilent = false;
                }

                // Speech end: the flow is announced as finished, padded if its last slice is
                // empty, and closed. A new flow is then registered and announced, so audio after
                // this point goes to a fresh voice id.
                if (pre_state == 2 && curr_state == 3) {
                    AAILogger.info(logger,"audio end detected.");
                    pre_state = curr_state;
                    fixSizeAudioDataBuffer.clear();
                    handleOnVoiceFlowFinish(currentVoiceId);

                    if (audioRecognizeDataBuffer.getAudioFlowState(currentVoiceId).getLastSliceSize() == 0) {
                        audioRecognizeDataBuffer.append(currentVoiceId, silenceVoice, 0, silenceVoice.length);
                    }

                    if (isEnableCacheWav) {
                        WavCache.cache(silenceVoice, 0, silenceVoice.length);
                    }
                    audioRecognizeDataBuffer.finish(currentVoiceId);

                    currentVoiceId = VoiceIdFactory.voiceId(System.currentTimeMillis());
                    audioRecognizeDataBuffer.addAudioFlowDataBuffer(currentVoiceId);
                    handleOnNextAudioFlow(currentVoiceId);
                    isSilent = true;
                    isCallOnCache = false;
                    isCallTimeout = false;
                }

                // Before any speech, silence is measured against the first-flow timeout; after
                // speech has begun once, it is measured against the later silence timeout.
                int timeoutInShort = isDetectFirstAudioTimeout ? firstAudioFlowTimeoutInShort : lastAudioFlowTimeoutInShort;
                AAILogger.debug(logger,"timeoutInShort = {}", timeoutInShort);

                if (isSilent) {
                    silentTimeInShort += readBufferLength;

                    // Example at 16000 Hz with 1280-sample reads and a 5000 ms first timeout
                    // (80000 samples): after 62 reads the count is 79360, and the 63rd read
                    // reaches 80640, so the callback fires then.
                    if (silentTimeInShort > timeoutInShort && !isCallTimeout) {
                        isCallTimeout = true;
                        if (isDetectFirstAudioTimeout) {
                            handleOnFirstAudioFlowTimeout(enableFirstAudioFlowTimeout);
                            if (enableFirstAudioFlowTimeout) {
                                // With the timeout enabled, the loop sets isExit and continues, so
                                // the chunk is not stored and the loop ends; with it disabled, the
                                // callback only reports and recording goes on.
                                stop();
                                continue;
                            }
                        } else {
                                handleOnNextAudioFlowTimeout(enableNextAudioFlowTimeout);
                                if (enableNextAudioFlowTimeout) {
                                    stop();
                                    continue;
                                }

                        }
                    }

                    // With silent detection on, silent chunks are copied into the 500 ms cache
                    // instead of the flow, so flows carry speech plus its cached onset.
                    if (enableSilentDetect) {
                            fixSizeAudioDataBuffer.append(Arrays.copyOf(pcmBuffer, readBufferLength));
                            continue;
                    }
                }
                // Reached for speech chunks, and for silent chunks when silent detection is off.
                if (!isExit) {

                    if (!isCallOnCache) {
                        isCallOnCache = true;
                        handleOnAudioFlowCache(currentVoiceId);
                    }

                    // append returns the flow's current sequence number, which drives the split
                    // below.
                    currentSeq = audioRecognizeDataBuffer.append(currentVoiceId, pcmBuffer, 0, readBufferLength);

                    if (isEnableCacheWav) {
                        WavCache.cache(pcmBuffer, 0, readBufferLength);
                    }

                    // With the default maxAudioFlowSeq of 299, the flow is split once its sequence
                    // reaches 294: it is closed like a normal speech end, and a new voice id is
                    // started.
                    if (currentSeq >=  (maxAudioFlowSeq - 5)) {
                            // Resetting to 3 means that, if the detector still reports 2 on the
                            // next read, it is handled as a speech start for the new flow:
                            // onAudioFlowStart fires and isSilent is cleared again.
                            pre_state = 3;
                            handleOnVoiceFlowFinish(currentVoiceId);
                            if (audioRecognizeDataBuffer.getAudioFlowState(currentVoiceId).getLastSliceSize() == 0) {
                                audioRecognizeDataBuffer.append(currentVoiceId, silenceVoice, 0, silenceVoice.length);
                            }

                            if (isEnableCacheWav) {
                                WavCache.cache(silenceVoice, 0, silenceVoice.length);
                            }
                            audioRecognizeDataBuffer.finish(currentVoiceId);

                            currentVoiceId = VoiceIdFactory.voiceId(System.currentTimeMillis());
                            audioRecognizeDataBuffer.addAudioFlowDataBuffer(currentVoiceId);
                            handleOnNextAudioFlow(currentVoiceId);
                            isSilent = true;
                    }
                }
            }
            // The loop has ended: a later start() records again, while a stop() before that start
            // still ends it at once.
            isExit = false;

            // The last announced flow is finished even when it is empty (recording ended in
            // silence), because the task waits for the end of the last announced voice.
            {
                if (audioRecognizeDataBuffer.getAudioFlowState(currentVoiceId).getLastSliceSize() == 0) {
                    audioRecognizeDataBuffer.append(currentVoiceId, silenceVoice, 0, silenceVoice.length);
                    if (isEnableCacheWav) {
                        WavCache.cache(silenceVoice, 0, silenceVoice.length);
                    }
                }
               if (currentVoiceId != null) {
                   audioRecognizeDataBuffer.finish(currentVoiceId);
               }
            }


            try {
                // The source is stopped after the last flow is finished, and an
                // IllegalStateException from it is only printed, so onFinish still fires.
                pcmAudioDataSource.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // onFinish fires after the source has stopped.
            handleOnFinish();

            // The detector is released here, once per run; the next start() creates and
            // initialises a fresh one.
            if (audioDetector != null) {
                audioDetector.Release();
            }

            // When wav caching is on, the pcm pieces are merged, copied into a wave file, and the
            // pcm data is deleted, in that order; an IOException only prints and does not reach
            // the listener.
            if (isEnableCacheWav) {
                try {
                    WavCache.mergeFiles();  //合并pcm
                    WavCache.copyWaveFile();
                    WavCache.deletePcm();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }



            AAILogger.info(logger,"AaiAudioRecord runnable is finished.");
        }

        /**
         * Returns a volume level of 0 or more from the mean absolute sample value of the first len
         * samples.
         */
        private int calculateVolume(short[] buf, int len) {
            int SCALING_PCM = 16384;
            final int PARAM_ENERGY_THRESHOLD_SP = 30;
            if (PARAM_ENERGY_THRESHOLD_SP == -109) {
                return 0;
            }
            double energy = 0;

            // Math.sqrt of the square is the absolute value, and dividing each term by len gives
            // the mean.
            for (int j = 0; j < len; j++) {
                energy = energy + Math.sqrt(buf[j] * buf[j]) / len;
            }

            int SCALE = 32;
            double e = 0;
            // A mean below 30 maps to 0, and a mean above 16383 maps to 32.
            if (energy < PARAM_ENERGY_THRESHOLD_SP) {
                e = 0;
            } else if (energy > SCALING_PCM - 1) {
                e = SCALE;
            } else {
                // Linear mapping of the mean onto the scale: a mean of 6398.5 gives (6368.5 /
                // 12737) * 32 = 16.
                e = (energy - PARAM_ENERGY_THRESHOLD_SP) / (12767.0 - PARAM_ENERGY_THRESHOLD_SP) * SCALE;
            }

            return (int) e;
        }
    }

    /**
     * Collects settings with defaults; time values are in milliseconds and are converted to
     * samples by the constructor.
     */
    public static class Builder {

        private int minNextAudioFlowTimeout = 300;
        private int firstAudioFlowTimeout = 5000;
        private int lastAudioFlowTimeout = 10000;
        private int minVolumeCallbackTime = 40;
        private boolean enableSilentDetect = true;
        private boolean enableFirstAudioFlowTimeout = false;
        private boolean enableNextAudioFlowTimeout = false;
        /**
         * Default 299, which makes the constructed recognizer split a flow at sequence 294.
         */
        private int maxAudioFlowSeq = 299;
        private int sampleRate = 16000;
        private int sliceTime  = 200;
        /**
         * Left unset, it is passed to the detector as 0.0.
         */
        private float sensitive;
        /**
         * Must be set before build(), because the constructor calls maxLengthOnceRead on it.
         */
        PcmAudioDataSource pcmAudioDataSource;

        public Builder minNextAudioFlowTimeout(int minNextAudioFlowTimeout) {
            this.minNextAudioFlowTimeout = minNextAudioFlowTimeout;
            return this;
        }

        public Builder firstAudioFlowTimeout(final int firstAudioFlowTimeout) {
            this.firstAudioFlowTimeout = firstAudioFlowTimeout;
            return this;
        }

        public Builder lastAudioFlowTimeout(final int lastAudioFlowTimeout) {
            this.lastAudioFlowTimeout = lastAudioFlowTimeout;
            return this;
        }

        public Builder minVolumeCallbackTime(int minVolumeCallbackTime) {
            this.minVolumeCallbackTime = minVolumeCallbackTime;
            return this;
        }

        public Builder enableSilentDetect(final boolean enableSilentDetect) {
            this.enableSilentDetect = enableSilentDetect;
            return this;
        }

        public Builder enableFirstAudioFlowTimeout(final boolean enableFirstAudioFlowTimeout) {
            this.enableFirstAudioFlowTimeout = enableFirstAudioFlowTimeout;
            return this;
        }

        public Builder enableNextAudioFlowTimeout(final boolean enableNextAudioFlowTimeout) {
            this.enableNextAudioFlowTimeout = enableNextAudioFlowTimeout;
            return this;
        }

        public Builder maxAudioFlowSeq(final int maxAudioFlowSeq) {
            this.maxAudioFlowSeq = maxAudioFlowSeq;
            return this;
        }

        public Builder sampleRate(final int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder sliceTime(final int sliceTime) {
            this.sliceTime = sliceTime;
            return this;
        }

        public Builder sensitive(final float sensitive) {
            this.sensitive = sensitive;
            return this;
        }
        public Builder pcmAudioDataSource(final PcmAudioDataSource pcmAudioDataSource) {
            this.pcmAudioDataSource = pcmAudioDataSource;
            return this;
        }
        /**
         * Each call creates a new recognizer with its own flow buffer and runnable; the data
         * source is shared with any other recognizer built from the same Builder.
         */
        public AudioRecognizer build() {
            return new AudioRecognizer(minNextAudioFlowTimeout, firstAudioFlowTimeout, lastAudioFlowTimeout,
                    minVolumeCallbackTime, enableSilentDetect, enableFirstAudioFlowTimeout, enableNextAudioFlowTimeout,
                    maxAudioFlowSeq, sampleRate, sliceTime, sensitive, pcmAudioDataSource);
        }
    }
}
