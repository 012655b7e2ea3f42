package com.tencent.aai.audio;

import static org.junit.Assert.assertEquals;

import com.tencent.aai.TestAudio;
import com.tencent.aai.audio.buffer.AudioPcmData;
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

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> names = new HashMap<>();
    private int samplesRead;

    private String name(String voiceId) {
        return names.computeIfAbsent(voiceId, id -> String.valueOf((char) ('A' + names.size())));
    }

    private List<String> record(int maxAudioFlowSeq, short[]... audio) throws Exception {
        CountDownLatch finished = new CountDownLatch(1);
        AudioRecognizer recognizer = new AudioRecognizer.Builder().minNextAudioFlowTimeout(600).sensitive(3)
                .maxAudioFlowSeq(maxAudioFlowSeq).pcmAudioDataSource(new WavAudioDataSource(TestAudio.wav(audio), false)).build();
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
            public boolean onSliceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                return true;
            }

            public void onVoiceComplete(String voiceId, int seq, AudioPcmData audioPcmData) {
                events.add("end " + name(voiceId) + " " + seq);
            }
        });
        recognizer.start();
        finished.await(20, TimeUnit.SECONDS);
        return events;
    }

    @Test
    public void silenceCutsTheSpeechIntoFlowsAndEveryAnnouncedFlowIsFinished() throws Exception {
        // B begins with the 500 ms pre-roll before its speech.
        assertEquals(List.of("start", "flow A", "speech A", "send A", "silence A", "end A 5", "flow B",
                        "speech B", "send B", "silence B", "end B 8", "flow C", "end C 0", "finish"),
                record(299, TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600), TestAudio.silence(1000)));
        assertEquals(16 * 3200, samplesRead);
    }

    @Test
    public void aFlowIsCutFiveSlicesBeforeTheSeqLimitAndTheNextStartsWithSpeech() throws Exception {
        assertEquals(List.of("start", "flow A", "speech A", "send A", "silence A", "end A 3", "flow B", "speech B",
                        "end B 2", "finish"),
                record(8, TestAudio.tone(1000)));
    }
}
