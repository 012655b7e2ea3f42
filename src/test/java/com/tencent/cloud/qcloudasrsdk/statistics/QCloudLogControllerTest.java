/*
 * Tests the QCloudLogController singleton as it uploads log records to StandInServer's statistics
 * endpoints over plain HTTP. Records are added with an appid and a log type. posted collects each
 * form-encoded JSON upload, keyed by path and appid, until no request arrives for 300 ms. Because
 * the controller is shared across tests, setUp adds an end record and drains the server, so each
 * test starts with an empty queue.
 */
package com.tencent.cloud.qcloudasrsdk.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogModel;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogType;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogUVModel;
import com.tencent.cloud.qcloudasrsdk.statistics.task.QCloudLogController;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The statistics uploader against the stand-in's statistics endpoints.
 */
@RunWith(RobolectricTestRunner.class)
public class QCloudLogControllerTest {

    /**
     * One instance for the whole run: records queued by one test stay queued for the next unless
     * they are flushed.
     */
    private final QCloudLogController controller = QCloudLogController.getSingleton();
    private StandInServer standIn;

    private static QCloudLogModel record(boolean end) {
        // Only the end flag varies between records. The second argument is what later comes back
        // as the record's voice_id.
        return new QCloudLogModel("2026-12-15 10:00:00", "voice", "WIFI", 2, "35", 12.5, "2.1.0", end, "");
    }

    /** What was posted from now on, by path and appid. */
    private Map<String, JsonObject> posted() throws Exception {
        Map<String, JsonObject> posts = new HashMap<>();
        // Requests under /asr/ are skipped, so only statistics uploads are counted. Any later post
        // with the same path and appid replaces an earlier one in the map.
        for (RecordedRequest request; (request = standIn.http.takeRequest(300, TimeUnit.MILLISECONDS)) != null; ) {
            if (request.getPath().startsWith("/asr/")) {
                continue;
            }
            // The body is a form field "data=" holding URL-encoded JSON. The prefix is cut off and
            // the rest decoded before parsing.
            String data = URLDecoder.decode(request.getBody().readUtf8().substring("data=".length()), "UTF-8");
            JsonObject post = JsonParser.parseString(data).getAsJsonObject();
            posts.put(request.getPath() + " " + post.get("appid").getAsInt(), post);
        }
        return posts;
    }

    @Before
    public void setUp() throws Exception {
        standIn = StandInServer.start();
        controller.add(record(true), 7, QCloudLogType.RealTime);
        posted();
    }

    @Test
    public void recordsUploadInOneBatchPastTwentyOrAtOnceForAnEndRecord() throws Exception {
        for (int i = 0; i < 10; i++) {
            controller.add(record(false), 7, QCloudLogType.RealTime);
            controller.add(record(false), 7, QCloudLogType.OneSentence);
        }
        // Twenty non-end records, ten of each type, cause no upload yet.
        assertTrue(posted().isEmpty());
        controller.add(record(false), 7, QCloudLogType.OneSentence);
        // The 21st record sends both queues at once, and the two endpoints together carry all 21
        // records, so the threshold counts both types together.
        Map<String, JsonObject> batch = posted();
        assertEquals(21, batch.get("/realtime_asr_log 7").getAsJsonArray("records").size()
                + batch.get("/onesentence_asr_log 7").getAsJsonArray("records").size());

        controller.add(record(true), 7, QCloudLogType.RealTime);
        // An end record uploads at once on its own, with a batch of one because the earlier batch
        // was emptied.
        JsonObject end = posted().get("/realtime_asr_log 7");
        assertEquals(7, end.get("appid").getAsInt());
        assertEquals(1, end.getAsJsonArray("records").size());
        assertEquals("voice", end.getAsJsonArray("records").get(0).getAsJsonObject().get("voice_id").getAsString());
    }

    @Test
    public void aFailedUploadKeepsItsRecordsForTheNextOne() throws Exception {
        standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every upload gets a bare {"code":0} body, which the controller does not treat as
                // accepted, as the second upload below shows.
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
        try {
            controller.add(record(true), 7, QCloudLogType.RealTime);
            // The record is still posted while the bare answer is in place.
            assertEquals(1, posted().get("/realtime_asr_log 7").getAsJsonArray("records").size());
        } finally {
            standIn.http.setDispatcher(standIn);
        }
        controller.add(record(true), 7, QCloudLogType.RealTime);
        // Once StandInServer answers again, the next upload carries the kept record as well as the
        // new one: two records.
        assertEquals(2, posted().get("/realtime_asr_log 7").getAsJsonArray("records").size());
    }

    @Test
    public void aUvRecordPostsAloneOnItsOwnThread() throws Exception {
        // A UV record goes to /sdk_common with its device id as did and does not send the queued
        // real-time records.
        controller.add(new QCloudLogUVModel(7, "2026-12-15 10:00:00", "WIFI", 2, "35", "2.1.0", "device"), 7, QCloudLogType.ASRSDKUV);
        Map<String, JsonObject> posts = posted();
        assertEquals("device", posts.get("/sdk_common 7").get("did").getAsString());
        assertNull(posts.get("/realtime_asr_log 7"));

        // posted while a batch is on its way, it leaves the batch's records alone when that fails
        standIn.http.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // /sdk_common is answered by StandInServer as usual. Every other upload gets the
                // bare {"code":0} answer after a one-second delay, so the batch is still in flight
                // when the UV record is added 300 ms later.
                return request.getPath().equals("/sdk_common") ? standIn.dispatch(request)
                        : new MockResponse().setBody("{\"code\":0}").setHeadersDelay(1, TimeUnit.SECONDS);
            }
        });
        try {
            Thread batch = new Thread(() -> controller.add(record(true), 7, QCloudLogType.RealTime));
            batch.start();
            Thread.sleep(300);
            controller.add(new QCloudLogUVModel(7, "2026-12-15 10:00:00", "WIFI", 2, "35", "2.1.0", "device"), 7, QCloudLogType.ASRSDKUV);
            batch.join();
            // Drains the delayed batch and the UV upload, so only the next upload is read below.
            posted();
        } finally {
            standIn.http.setDispatcher(standIn);
        }
        // sendLog uploads what is queued without adding a record. Exactly one real-time record
        // shows that the failed batch's record was kept and nothing from the UV post was mixed in.
        controller.sendLog();
        assertEquals(1, posted().get("/realtime_asr_log 7").getAsJsonArray("records").size());
    }
}
