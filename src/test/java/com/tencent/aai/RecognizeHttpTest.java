/*
 * Runs real-time recognitions through AAIImpl against StandInServer over plain HTTP. It checks
 * what the listeners heard and what requests reached the server. start builds an AAIImpl whose
 * credential provider prefixes the source string with signed:. It wraps the generated WAV audio in
 * a WavAudioDataSource and registers one Results object as all three listeners; await then blocks
 * until that Results sees a success or a failure. setUp drains requests left on the server, so
 * received returns only this test's traffic, and RecognitionControlTest reuses TEMPLATE, Results
 * and start.
 */
package com.tencent.aai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.tencent.aai.auth.AbsCredentialProvider;
import com.tencent.aai.config.ClientConfiguration;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.listener.AudioRecognizeTimeoutListener;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;
import com.tencent.aai.model.type.AudioRecognizeConfiguration;
import com.tencent.aai.model.type.AudioRecognizeTemplate;
import com.tencent.aai.net.exception.NetworkExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.RecognizeExample.WavAudioDataSource;
import standin.StandInServer;

/**
 * Real-time recognition over HTTP slices through AAIImpl, against the stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeHttpTest {

    /**
     * Shared with RecognitionControlTest by static import.
     */
    static final AudioRecognizeTemplate TEMPLATE = new AudioRecognizeTemplate(1, 0, 1);
    private StandInServer standIn;

    /** What one recognition reported. */
    static class Results implements AudioRecognizeResultListener, AudioRecognizeStateListener, AudioRecognizeTimeoutListener {
        /**
         * One object serves as result, state and timeout listener. Its lists are synchronized
         * because the callbacks arrive on the client's threads rather than the test's.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger volumes = new AtomicInteger();
        final AtomicInteger samples = new AtomicInteger();
        final List<String> segments = Collections.synchronizedList(new ArrayList<>());
        final List<String> successes = Collections.synchronizedList(new ArrayList<>());
        final List<Exception[]> failures = Collections.synchronizedList(new ArrayList<>());
        /**
         * Counted down by the first onSuccess or onFailure; later calls leave it at 0.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        AAIImpl aai;
        AudioRecognizeRequest request;
        WavAudioDataSource source;

        /** Waits for the end, then a while for anything that follows it. */
        Results await() throws InterruptedException {
            // The return value is ignored, so after 20 s the test goes on and fails on its
            // assertions instead of hanging. The 500 ms sleep lets callbacks that follow the end,
            // such as stopRecord, arrive.
            ended.await(20, TimeUnit.SECONDS);
            Thread.sleep(500);
            return this;
        }

        /**
         * Slice results are not recorded; tests compare the joined segments with the success
         * instead.
         */
        @Override
        public void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order) {
        }

        @Override
        public void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int order) {
            segments.add(result.getText());
        }

        @Override
        public void onSuccess(AudioRecognizeRequest request, String result) {
            successes.add(result);
            ended.countDown();
        }

        @Override
        public void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException) {
            failures.add(new Exception[]{clientException, serverException});
            ended.countDown();
        }

        public void onStartRecord(AudioRecognizeRequest request) {
            events.add("startRecord");
        }

        public void onStopRecord(AudioRecognizeRequest request) {
            events.add("stopRecord");
        }

        public void onVoiceFlowStart(AudioRecognizeRequest request, int seq) {
            events.add("flowStart " + seq);
        }

        public void onVoiceFlowStartRecognize(AudioRecognizeRequest request, int seq) {
            events.add("startRecognize " + seq);
        }

        public void onVoiceFlowFinishRecognize(AudioRecognizeRequest request, int seq) {
            events.add("finishRecognize " + seq);
        }

        public void onVoiceFlowFinish(AudioRecognizeRequest request, int seq) {
            events.add("flowFinish " + seq);
        }

        public void onVoiceVolume(AudioRecognizeRequest request, int volume) {
            volumes.incrementAndGet();
        }

        /**
         * readBufferLength counts the samples handed on, summed for RecognitionControlTest's
         * total.
         */
        public void onNextAudioData(short[] audioDatas, int readBufferLength) {
            samples.addAndGet(readBufferLength);
        }

        public void onFirstVoiceFlowTimeout(AudioRecognizeRequest request) {
            events.add("firstTimeout");
        }

        public void onNextVoiceFlowTimeout(AudioRecognizeRequest request) {
            events.add("nextTimeout");
        }
    }

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        // takeRequest with a zero timeout returns null at once when nothing is queued, so this
        // loop empties the server without blocking.
        while (standIn.http.takeRequest(0, TimeUnit.SECONDS) != null) {
            // requests of earlier tests
        }
        ClientConfiguration.setServerProtocolHttps(false);
    }

    private Results recognize(String secretId, AudioRecognizeTemplate template, short[]... audio) throws Exception {
        // Uses a file source, not a microphone, with a 600 ms minimum silence between flows, and
        // waits until the recognition ends.
        return start(secretId, template, new AudioRecognizeConfiguration.Builder().minAudioFlowSilenceTime(600).build(),
                false, audio).await();
    }

    /** Starts recognizing the audio, from a file or a microphone, with the protocol chosen. */
    static Results start(String secretId, AudioRecognizeTemplate template, AudioRecognizeConfiguration config,
                         boolean microphone, short[]... audio) throws Exception {
        return start(aai(secretId), template, config, microphone, audio);
    }

    static AAIImpl aai(String secretId) throws ClientException {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted on the Robolectric application before AAIImpl is built from
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return new AAIImpl(app, 1250000001, 0, secretId, new AbsCredentialProvider() {
            @Override
            public String getAudioRecognizeSign(String source) {
                // Returning the source with a prefix lets tests compare the Authorization header
                // with the exact string that was signed.
                return "signed:" + source;
            }
        });
    }

    /** Starts recognizing the audio on an AAIImpl that may have recognized before. */
    static Results start(AAIImpl aai, AudioRecognizeTemplate template, AudioRecognizeConfiguration config,
                         boolean microphone, short[]... audio) {
        Results results = new Results();
        results.aai = aai;
        results.source = new WavAudioDataSource(TestAudio.wav(audio), microphone);
        results.request = new AudioRecognizeRequest.Builder().pcmAudioDataSource(results.source).template(template).build();
        results.aai.startAudioRecognize(results.request, results, results, results, config);
        return results;
    }

    private List<RecordedRequest> received() throws InterruptedException {
        List<RecordedRequest> requests = new ArrayList<>();
        // Takes whatever was recorded so far, without waiting, in arrival order.
        for (RecordedRequest request; (request = standIn.http.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            requests.add(request);
        }
        return requests;
    }

    @Test
    public void twoPhrasesGiveOneSuccessWithTheirJoinedText() throws Exception {
        // One recording ends on 2000 ms of silence, the other straight on a tone. Either way the
        // two 600 ms tones must come back as one success of two durations between 0.5 and 0.7 s,
        // equal to the joined segments.
        short[][][] recordings = {
                {TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600), TestAudio.silence(2000)},
                {TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600)}};
        for (short[][] recording : recordings) {
            Results results = recognize("secret-id", TEMPLATE, recording);
            assertEquals(Collections.emptyList(), results.failures);
            assertEquals(1, results.successes.size());
            assertTrue(results.successes.get(0), results.successes.get(0).matches("0\\.[5-7]s0\\.[5-7]s"));
            assertEquals(results.successes.get(0), String.join("", results.segments));
            assertTrue(results.aai.isAudioRecognizeIdle());
        }
    }

    @Test
    public void anEarlierPhraseAnsweredLastStillJoinsInSpeakingOrder() throws Exception {
        List<String> voices = Collections.synchronizedList(new ArrayList<>());
        standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // voices lists voice_ids in the order first seen, so index 0 is the first phrase.
                String voiceId = request.getRequestUrl().queryParameter("voice_id");
                if (voiceId != null && !voices.contains(voiceId)) {
                    voices.add(voiceId);
                }
                MockResponse response = standIn.dispatch(request);
                // Only the first phrase's end=1 slice is held back 3 s, so its answer arrives
                // after the second phrase's. The success must still list the durations in speaking
                // order.
                boolean firstEnd = voices.indexOf(voiceId) == 0 && "1".equals(request.getRequestUrl().queryParameter("end"));
                return firstEnd ? response.setHeadersDelay(3, TimeUnit.SECONDS) : response;
            }
        });
        try {
            Results results = recognize("secret-id", TEMPLATE, TestAudio.tone(600), TestAudio.silence(1000), TestAudio.tone(600));
            assertEquals(1, results.successes.size());
            assertTrue(results.successes.get(0), results.successes.get(0).matches("0\\.[5-7]s0\\.[5-7]s"));
        } finally {
            standIn.http.setDispatcher(standIn);
        }
    }

    @Test
    public void slicesAreSignedOverTheirSortedParametersThenSentWithTheCookie() throws Exception {
        // A 1500 ms tone followed by silence must yield both signed slices and slices sent with
        // the cookie, plus a log upload.
        recognize("secret-id", TEMPLATE, TestAudio.tone(1500), TestAudio.silence(1000));
        boolean signed = false;
        boolean withCookie = false;
        boolean logged = false;
        for (RecordedRequest request : received()) {
            HttpUrl url = request.getRequestUrl();
            // Log uploads are not slices; it is enough that one of them mentions voice_id.
            if (url.encodedPath().equals("/realtime_asr_log")) {
                logged |= request.getBody().readUtf8().contains("voice_id");
                continue;
            }
            assertEquals("/asr/v1/1250000001", url.encodedPath());
            List<String> names = new ArrayList<>(url.queryParameterNames());
            List<String> sorted = new ArrayList<>(names);
            Collections.sort(sorted);
            // The query names must already arrive in sorted order, matching the order of the
            // signed source.
            assertEquals(sorted, new ArrayList<>(url.queryParameterNames()));
            assertTrue(names.containsAll(List.of("engine_model_type", "sub_service_type", "res_type", "voice_id", "seq", "end")));
            assertTrue(!names.contains("data"));
            String authorization = request.getHeader("Authorization");
            if (authorization != null) {
                // The header must be signed: followed by POST, the host, the path, ? and the
                // encoded query, the layout that NetworkUtils.paramToSourceString builds.
                assertEquals("signed:POSTasr.cloud.tencent.com" + url.encodedPath() + "?" + url.encodedQuery(), authorization);
                signed = true;
            } else {
                // Slices without a signature must carry a voice_session cookie instead.
                assertTrue(request.getHeader("Cookie").startsWith("voice_session="));
                withCookie = true;
            }
        }
        assertTrue(signed && withCookie && logged);
    }

    @Test
    public void aRequestWithoutTemplateFailsEachSliceWithAParameterError() throws Exception {
        // With a null template, each slice fails locally with a parameter error and none reaches
        // the server.
        Results results = start("secret-id", null, new AudioRecognizeConfiguration.Builder().build(), false,
                TestAudio.tone(1000), TestAudio.silence(700));
        // Waits until the source has been read, gives the failures 300 ms to arrive, then cancels,
        // since no onSuccess is awaited here.
        results.source.read.await(20, TimeUnit.SECONDS);
        Thread.sleep(300);
        results.aai.cancelAudioRecognize(results.request.getRequestId());
        List<Exception[]> failures;
        // Copying a synchronized list iterates it, and that needs the list's own lock while
        // callbacks may still add to it.
        synchronized (results.failures) {
            failures = new ArrayList<>(results.failures);
        }
        assertTrue(failures.size() >= 2);
        for (Exception[] failure : failures) {
            assertEquals(ClientExceptionType.REQUEST_PARA_ERROR.getCode(), ((ClientException) failure[0]).getCode());
        }
        assertTrue(received().isEmpty());
    }

    @Test
    public void refusedOrUnreadableResponsesEndInFailure() throws Exception {
        // An empty secret id is refused by the server with code 4, reported with no client
        // exception.
        Results refused = recognize("", TEMPLATE, TestAudio.tone(600), TestAudio.silence(700));
        assertNull(refused.failures.get(0)[0]);
        assertEquals(4, ((ServerException) refused.failures.get(0)[1]).getCode());
        assertTrue(refused.successes.isEmpty());

        // A JSON body without a code and an empty body must map to the two network error codes at
        // the same index.
        String[] bodies = {"{\"message\":\"no code\"}", ""};
        int[] codes = {NetworkExceptionType.HTTP_BODY_PARA_NOT_EXIST.getCode(), NetworkExceptionType.HTTP_BODY_READ_ERROR.getCode()};
        for (int i = 0; i < bodies.length; i++) {
            String body = bodies[i];
            standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody(body);
                }
            });
            try {
                Results results = recognize("secret-id", TEMPLATE, TestAudio.tone(600), TestAudio.silence(700));
                assertEquals(codes[i], ((ServerException) results.failures.get(0)[1]).getCode());
            } finally {
                // Restores StandInServer's answers before the next body or test.
                standIn.http.setDispatcher(standIn);
            }
        }
    }
}
