/*
 * Runs AudioRecognizer over WAV audio from TestAudio and records every listener callback as a
 * short event string. Voice ids are replaced by letters in order of first appearance, so the
 * expected sequences stay stable. The recognizer helper wires both listeners. The record helpers
 * start the recognizer, optionally stop it, and wait for onFinish through a fresh latch. Tests
 * compare the events, the sample count and the volume list.
 */
package com.tencent.aai.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.aai.TestAudio;
import com.tencent.aai.audio.buffer.AudioPcmData;
import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.audio.exception.AudioRecognizerException;
import com.tencent.aai.audio.listener.AudioRecognizeBufferListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.RecognizeExample.WavAudioDataSource;

/**
 * The recorder's flows: cut by the voice detector and by the seq limit, each one finished.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecognizerTest {

    /**
     * A synchronized list, so listener callbacks and the test thread can share it; record returns
     * this same list, and callers clear it themselves.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> names = new HashMap<>();
    private final List<Integer> volumes = Collections.synchronizedList(new ArrayList<>());
    private int samplesRead;
    private CountDownLatch finished;

    /**
     * The first voice id seen becomes "A", the next "B", and so on, taken from the map's current
     * size. A repeated id keeps its letter.
     */
    private String name(String voiceId) {
        return names.computeIfAbsent(voiceId, id -> String.valueOf((char) ('A' + names.size())));
    }

    /**
     * A stopAfter of 0 means no stop call: the run ends only when the recognizer finishes by
     * itself at the end of the audio.
     */
    private List<String> record(int maxAudioFlowSeq, short[]... audio) throws Exception {
        return record(recognizer(maxAudioFlowSeq, new WavAudioDataSource(TestAudio.wav(audio), false)), 0);
    }

    /** Starts the recognizer, stops it after stopAfter ms unless that is 0, and waits for its end. */
    private List<String> record(AudioRecognizer recognizer, int stopAfter) throws Exception {
        // A new latch for every run, because onFinish counts it down and one recognizer can be run
        // more than once.
        finished = new CountDownLatch(1);
        recognizer.start();
        if (stopAfter > 0) {
            Thread.sleep(stopAfter);
            recognizer.stop();
        }
        // The timeout result is ignored: on a timeout the events gathered so far are returned, and
        // the caller's assertion then fails on them.
        finished.await(20, TimeUnit.SECONDS);
        return events;
    }

    private AudioRecognizer recognizer(int maxAudioFlowSeq, PcmAudioDataSource source) {
        AudioRecognizer recognizer = new AudioRecognizer.Builder().minNextAudioFlowTimeout(600).sensitive(3)
                .maxAudioFlowSeq(maxAudioFlowSeq).pcmAudioDataSource(source).build();
        recognizer.setAudioRecognizerListener(new AudioRecognizerListener() {
            public void onStart() {
                events.add("start");
            }

            public void onAudioFlowStart(String voiceId) {
                events.add("speech " + name(voiceId));
            }

            public void onAudioFlowCache(String voiceId) {
                events.add("send " + name(voiceId));
            }

            public void onAudioFlowFinish(String voiceId) {
                events.add("silence " + name(voiceId));
            }

            public void onFinish() {
                events.add("finish");
                finished.countDown();
            }

            public void onVolume(int volume) {
                volumes.add(volume);
            }

            public void onError(AudioRecognizerException exception) {
                events.add("error");
            }

            public void onFirstAudioFlowTimeout(boolean enableTimeout) {
            }

            public void onNextAudioFlowTimeout(boolean enableTimeout) {
            }

            public void onNextAudioFlow(String voiceId) {
                events.add("flow " + name(voiceId));
            }

            public void audioDatas(short[] audioDatas, int readBufferLength) {
                samplesRead += readBufferLength;
            }
        });
        recognizer.setAudioRecognizeBufferListener(new AudioRecognizeBufferListener() {
            // Accepts every slice, so slicing goes on for the whole flow.
            public boolean onSliceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                return true;
            }

            public void onVoiceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                events.add("end " + name(voiceId) + " " + seq);
            }
        });
        return recognizer;
    }

    @Test
    public void silenceCutsTheSpeechIntoFlowsAndEveryAnnouncedFlowIsFinished() throws Exception {
        // B begins with the 500 ms pre-roll before its speech.
        assertEquals(List.of("start", "flow A", "speech A", "send A", "silence A", "end A 5", "flow B",
                        "speech B", "send B", "silence B", "end B 8", "flow C", "end C 0", "finish"),
                record(299, TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600), TestAudio.silence(1000)));
        // 600 + 1000 + 600 + 1000 ms at 16 samples per millisecond gives 51200 samples, so the
        // whole file was read.
        assertEquals(16 * 3200, samplesRead);
    }

    @Test
    public void aFlowIsCutFiveSlicesBeforeTheSeqLimitAndTheNextStartsWithSpeech() throws Exception {
        // With maxAudioFlowSeq 8, flow A ends at seq 3, five below the limit. B then opens
        // straight into "speech" with no silence before it, because the tone is still playing, and
        // ends at seq 2 when the audio runs out.
        assertEquals(List.of("start", "flow A", "speech A", "send A", "silence A", "end A 3", "flow B", "speech B",
                        "end B 2", "finish"),
                record(8, TestAudio.tone(1000)));
    }

    @Test
    public void theVolumeOfALongReadIsItsMeanLevel() throws Exception {
        // Quartering the tone makes its samples run from -2000 to 1960.
        short[] quiet = TestAudio.tone(1000);
        for (int i = 0; i < quiet.length; i++) {
            quiet[i] /= 4;
        }
        record(recognizer(299, new WavAudioDataSource(TestAudio.wav(quiet), false) {
            @Override
            public int maxLengthOnceRead() {
                // 3200 samples are 200 ms at 16 kHz, so the 1000 ms tone is read in five pieces
                // and five volumes are reported.
                return 3200;
            }
        }), 0);
        // each read's mean level is 1000: (1000 - 30) / (12767 - 30) of 32 steps
        assertEquals(List.of(2, 2, 2, 2, 2), volumes);
    }

    @Test
    public void aStoppedRecognizerRecordsAgainWhenStartedAgain() throws Exception {
        // A 3000 ms source that a 500 ms run cannot use up, so stop ends each run before the audio
        // does.
        AudioRecognizer recognizer = recognizer(299, new WavAudioDataSource(TestAudio.wav(TestAudio.tone(3000)), true));
        for (int i = 0; i < 2; i++) {
            // record returns the shared events list, so it is emptied before each run, and each
            // run is checked on its own.
            events.clear();
            assertTrue(record(recognizer, 500).contains("finish"));
            assertTrue(events.toString(), events.stream().anyMatch(event -> event.startsWith("speech")));
            Thread.sleep(100);
        }
    }
}
