/*
 * Drives AAIImpl through RecognizeHttpTest's start helper against StandInServer. It covers
 * listener events, timeouts, stop, cancel, release, an audio source that fails, and server
 * refusals. Where a test needs particular answers, script installs a dispatcher that logs every
 * /asr/ request into sent and lets a Refusal replace the answer with an error code. Each such test
 * restores the default dispatcher in finally. Timing rests on sleeps measured against the length
 * of the generated audio.
 */
package com.tencent.aai;

import static com.tencent.aai.RecognizeHttpTest.TEMPLATE;
import static com.tencent.aai.RecognizeHttpTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.audio.exception.AudioRecognizerException;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * AAI's calls beside starting: state and timeout listeners, stop, cancel, idle, release, failures
 * of the source, and the server codes that the recognition task retries on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognitionControlTest {

    /**
     * A shared Builder with a 600 ms minimum silence between voice flows; tests build from it,
     * some after chaining more settings onto it.
     */
    private static final AudioRecognizeConfiguration.Builder CONFIG = new AudioRecognizeConfiguration.Builder().minAudioFlowSilenceTime(600);
    private StandInServer standIn;
    /**
     * Each /asr/ request in arrival order, as "<seq> signed" or "<seq> cookie" depending on
     * whether it carried an Authorization header.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        ClientConfiguration.setServerProtocolHttps(false);
    }

    /** Answers as the stand-in does, but with the code given for the requests that match. */
    private interface Refusal {
        /**
         * Returning null lets StandInServer answer as usual; an Integer becomes the code of a
         * refusal.
         */
        Integer code(HttpUrl url, RecordedRequest request);
    }

    private void script(Refusal refusal) {
        standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            // The dispatch is synchronized so that recording into sent and the Refusal's look at
            // sent.size() happen for one request at a time, keeping the counts the lambdas test
            // consistent.
            @Override
            public synchronized MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                HttpUrl url = request.getRequestUrl();
                // Other paths, such as /realtime_asr_log, pass straight through and are not
                // recorded.
                if (!url.encodedPath().startsWith("/asr/")) {
                    return standIn.dispatch(request);
                }
                sent.add(url.queryParameter("seq") + (request.getHeader("Authorization") != null ? " signed" : " cookie"));
                Integer code = refusal.code(url, request);
                // The refusal body carries the code and a message, and echoes the request's
                // voice_id and seq.
                return code == null ? standIn.dispatch(request) : new MockResponse().setBody("{\"code\":" + code
                        + ",\"message\":\"refused\",\"voice_id\":\"" + url.queryParameter("voice_id") + "\",\"seq\":" + url.queryParameter("seq") + "}");
            }
        });
    }

    @Test
    public void theStateListenerHearsTheRecordingAndEachVoiceByIndex() throws Exception {
        // Two 600 ms tones split by 1000 ms of silence, longer than the 600 ms minimum, form voice
        // flows 0 and 1.
        RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, CONFIG.build(), false,
                TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600), TestAudio.silence(1000)).await();
        List<String> events = new ArrayList<>(results.events);
        assertTrue(events.containsAll(List.of("finishRecognize 0", "finishRecognize 1")));
        // finishRecognize events are only checked for presence and then dropped, so the rest can
        // be compared in order.
        events.removeIf(event -> event.startsWith("finishRecognize"));
        assertEquals(List.of("startRecord", "flowStart 0", "startRecognize 0", "flowFinish 0", "flowStart 1",
                "startRecognize 1", "flowFinish 1", "stopRecord"), events);
        assertTrue(results.volumes.get() > 0);
        // The four pieces last 3200 ms in all, and the count must equal 16 samples per millisecond
        // over them.
        assertEquals(16 * 3200, results.samples.get());
    }

    @Test
    public void timeoutsAreHeardAndEndTheRecognitionOnlyWhenEnabled() throws Exception {
        // With the start timeout enabled, 3000 ms of silence passes the 500 ms limit. The
        // recognition ends early, so the source's read latch is left at 1 and the client is idle.
        RecognizeHttpTest.Results start = start("secret-id", TEMPLATE, CONFIG.maxAudioStartSilenceTime(500)
                .enableAudioStartTimeout(true).build(), false, TestAudio.silence(3000)).await();
        assertEquals(List.of("startRecord", "firstTimeout", "stopRecord"), start.events.subList(0, 3));
        assertEquals(1, start.source.read.getCount());
        assertTrue(start.aai.isAudioRecognizeIdle());

        // The same holds for the end timeout: 3000 ms of silence after the tone exceeds the 800 ms
        // limit.
        RecognizeHttpTest.Results end = start("secret-id", TEMPLATE, CONFIG.maxAudioFlowSilenceTime(800)
                .enableAudioEndTimeout(true).build(), false, TestAudio.tone(600), TestAudio.silence(3000)).await();
        assertTrue(end.events.contains("nextTimeout"));
        assertEquals(1, end.source.read.getCount());
        assertTrue(end.aai.isAudioRecognizeIdle());

        // This uses a fresh Builder without the enable flag. firstTimeout is still heard, but the
        // source is read to the end and read reaches 0.
        RecognizeHttpTest.Results off = start("secret-id", TEMPLATE, new AudioRecognizeConfiguration.Builder()
                .maxAudioStartSilenceTime(500).build(), false, TestAudio.silence(1500)).await();
        assertEquals(List.of("startRecord", "firstTimeout", "stopRecord"), off.events.subList(0, 3));
        assertEquals(0, off.source.read.getCount());
    }

    @Test
    public void stopRecognizesWhatWasRecordedAndCancelDropsIt() throws Exception {
        // The source is a microphone here, stopped after about 1 s of a 3 s tone. The success must
        // name a duration from 0.1 to 1.9 s, so only audio from before the stop was recognized.
        RecognizeHttpTest.Results stopped = start("secret-id", TEMPLATE, CONFIG.build(), true, TestAudio.tone(3000));
        Thread.sleep(1000);
        assertFalse(stopped.aai.isAudioRecognizeIdle());
        assertTrue(stopped.aai.stopAudioRecognize(stopped.request.getRequestId()));
        stopped.await();
        assertEquals(1, stopped.successes.size());
        assertTrue(stopped.successes.get(0), stopped.successes.get(0).matches("(0\\.[1-9]|1\\.[0-9])s"));
        assertTrue(stopped.aai.isAudioRecognizeIdle());
        // An id that no recognition returned gives false.
        assertFalse(stopped.aai.stopAudioRecognize(-1));

        // This Refusal never refuses; it only fills sent.
        script((url, request) -> null);
        try {
            RecognizeHttpTest.Results cancelled = start("secret-id", TEMPLATE, CONFIG.build(), true, TestAudio.tone(3000));
            Thread.sleep(1000);
            assertTrue(cancelled.aai.cancelAudioRecognize(cancelled.request.getRequestId()));
            // The 100 ms pause lets requests already in flight land before the count is taken; the
            // count must then stay the same for 1.5 s.
            Thread.sleep(100);
            int count = sent.size();
            Thread.sleep(1500);
            assertEquals(count, sent.size());
            assertTrue(cancelled.successes.isEmpty());
            assertTrue(cancelled.aai.isAudioRecognizeIdle());

            // slices still unanswered after a stop keep it busy, and a cancel drops them
            standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    return standIn.dispatch(request).setHeadersDelay(1, TimeUnit.SECONDS);
                }
            });
            RecognizeHttpTest.Results pending = start("secret-id", TEMPLATE, CONFIG.build(), true, TestAudio.tone(3000));
            Thread.sleep(1000);
            pending.aai.stopAudioRecognize(pending.request.getRequestId());
            // 300 ms after the stop, the 1 s header delay still holds the slice answers back, so
            // the client is not idle yet.
            Thread.sleep(300);
            assertFalse(pending.aai.isAudioRecognizeIdle());
            assertTrue(pending.aai.cancelAudioRecognize(pending.request.getRequestId()));
            Thread.sleep(1500);
            assertTrue(pending.successes.isEmpty());
        } finally {
            // Restores StandInServer's own answers for later tests.
            standIn.http.setDispatcher(standIn);
        }
    }

    @Test
    public void releaseEndsTheRecognitionsAndTheClientsThreads() throws Exception {
        RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, CONFIG.build(), true, TestAudio.tone(3000));
        Thread.sleep(500);
        // Release comes while the 3 s tone is still being recorded; the client must report idle at
        // once, and stopRecord must be heard within 500 ms.
        results.aai.release();
        assertTrue(results.aai.isAudioRecognizeIdle());
        Thread.sleep(500);
        assertTrue(results.events.contains("stopRecord"));
        try {
            results.aai.startAudioRecognize(results.request, results);
            fail();
        } catch (RejectedExecutionException expected) {
            // no thread is left to run it
        }
    }

    @Test
    public void aSourceThatCannotStartEndsInFailureWithItsCode() throws Exception {
        // The first start only supplies an AAIImpl and the listeners. The request under test uses
        // a source whose start throws -7, and the first failure must carry that code in its client
        // exception.
        RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, CONFIG.build(), false);
        results.aai.startAudioRecognize(new AudioRecognizeRequest.Builder().template(TEMPLATE).pcmAudioDataSource(new PcmAudioDataSource() {
            public void start() throws AudioRecognizerException {
                throw new AudioRecognizerException(-7, "no microphone");
            }

            public void stop() {
            }

            public int read(short[] audioPcmData, int length) {
                return -1;
            }

            public int maxLengthOnceRead() {
                return 640;
            }
        }).build(), results);
        results.await();
        assertEquals(-7, ((ClientException) results.failures.get(0)[0]).getCode());
    }

    @Test
    public void refusedSlicesAreSentAgainOrEndTheRecognition() throws Exception {
        try {
            // 110: the voice is sent again from seq 0
            script((url, request) -> sent.size() == 2 ? 110 : null);
            RecognizeHttpTest.Results retried = start("secret-id", TEMPLATE, CONFIG.build(), false,
                    TestAudio.tone(1000), TestAudio.silence(1000)).await();
            assertEquals(1, retried.successes.size());
            // sent receives each request before the Refusal sees it, so size 2 refuses the third
            // request. The second request went out with seq 1, and a later one must carry seq 0
            // again.
            assertTrue(sent.get(1).startsWith("1 "));
            assertTrue(sent.subList(2, sent.size()).stream().anyMatch(seq -> seq.startsWith("0 ")));
            sent.clear();

            // 107 on a slice sent with a cookie: sent again, signed
            script((url, request) -> request.getHeader("Cookie") != null && sent.size() < 10
                    && !sent.subList(0, sent.size() - 1).contains(url.queryParameter("seq") + " cookie") ? 107 : null);
            // The Refusal refuses a request with a Cookie header only the first time its seq goes
            // out with a cookie, and only among the first ten requests. The sublist leaves out the
            // entry just added.
            RecognizeHttpTest.Results resigned = start("secret-id", TEMPLATE, CONFIG.build(), false,
                    TestAudio.tone(1000), TestAudio.silence(1000)).await();
            assertEquals(1, resigned.successes.size());
            String refused = sent.stream().filter(seq -> seq.endsWith("cookie")).findFirst().get();
            // The signed resend of the first refused seq must come later in sent.
            assertTrue(sent.indexOf(refused.replace("cookie", "signed")) > sent.indexOf(refused));

            // 107 without a cookie ends it
            script((url, request) -> 107);
            RecognizeHttpTest.Results failed = start("secret-id", TEMPLATE, CONFIG.build(), false,
                    TestAudio.tone(1000), TestAudio.silence(1000)).await();
            // The refusal arrives as the ServerException, in the second slot of the failure.
            assertEquals(107, ((ServerException) failed.failures.get(0)[1]).getCode());
            assertTrue(failed.successes.isEmpty());
        } finally {
            standIn.http.setDispatcher(standIn);
        }
    }
}
