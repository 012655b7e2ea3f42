/*
 * Drives the MP3 recording service end to end inside Robolectric. The WAV samples replace what
 * AudioRecord would read, the service is created and bound through Robolectric, and its listener
 * prints progress and the final file size. The order startRecord, await,
 * stopRecordingAndConvertFile matters: stopping waits until the whole WAV has been handed out, so
 * all of it is recorded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.tencent.cloud.qcloudasrsdk.recorder.service.QCloudAudioMp3RecoderService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import example.RecognizeExample.WavAudioDataSource;

/**
 * Records a WAV file (16 kHz, mono, 16-bit), heard as the microphone, into an MP3 file through the
 * recording service, with Robolectric as the Android host:
 * mvn -q test -Dtest=Mp3RecordExample -Dwav=/path/to.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Mp3RecordExample {

    @Test
    public void record() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Opened as a microphone (true), so once the WAV ends, reads return silence instead of -1
        // and keep the recorder fed until stopRecordingAndConvertFile.
        WavAudioDataSource microphone = new WavAudioDataSource(Files.readAllBytes(Paths.get(System.getProperty("wav"))), true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // WavAudioDataSource.read fills from index 0, so samples go through a scratch
                // array and are then copied to the requested offset; count never exceeds
                // sizeInShorts, and the read also paces the caller at real time.
                short[] read = new short[sizeInShorts];
                int count = microphone.read(read, sizeInShorts);
                System.arraycopy(read, 0, audioData, offsetInShorts, count);
                return count;
            }
        });
        // onBind returns the service's binder; casting it to MsgBinder and calling getService
        // gives the instance directly, without a ServiceConnection.
        QCloudAudioMp3RecoderService service = ((QCloudAudioMp3RecoderService.MsgBinder) Robolectric
                .buildService(QCloudAudioMp3RecoderService.class).create().get().onBind(new Intent())).getService();
        service.setOnAudioStatusUpdateListener(new QCloudAudioMp3RecoderService.OnAudioStatusUpdateListener() {
            @Override
            public void recordAudioData(int volume, int duration, int length) {
                System.out.println("recordAudioData volume=" + volume + " duration=" + duration + " length=" + length);
            }

            @Override
            public void onStop(String filePath) {
                System.out.println("onStop " + filePath + " (" + new File(filePath).length() + " bytes)");
            }
        });
        System.out.println("startRecord: " + service.startRecord());
        // Released by the first read that finds no WAV samples left; stopping earlier would cut
        // the recording short.
        microphone.read.await();
        System.out.println("stopRecordingAndConvertFile: " + service.stopRecordingAndConvertFile());
    }
}
