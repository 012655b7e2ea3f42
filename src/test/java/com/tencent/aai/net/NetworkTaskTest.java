/*
 * Drives NetworkTask against a MockWebServer queue and records its listener callbacks as event
 * strings. run queues the given responses, sends a two-byte body with two parameters, waits until
 * onResponse or onFail fires, checks the first request's path and shuts the server down. Each test
 * then compares the events and, where it matters, the number of requests received.
 */
package com.tencent.aai.net;

import static org.junit.Assert.assertEquals;

import com.tencent.aai.model.AAIResult;
import com.tencent.aai.net.exception.NetworkException;
import com.tencent.aai.net.exception.NetworkExceptionType;
import com.tencent.aai.net.parser.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NetworkTask's sending, retries and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down by onResponse and by onFail, the two callbacks that end a task.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    private List<String> run(ResponseParser<AAIResult> parser, MockResponse... responses) throws Exception {
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // A TreeMap, so the parameters go out in sorted key order, appid before k.
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("k", "v");
        parameters.put("appid", "7");
        RequestMessage message = new RequestMessage(server.url("/asr/v1/").toString(), parameters, new HashMap<>());
        message.setRequestBody(RequestBody.create(null, new byte[]{1, 2}));
        NetworkTask<AAIResult> task = new NetworkTask<>(Executors.newSingleThreadExecutor(), new OkHttpClient(), message, parser);
        task.setNetworkStateListener(new NetworkStateListener<AAIResult>() {
            public void onSend(RequestMessage requestMessage) {
                events.add("send");
            }

            public void onResponse(RequestMessage requestMessage, AAIResult result) {
                events.add("response");
                ended.countDown();
            }

            public void onRetry(RequestMessage requestMessage, int currentCount) {
                events.add("retry " + currentCount);
            }

            public void onHttpFail(RequestMessage requestMessage, int httpResultCode, String httpRequestDesc) {
                events.add("http " + httpResultCode);
            }

            public void onFail(RequestMessage requestMessage, NetworkException exception) {
                events.add("fail " + exception.getCode());
                ended.countDown();
            }

            public void onCancel(RequestMessage requestMessage, boolean isCanceled) {
                events.add("cancel");
            }
        });
        task.start();
        // The timeout result is ignored; if the task never ends, the event list comparison fails
        // instead.
        ended.await(10, TimeUnit.SECONDS);
        // The appid value is appended to the URL path, and the parameters follow as a sorted query
        // string.
        assertEquals("/asr/v1/7?appid=7&k=v", server.takeRequest().getPath());
        server.shutdown();
        return events;
    }

    @Test
    public void anHttpErrorIsRetriedTwiceAndRecoversOrFails() throws Exception {
        // One send, then each 500 is reported and retried up to two times. The third 500 ends in a
        // failure whose code is the HTTP status, after three requests in all.
        assertEquals(List.of("send", "http 500", "retry 1", "http 500", "retry 2", "http 500", "fail 500"),
                run(response -> new AAIResult(), new MockResponse().setResponseCode(500),
                        new MockResponse().setResponseCode(500), new MockResponse().setResponseCode(500)));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void aRetryThatSucceedsDeliversTheResponse() throws Exception {
        // A 503 followed by a 200 needs one retry, and then the parser's result is delivered.
        assertEquals(List.of("send", "http 503", "retry 1", "response"),
                run(response -> new AAIResult(), new MockResponse().setResponseCode(503), new MockResponse()));
    }

    @Test
    public void aResponseThatCannotBeParsedFailsWithoutRetry() throws Exception {
        // A NetworkException from the parser ends the task at once with that exception's code. No
        // retry is made, so only one request is received.
        assertEquals(List.of("send", "fail " + NetworkExceptionType.HTTP_BODY_PARA_NOT_EXIST.getCode()),
                run(response -> {
                    throw new NetworkException(NetworkExceptionType.HTTP_BODY_PARA_NOT_EXIST);
                }, new MockResponse()));
        assertEquals(1, server.getRequestCount());
    }
}
