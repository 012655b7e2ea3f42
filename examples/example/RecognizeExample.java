/*
 * Runs one real-time recognition request inside Robolectric. A WAV file is parsed into PCM samples
 * and fed to the SDK through WavAudioDataSource at real-time pace, requests are signed by
 * HmacSha1CredentialProvider, and the result listener prints every callback. The protocol property
 * picks the transport and with it how the audio ends: over HTTP the source reports end of data
 * itself, while over WSS it behaves as a microphone and the test stops the request once the file
 * has been read. A second latch waits for onSuccess or onFailure.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.util.Base64;

import com.tencent.aai.AAIImpl;
import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;
import com.tencent.aai.model.type.AudioRecognizeTemplate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Real-time recognition of a WAV file (16 kHz, mono, 16-bit), as an app does it, with Robolectric
 * as the Android host and the stand-in service, over WSS (the SDK's default; the WAV is heard as a
 * microphone, stopped once it has been read) or HTTP slices (-Dprotocol=http):
 * mvn -q test -Dtest=RecognizeExample -Dwav=/path/to.wav [-Dprotocol=http]
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeExample {

    /** The app signs with its own secret key: HMAC-SHA1, then Base64. */
    public static class HmacSha1CredentialProvider extends AbsCredentialProvider {
        private final String secretKey;

        public HmacSha1CredentialProvider(String secretKey) {
            this.secretKey = secretKey;
        }

        @Override
        public String getAudioRecognizeSign(String source) {
            // Checked exceptions from Mac setup and getBytes are rethrown unchecked, since the
            // overridden method declares none.
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
                return Base64.encodeToString(mac.doFinal(source.getBytes("UTF-8")), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The app's audio: the samples of a WAV file, 40 ms a read, in real time. A file ends the
     * recording at its end; a microphone hears silence after it, until it is stopped.
     */
    public static class WavAudioDataSource implements PcmAudioDataSource {
        /**
         * Holds only the data chunk, positioned at its first sample; each getShort advances it, so
         * the audio can be read through only once.
         */
        private final ByteBuffer samples;
        private final boolean microphone;
        /**
         * Counted down by the first read that finds no samples left; later empty reads count it
         * down again with no effect.
         */
        public final CountDownLatch read = new CountDownLatch(1);

        public WavAudioDataSource(byte[] wav, boolean microphone) {
            this.microphone = microphone;
            ByteBuffer chunks = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 12 skips the RIFF id, its size and the WAVE tag; each chunk is a 4-byte id, a
            // 4-byte little-endian size and its body, so chunks are skipped until the data id. In
            // a plain 44-byte header, fmt sits at 12 with size 16, giving 12 + 8 + 16 = 36 for
            // data and samples from byte 44. A file without a data chunk reads past its end and
            // throws.
            int offset = 12;
            while (!new String(wav, offset, 4).equals("data")) {
                offset += 8 + chunks.getInt(offset + 4);
            }
            samples = ByteBuffer.wrap(wav, offset + 8, chunks.getInt(offset + 4)).slice().order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public int read(short[] buffer, int length) {
            // Whole samples only: remaining bytes divided by two, capped at the caller's length.
            int count = Math.min(length, samples.remaining() / 2);
            for (int i = 0; i < count; i++) {
                buffer[i] = samples.getShort();
            }
            // When the file is used up, a file source returns -1, the interface's end of data,
            // while a microphone returns length zero samples instead.
            if (count == 0) {
                read.countDown();
                if (!microphone) {
                    return -1;
                }
                count = length;
                Arrays.fill(buffer, 0, count, (short) 0);
            }
            // At 16 samples per millisecond (16 kHz), count / 16 is the audio's duration: a full
            // read of 640 samples sleeps 40 ms. An interrupt is reported as end of data.
            try {
                // A microphone hands out audio as fast as it is spoken.
                Thread.sleep(count / 16);
            } catch (InterruptedException e) {
                return -1;
            }
            return count;
        }

        @Override
        public int maxLengthOnceRead() {
            return 640;
        }
    }

    @Test
    public void recognize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        StandInServer.start();
        boolean http = "http".equals(System.getProperty("protocol"));
        ClientConfiguration.setServerProtocolHttps(!http);
        AAIImpl aai = new AAIImpl(app, 1250000001, 0, "example-secret-id", new HmacSha1CredentialProvider("example-secret-key"));
        // Only over WSS is the file heard as a microphone; over HTTP it ends on its own with -1.
        WavAudioDataSource source = new WavAudioDataSource(Files.readAllBytes(Paths.get(System.getProperty("wav"))), !http);
        AudioRecognizeRequest request = new AudioRecognizeRequest.Builder()
                .pcmAudioDataSource(source)
                .template(new AudioRecognizeTemplate(1, 0, 1))
                .build();
        CountDownLatch done = new CountDownLatch(1);
        aai.startAudioRecognize(request, new AudioRecognizeResultListener() {
            @Override
            public void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order) {
                System.out.println("onSliceSuccess " + order + ": " + result);
            }

            @Override
            public void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order) {
                System.out.println("onSegmentSuccess " + order + ": " + result);
            }

            @Override
            public void onSuccess(AudioRecognizeRequest request, String result) {
                System.out.println("onSuccess: " + result);
                done.countDown();
            }

            @Override
            public void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException) {
                System.out.println("onFailure: " + clientException + " " + serverException);
                done.countDown();
            }
        }, new AudioRecognizeConfiguration.Builder().minAudioFlowSilenceTime(600).build());
        // Over WSS the silent microphone never ends the stream, so the test stops the request by
        // its id once the file has been read.
        if (!http) {
            source.read.await();
            System.out.println("stopAudioRecognize: " + aai.stopAudioRecognize(request.getRequestId()));
        }
        // Prints false if neither onSuccess nor onFailure arrived within 60 seconds.
        System.out.println("finished: " + done.await(60, TimeUnit.SECONDS));
        // The pause gives the SDK a second before its idle state is printed and it is released.
        Thread.sleep(1000);
        System.out.println("idle: " + aai.isAudioRecognizeIdle());
        aai.release();
    }
}
