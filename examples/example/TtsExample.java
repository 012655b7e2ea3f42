/*
 * Speaks the text from the text property through QCloudMediaService under Robolectric and prints
 * every player callback. Playback writes to a shadowed AudioTrack whose listener, SPEAKER, sleeps
 * for the length of each buffer, so the audio drains at real-time speed. The service's callbacks
 * are posted to the main looper, so the test keeps idling that looper until onTTSPlayEnd releases
 * the latch or the wait runs out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qcloudtts.LongTextTTS.audio.QCloudMediaService;
import com.tencent.qcloudtts.callback.QCloudPlayerCallback;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.utils.UserConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandInServer;

/**
 * Reads a text aloud line by line through the speech synthesis service, with Robolectric as the
 * Android host and the stand-in service:
 * mvn -q test -Dtest=TtsExample -Dtext="First sentence. Second one! A third?"
 */
@RunWith(RobolectricTestRunner.class)
public class TtsExample {

    /** The device plays the audio written to it in real time: 32 bytes a millisecond. */
    public static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (audioTrack, audioData, format) -> {
        // 3200 bytes, for example, hold 100 ms of audio and block the writer that long.
        try {
            Thread.sleep(audioData.length / 32);
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, because the listener cannot
            // throw.
            Thread.currentThread().interrupt();
        }
    };

    @Test
    public void speak() throws Exception {
        StandInServer.start();
        // Registered before playback starts, so every write is paced.
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        UserConfig userConfig = new UserConfig();
        userConfig.setSecretId("example-secret-id");
        userConfig.setSecretKey("example-secret-key");
        // Released only by onTTSPlayEnd; stops and request exceptions do not end the wait early.
        CountDownLatch ended = new CountDownLatch(1);
        QCloudMediaService service = new QCloudMediaService(RuntimeEnvironment.getApplication(), System.getProperty("text"),
                new QCloudPlayerCallback() {
                    public void onTTSPlayStart() {
                        System.out.println("onTTSPlayStart");
                    }

                    public void onTTSPlayWait() {
                        System.out.println("onTTSPlayWait");
                    }

                    public void onTTSPlayResume() {
                        System.out.println("onTTSPlayResume");
                    }

                    public void onTTSPlayNext() {
                        System.out.println("onTTSPlayNext");
                    }

                    public void onTTSPlayStop() {
                        System.out.println("onTTSPlayStop");
                    }

                    public void onTTSPlayEnd() {
                        System.out.println("onTTSPlayEnd");
                        ended.countDown();
                    }

                    public void onTTSPlayProgress(String word, int index) {
                        System.out.println("onTTSPlayProgress " + index + " " + word);
                    }

                    public void onTTSPlayAudioCachePath(String filePath) {
                        System.out.println("onTTSPlayAudioCachePath " + filePath);
                    }
                }, (TtsException exception) -> System.out.println("onRequestException " + exception.getCode() + " " + exception.getMessage()),
                userConfig);
        service.doPlayNext();
        // Callbacks posted to the main looper run when the host lets it run.
        for (int i = 0; i < 1200 && !ended.await(50, TimeUnit.MILLISECONDS); i++) {
            // At most 1200 rounds of 50 ms, so the test gives up after about 60 seconds of waiting
            // plus idling time.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle runs callbacks posted after the end was signalled or after the wait gave
        // up.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
