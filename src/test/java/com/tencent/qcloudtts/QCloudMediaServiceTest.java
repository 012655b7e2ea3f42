/*
 * Drives QCloudMediaService end to end against StandInServer and checks what is heard, what is
 * requested and what is reported. Each test builds a service through service(), whose callback
 * appends playback events to events, cache file paths to caches and errors to exceptions, while
 * the ShadowAudioTrack listener copies every written PCM chunk into played. StandInServer.start
 * returns one server per JVM, so its request queue and dispatcher outlive each test: tests drain
 * old requests with requestedTexts before counting, and tearDown puts back the dispatcher that
 * refuse or a test replaced. until idles the main looper between sleeps so that work posted to it
 * can run.
 */
package com.tencent.qcloudtts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.tencent.qcloudtts.LongTextTTS.AudioText;
import com.tencent.qcloudtts.LongTextTTS.TtsRequest;
import com.tencent.qcloudtts.LongTextTTS.audio.QCloudMediaService;
import com.tencent.qcloudtts.callback.QCloudPlayerCallback;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.utils.UserConfig;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import example.TtsExample;
import standin.StandInServer;

/**
 * Long-text speech synthesis through QCloudMediaService, against the stand-in service, on a
 * device that plays in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class QCloudMediaServiceTest {

    /**
     * Synchronized lists, since the callbacks and the audio listener may run on other threads than
     * the test, which reads the lists while playback goes on.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> caches = Collections.synchronizedList(new ArrayList<>());
    private final List<TtsException> exceptions = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Every chunk the shadowed AudioTrack receives is appended to played, so a test can compare
     * the heard bytes with the cache files; the chunk is then passed on to TtsExample.SPEAKER.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        TtsExample.SPEAKER.onAudioDataWritten(track, data, format);
    };
    private StandInServer standIn;

    @Before
    public void setUp() throws Exception {
        // The same server instance comes back for every test, so anything a test changes on it has
        // to be undone in tearDown.
        standIn = StandInServer.start();
        ShadowAudioTrack.addAudioDataListener(device);
    }

    @After
    public void tearDown() {
        // Removing the listener keeps later tests from counting audio twice through a second
        // registration of the same lambda.
        ShadowAudioTrack.removeAudioDataListener(device);
        // refuse and the delaying dispatcher in pauseResumeStopAndCancel replace the dispatcher of
        // the shared https server; without this reset a later test would get their answers.
        standIn.https.setDispatcher(standIn);
    }

    private QCloudMediaService service(String text) {
        UserConfig userConfig = new UserConfig();
        // These credentials must match the key the signature test recomputes the HmacSHA1 with, or
        // that comparison fails.
        userConfig.setSecretId("secret-id");
        userConfig.setSecretKey("secret-key");
        return new QCloudMediaService(RuntimeEnvironment.getApplication(), text, new QCloudPlayerCallback() {
            public void onTTSPlayStart() {
                events.add("start");
            }

            public void onTTSPlayWait() {
                events.add("wait");
            }

            public void onTTSPlayResume() {
                events.add("resume");
            }

            public void onTTSPlayNext() {
                events.add("next");
            }

            public void onTTSPlayStop() {
                events.add("stop");
            }

            public void onTTSPlayEnd() {
                events.add("end");
            }

            public void onTTSPlayProgress(String word, int index) {
                // A progress event is stored as the index followed by the word, so "0H" is the
                // character H at index 0 of its line; the tests search for these strings.
                events.add(index + word);
            }

            public void onTTSPlayAudioCachePath(String filePath) {
                caches.add(filePath);
            }
        }, exceptions::add, userConfig);
    }

    /** Lets the main looper run until the condition holds. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds; on timeout it returns quietly, leaving
        // the following assertions to report the failure, and until(() -> false) therefore always
        // waits the full time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> requestedTexts() throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // A zero timeout makes takeRequest give null as soon as the queue is empty, so this drains
        // every recorded request without blocking; the form body is parsed by prefixing a dummy
        // URL so HttpUrl decodes it as a query string.
        for (RecordedRequest request; (request = standIn.https.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            texts.add(HttpUrl.get("http://form/?" + request.getBody().readUtf8()).queryParameter("Text"));
        }
        return texts;
    }

    private void refuse(String text, String body) {
        standIn.https.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The body is cloned so that matching it leaves it unread for standIn.dispatch;
                // only a form whose Text equals the given text gets the fixed body, every other
                // request is answered as usual.
                return request.getBody().clone().readUtf8().contains("Text=" + text) ? new MockResponse().setBody(body) : standIn.dispatch(request);
            }
        });
    }

    @Test
    public void readsEachLineAloudInOrder() throws Exception {
        // Drains what earlier tests left, so the assertion on requestedTexts below sees only this
        // test's three requests.
        requestedTexts();
        service("Hi. Yes? No!").doPlayNext();
        until(() -> events.contains("end"));
        // The text splits into three lines; each character yields one progress event, "next"
        // separates lines and "stop" then "end" close the last one, and the space before "Yes?" is
        // dropped, so that line starts at 0Y.
        assertEquals(List.of("start", "0H", "1i", "2.", "next", "0Y", "1e", "2s", "3?", "next", "0N", "1o", "2!", "stop", "end"), events);
        assertEquals(List.of("Hi.", "Yes?", "No!"), requestedTexts());
        ByteArrayOutputStream cached = new ByteArrayOutputStream();
        for (String cache : caches) {
            cached.write(Files.readAllBytes(Paths.get(cache)));
        }
        // The server sends 1600 16-bit samples, 3200 bytes, per character; the lines have 3 + 4 +
        // 3 = 10 characters, so 32000 bytes must be played.
        assertEquals(10 * 3200, played.size());
        // The cache files, read in the order their paths were reported, must hold exactly the
        // bytes that reached the audio track.
        assertArrayEquals(cached.toByteArray(), played.toByteArray());
    }

    @Test
    public void pauseResumeStopAndCancel() throws Exception {
        QCloudMediaService paused = service("One two three. Four.");
        paused.doPlayNext();
        // Waiting for "2e", the e of "One", puts the pause in the middle of the first line.
        until(() -> events.contains("2e"));
        paused.pausePlay();
        int heard = events.size();
        Thread.sleep(400);
        // One event may already be under way when the pause takes effect, so at most one more is
        // allowed during the 400 ms.
        assertTrue(events.size() <= heard + 1);
        paused.resumePlay();
        until(() -> events.contains("end"));
        // "resume" must come after the events heard before the pause, and "0F" shows the second
        // line, "Four.", was played afterwards.
        assertTrue(events.indexOf("resume") > heard - 1 && events.contains("0F"));
        events.clear();

        QCloudMediaService stopped = service("Stop here. Never. Ever.");
        stopped.doPlayNext();
        until(() -> events.contains("1t"));
        // Drains the requests made so far, so the check below only sees requests sent after
        // stopPlay.
        requestedTexts();
        stopped.stopPlay(true);
        Thread.sleep(300);
        assertEquals("stop", events.get(events.size() - 1));
        // After the stop, no further line such as "Never." or "Ever." may be requested.
        assertTrue(requestedTexts().isEmpty());
        events.clear();

        standIn.https.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The one-second header delay keeps the request pending when cancelAllRequest runs
                // 300 ms after doPlayNext.
                return standIn.dispatch(request).setHeadersDelay(1, TimeUnit.SECONDS);
            }
        });
        QCloudMediaService cancelled = service("Cancelled.");
        cancelled.doPlayNext();
        Thread.sleep(300);
        cancelled.cancelAllRequest();
        // Waits the full ten seconds so a late callback or error would still be caught by the
        // assertion below.
        until(() -> false);
        assertTrue(events.isEmpty() && exceptions.isEmpty());
    }

    @Test
    public void aRefusedLineIsReportedAndTheNextOnePlays() throws Exception {
        // Only "Two." gets an error envelope; "One." and "Six." are synthesized normally.
        refuse("Two.", "{\"Response\":{\"Error\":{\"Code\":\"InvalidParameterValue\",\"Message\":\"refused\"},\"RequestId\":\"r\"}}");
        service("One. Two. Six.").doPlayNext();
        until(() -> events.contains("end"));
        assertEquals("InvalidParameterValue", exceptions.get(0).getCode());
        assertEquals("refused", exceptions.get(0).getMessage());
        // "0S", the first character of "Six.", proves playback went on past the refused line.
        assertTrue(events.contains("0S"));
    }

    @Test
    public void anUnreadableAnswerIsADecodeFailure() throws Exception {
        // An Error without a Message, no Response at all, and a Response without Audio: each must
        // count as a decode failure.
        String[] bodies = {"{\"Response\":{\"Error\":{\"Code\":\"X\"}}}", "{\"Other\":{}}", "{\"Response\":{\"RequestId\":\"r\"}}"};
        for (String body : bodies) {
            refuse("Bad.", body);
            service("Bad.").doPlayNext();
            until(() -> !exceptions.isEmpty());
            // Removing the error leaves the list empty, so the next round's until waits for a
            // fresh one.
            assertEquals(String.valueOf(VoiceErrorCode.TTS_ERROR_CODE_DECODE_FAIL.getCode()), exceptions.remove(0).getCode());
        }
    }

    @Test
    public void withoutNetworkItPausesUntilResumed() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after it is cleared below.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        requestedTexts();
        QCloudMediaService service = service("Offline.");
        service.doPlayNext();
        Thread.sleep(300);
        // With no active network no synthesis request may reach the server.
        assertTrue(requestedTexts().isEmpty());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        service.resumePlay();
        until(() -> events.contains("end"));
        // Playback begins with "resume" rather than "start" once the network is back and
        // resumePlay is called.
        assertEquals("resume", events.get(0));
    }

    @Test
    public void linesAreSplitAtSentenceEndsAndAFailedLineIsAskedAgain() {
        // The Chinese full stop ends a line, the period inside 3.14 does not, the semicolon does,
        // and the blank lines and surrounding spaces are dropped, as the expected lines below
        // show.
        AudioText text = new AudioText("第一句。Second one! Pi is 3.14; ok\n\n last ");
        assertEquals("第一句。", text.nextLine());
        assertEquals("Second one!", text.nextLine());
        assertEquals("Pi is 3.14;", text.nextLine());
        // setPos moves back to the start of the line just returned, so a line that failed is
        // handed out again.
        text.setPos();
        assertEquals("Pi is 3.14;", text.nextLine());
        assertEquals("ok", text.nextLine());
        assertFalse(text.isLastLine());
        assertEquals("last", text.nextLine());
        assertTrue(text.isLastLine());
        assertNull(text.nextLine());
    }

    @Test
    public void theRequestIsSignedOverItsSortedParameters() throws Exception {
        TtsRequest request = new TtsRequest();
        request.setText("Hi.");
        request.setSecretId("secret-id");
        request.setVoiceType(5);
        Map<String, Object> params = request.toParams();
        // toParams must already give its keys in sorted order, since the signature is computed
        // over that order.
        assertEquals(new ArrayList<>(new TreeMap<>(params).keySet()), new ArrayList<>(params.keySet()));
        // A second call must give equal parameters, so Timestamp and Nonce stay fixed for one
        // request.
        assertEquals(params, request.toParams());
        assertTrue(params.keySet().containsAll(List.of("Action", "Version", "Timestamp", "Nonce", "SecretId", "Text", "SessionId",
                "VoiceType", "SampleRate", "Codec")));
        // No Token parameter appears when no token was set.
        assertFalse(params.containsKey("Token"));

        requestedTexts();
        service("Hi.").doPlayNext();
        until(() -> events.contains("end"));
        // After the drain above this blocks for the single request sent for "Hi.".
        RecordedRequest sent = standIn.https.takeRequest();
        HttpUrl form = HttpUrl.get("http://form/?" + sent.getBody().readUtf8());
        // The signed string is method, host and path, then every parameter except Signature sorted
        // by name as name=value joined by '&', with the decoded values; it is signed with HmacSHA1
        // under the secret key and Base64-encoded without line breaks.
        StringBuilder source = new StringBuilder("POSTtts.tencentcloudapi.com/?");
        List<String> names = new ArrayList<>(form.queryParameterNames());
        names.remove("Signature");
        Collections.sort(names);
        for (String name : names) {
            source.append(name).append('=').append(form.queryParameter(name)).append('&');
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret-key".getBytes(), "HmacSHA1"));
        String expected = Base64.encodeToString(mac.doFinal(source.substring(0, source.length() - 1).getBytes("UTF-8")), Base64.NO_WRAP);
        assertEquals(expected, form.queryParameter("Signature"));
    }
}
