/*
 * Runs real-time recognition over a WebSocket through AAIImpl against StandInServer's HTTPS
 * server, with the start helper, TEMPLATE and Results taken from RecognizeHttpTest. Each test
 * starts a recognition over short tones and silences, waits on the Results latches, and checks
 * segments, successes, failures and idleness. The handshake request is then read back from the
 * server's queue. Tests that need a scripted peer swap the HTTPS dispatcher through script and
 * always put StandInServer back in a finally block, so later tests get its default answers.
 */
package com.tencent.aai;

import static com.tencent.aai.RecognizeHttpTest.TEMPLATE;
import static com.tencent.aai.RecognizeHttpTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Real-time recognition over WebSocket through AAIImpl, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeWssTest {

    /**
     * Every test but the last uses this configuration; the last builds its own with a
     * maxAudioFlowSilenceTime added.
     */
    private static final AudioRecognizeConfiguration CONFIG = new AudioRecognizeConfiguration.Builder().minAudioFlowSilenceTime(600).build();
    private StandInServer standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // A zero timeout makes takeRequest return null as soon as the queue is empty, so the loop
        // only discards what is already queued. The first takeRequest in a test then sees that
        // test's handshake.
        while (standIn.https.takeRequest(0, TimeUnit.SECONDS) != null) {
            // requests of earlier tests
        }
        // This is a static setting, so it holds for every client created after it.
        ClientConfiguration.setServerProtocolHttps(true);
    }

    /**
     * With a null listener the server drops the connection once it has read the request, so the
     * WebSocket never opens. Otherwise it accepts the upgrade and passes the socket's frames to
     * the listener.
     */
    private void script(WebSocketListener listener) {
        standIn.https.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return listener == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().withWebSocketUpgrade(listener);
            }
        });
    }

    @Test
    public void stoppingAfterTwoPhrasesGivesOneSuccessOverASignedSocket() throws Exception {
        RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, CONFIG, true,
                TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600), TestAudio.silence(1000));
        // Waits until the audio source has been read to its end, so both phrases are sent before
        // the stop; the await's timeout result is ignored.
        results.source.read.await(20, TimeUnit.SECONDS);
        assertTrue(results.aai.stopAudioRecognize(results.request.getRequestId()));
        results.await();
        // Each 600 ms tone comes back as its own "0.6s" segment, and the single success joins them
        // in order.
        assertEquals(List.of("0.6s", "0.6s"), results.segments);
        assertEquals(List.of("0.6s0.6s"), results.successes);
        assertTrue(results.aai.isAudioRecognizeIdle());

        // The first recorded request is the WebSocket handshake, because setUp emptied the queue.
        HttpUrl url = standIn.https.takeRequest().getRequestUrl();
        assertEquals("/asr/v2/1250000001", url.encodedPath());
        List<String> names = new ArrayList<>(url.queryParameterNames());
        // The signature must be the last query parameter, and the ones before it must already be
        // in sorted order.
        assertEquals("signature", names.remove(names.size() - 1));
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        String query = url.encodedQuery();
        // The expected signature is "signed:" followed by host, path, "?" and the query up to the
        // signature, so it covers exactly the sorted parameters without itself.
        assertEquals("signed:asr.cloud.tencent.com/asr/v2/1250000001?" + query.substring(0, query.indexOf("&signature=")),
                url.queryParameter("signature"));
    }

    @Test
    public void aRefusalEndsInFailureAndFreesTheRecognition() throws Exception {
        // An empty secret id gets the recognition refused. Each failure is a pair whose first slot
        // is empty here and whose second holds a ServerException with code 4.
        RecognizeHttpTest.Results refused = start("", TEMPLATE, CONFIG, true, TestAudio.tone(600)).await();
        assertNull(refused.failures.get(0)[0]);
        assertEquals(4, ((ServerException) refused.failures.get(0)[1]).getCode());
        // The source's read latch was never counted down: the refusal ended the recognition before
        // all the audio was read.
        assertEquals(1, refused.source.read.getCount());
        assertTrue(refused.aai.isAudioRecognizeIdle());
    }

    @Test
    public void connectionsThatCannotOpenFailAndLeaveRoomForTheNextRecognition() throws Exception {
        AAIImpl aai = RecognizeHttpTest.aai("secret-id");
        script(null);
        try {
            // two failures would fill the two concurrent recognitions if they kept their tasks
            for (int i = 0; i < 2; i++) {
                // Each attempt fails with a ClientException of code -211, and the client must be
                // idle again right after it.
                RecognizeHttpTest.Results failed = start(aai, TEMPLATE, CONFIG, true, TestAudio.tone(600)).await();
                assertEquals(-211, ((ClientException) failed.failures.get(0)[0]).getCode());
                assertTrue(aai.isAudioRecognizeIdle());
            }
        } finally {
            // The default dispatcher is restored even when an assertion fails, so the recognition
            // below and later tests reach a working server.
            standIn.https.setDispatcher(standIn);
        }
        // A third recognition after the two failures must still start and succeed, which shows the
        // failed ones released their slots.
        RecognizeHttpTest.Results results = start(aai, TEMPLATE, CONFIG, true, TestAudio.tone(600), TestAudio.silence(1000));
        results.source.read.await(20, TimeUnit.SECONDS);
        assertTrue(aai.stopAudioRecognize(results.request.getRequestId()));
        assertEquals(List.of("0.6s"), results.await().successes);
    }

    @Test
    public void theFinalMessageJoinsTheLatestTextOfEachIndexWhateverItsCode() throws Exception {
        // Answers every audio frame. Frames 0, 1 and 2 get index frames / 2, that is 0, 0 and 1,
        // with texts "a", "ab" and "c". Every later frame gets a code-7 message with final set to
        // 1.
        script(new WebSocketListener() {
            private int frames;

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                String[] texts = {"a", "ab", "c"};
                if (frames < texts.length) {
                    webSocket.send("{\"code\":0,\"message\":\"ok\",\"voice_id\":\"v\",\"result\":{\"slice_type\":1,\"index\":"
                            + frames / 2 + ",\"voice_text_str\":\"" + texts[frames] + "\"}}");
                } else {
                    webSocket.send("{\"code\":7,\"message\":\"done\",\"final\":1}");
                }
                frames++;
            }
        });
        try {
            RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, CONFIG, true, TestAudio.tone(1000)).await();
            // The success keeps only the latest text per index, "ab" for index 0 and "c" for index
            // 1, and joins them into "abc" even though the final message's code is 7 rather than
            // 0.
            assertEquals(List.of("abc"), results.successes);
            results.aai.cancelAudioRecognize(results.request.getRequestId());
        } finally {
            standIn.https.setDispatcher(standIn);
        }
    }

    @Test
    public void silenceLongerThanTheFlowSilenceStopsTheRecognition() throws Exception {
        // Nothing calls stop here. A maxAudioFlowSilenceTime of 150 makes the silence after the
        // single tone end the recognition by itself, with one success and no failure.
        RecognizeHttpTest.Results results = start("secret-id", TEMPLATE, new AudioRecognizeConfiguration.Builder()
                .minAudioFlowSilenceTime(600).maxAudioFlowSilenceTime(150).build(), true, TestAudio.tone(600)).await();
        assertEquals(List.of("0.6s"), results.successes);
        assertTrue(results.failures.isEmpty());
        assertTrue(results.aai.isAudioRecognizeIdle());
    }
}
