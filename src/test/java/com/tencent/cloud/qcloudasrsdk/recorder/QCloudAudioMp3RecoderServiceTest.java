/*
 * Binds QCloudAudioMp3RecoderService through Robolectric the way an app would, with
 * ShadowAudioRecord reading a looped 5000 ms tone from WavAudioDataSource as microphone input. The
 * status listener collects progress triples (volume, duration, length) and the file path of each
 * stop. The tests start and stop recordings and then check the MP3 file in the recordmp3 folder
 * under the system temp directory, the progress values, and how repeated or failing starts behave.
 */
package com.tencent.cloud.qcloudasrsdk.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.tencent.aai.TestAudio;
import com.tencent.cloud.qcloudasrsdk.recorder.service.QCloudAudioMp3RecoderService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import example.RecognizeExample.WavAudioDataSource;

/**
 * The MP3 recording service, bound as an app binds it, over a microphone that hears a buzz.
 */
@RunWith(RobolectricTestRunner.class)
public class QCloudAudioMp3RecoderServiceTest {

    private final List<int[]> progress = Collections.synchronizedList(new ArrayList<>());
    private final List<String> stops = new ArrayList<>();
    /**
     * The folder the service's files are expected to land in, as asserted below.
     */
    private final File folder = new File(System.getProperty("java.io.tmpdir"), "recordmp3");
    private QCloudAudioMp3RecoderService service;

    @Before
    public void setUp() {
        WavAudioDataSource microphone = new WavAudioDataSource(TestAudio.wav(TestAudio.tone(5000)), true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return microphone.read(audioData, sizeInShorts);
            }
        });
        // onBind returns a MsgBinder whose getService hands back the service instance the tests
        // call directly.
        service = ((QCloudAudioMp3RecoderService.MsgBinder) Robolectric.buildService(QCloudAudioMp3RecoderService.class)
                .create().get().onBind(new Intent())).getService();
        service.setOnAudioStatusUpdateListener(new QCloudAudioMp3RecoderService.OnAudioStatusUpdateListener() {
            public void recordAudioData(int volume, int duration, int length) {
                progress.add(new int[]{volume, duration, length});
            }

            public void onStop(String filePath) {
                stops.add(filePath);
            }
        });
    }

    @Test
    public void recordsTheMicrophoneIntoAnMp3File() throws Exception {
        assertTrue(service.startRecord());
        Thread.sleep(1000);
        // stopRecordingAndConvertFile returns false even after a real recording, the same as when
        // nothing was recording. The file path arrives through onStop instead.
        assertFalse(service.stopRecordingAndConvertFile());
        File mp3 = new File(stops.get(0));
        assertEquals(folder, mp3.getParentFile());
        byte[] data = Files.readAllBytes(mp3.toPath());
        // The first 11 bits of the file are all ones, the MPEG audio frame sync, so the file opens
        // directly with an audio frame.
        assertEquals(0xFF, data[0] & 0xFF);
        assertEquals(0xE0, data[1] & 0xE0);
        // 32 kbit/s: the file holds about as many seconds as were recorded
        int[] last = progress.get(progress.size() - 1);
        // At 32 kbit/s, bytes × 8 / 32 is the length in milliseconds; 4000 bytes give 1000 ms.
        // That value must match the last reported duration within 300 ms.
        assertEquals(last[1], data.length * 8 / 32, 300);
        for (int i = 1; i < progress.size(); i++) {
            // Durations strictly increase and lengths never decrease between reports. Every volume
            // is positive because the input is a constant buzz.
            assertTrue(progress.get(i)[1] > progress.get(i - 1)[1] && progress.get(i)[2] >= progress.get(i - 1)[2]);
            assertTrue(progress.get(i)[0] > 0);
        }
    }

    @Test
    public void oneFileAtATime() throws Exception {
        // Stopping with nothing recording reports no stop.
        assertFalse(service.stopRecordingAndConvertFile());
        assertTrue(stops.isEmpty());
        int files = folder.list().length;
        assertTrue(service.startRecord());
        // A second start while recording also returns true, yet only one new file appears in the
        // folder.
        assertTrue(service.startRecord());
        Thread.sleep(1100);
        service.stopRecordingAndConvertFile();
        assertEquals(files + 1, folder.list().length);
        // A recording started after a stop gets its own new file, one that is not empty.
        assertTrue(service.startRecord());
        Thread.sleep(300);
        service.stopRecordingAndConvertFile();
        assertEquals(2, stops.size());
        assertNotEquals(stops.get(0), stops.get(1));
        assertTrue(new File(stops.get(1)).length() > 0);
    }

    @Test
    public void aStartThatFailsLeavesNothingToStopAndCanBeTriedAgain() throws Exception {
        // Moving the folder aside makes startRecord fail with an IOException. The rename must
        // succeed, and the finally block moves the folder back even if the test fails.
        File aside = new File(folder.getPath() + "-aside");
        assertTrue(folder.renameTo(aside));
        try {
            service.startRecord();
            fail();
        } catch (IOException expected) {
            // no folder for the file
        } finally {
            assertTrue(aside.renameTo(folder));
        }
        // The failed start left nothing running, so stop reports nothing, and a second start then
        // records normally.
        assertFalse(service.stopRecordingAndConvertFile());
        assertTrue(stops.isEmpty());
        assertTrue(service.startRecord());
        Thread.sleep(300);
        service.stopRecordingAndConvertFile();
        assertTrue(new File(stops.get(0)).length() > 0);
    }
}
