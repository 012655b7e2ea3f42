/*
 * Collects statistics records in memory and uploads them over HTTP with OkHttp, as JSON in a form
 * field named data. Records are grouped per appid and type in a table. add queues them and
 * triggers an upload when a record marks its session ended or when the queued total exceeds 20.
 * Usage (UV) records skip the table and are each posted on a new thread. sendLog runs under the
 * controller's lock, snapshots all queued records behind the sending flag, posts each group and
 * clears both at the end; the one shared instance comes from getSingleton.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.task;

import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.statistics.common.QCLoudLogCommon;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogBaseModel;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogModel;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogRecordsModel;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogType;
import com.tencent.cloud.qcloudasrsdk.statistics.model.QCloudLogUVModel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QCloudLogController {

    private static final Logger logger = LoggerFactory.getLogger(QCloudLogController.class);
    /**
     * Groups queued records by the key from getKey; Hashtable makes single calls synchronized, but
     * loops over it are not.
     */
    private final Hashtable<String, QCloudLogRecordsModel> recordsTable = new Hashtable<>();

    private MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Snapshot of all queued records taken when sendLog starts; together with sending it keeps a
     * second upload from starting until the first ends.
     */
    private final ArrayList<QCloudLogBaseModel> sendingLogs = new ArrayList<QCloudLogBaseModel>();

    private boolean sending = false;

    /**
     * Threshold on the queued total: 20 records wait, and the 21st triggers an upload.
     */
    private final int maximumLogSize = 20;

    /**
     * Enum names print as written, so appId 1400 with RealTime gives "log_key1400RealTime".
     */
    private String getKey(int appId, QCloudLogType type) {
        return "log_key" + appId + type;
    }

    private int getCount() {
        int count = 0;
        Enumeration<QCloudLogRecordsModel> e = recordsTable.elements();
        while (e.hasMoreElements()) {
            QCloudLogRecordsModel records = e.nextElement();
            count += records.count();
        }
        return count;
    }

    /**
     * Drops the snapshot and guard but leaves every record queued for a later attempt.
     */
    private synchronized void resetBecauseFail() {
        sending = false;
        sendingLogs.clear();
    }

    /**
     * Removes each snapshot record from whatever group holds it; matching uses equals, which the
     * shown models inherit from Object, so only the same instances are removed.
     */
    private synchronized void reset() {
        for (QCloudLogBaseModel logModel : sendingLogs) {
            for (QCloudLogRecordsModel recordsModel : recordsTable.values()) {
                if (recordsModel.getRecords().contains(logModel)) {
                    recordsModel.getRecords().remove(logModel);
                }
            }
        }
        sendingLogs.clear();
        sending = false;
    }

    /**
     * Returns at once when no group exists or an upload already holds the snapshot. The requests
     * run synchronously while this method holds the lock, so resets from logUV and other sendLog
     * calls wait for the whole batch.
     */
    public synchronized void sendLog() {

        Enumeration<QCloudLogRecordsModel> enumeration = recordsTable.elements();
        if (!enumeration.hasMoreElements()) {
            return;
        }

        if (!sending && sendingLogs.size() <= 0) {
            sending = true;
            for (QCloudLogRecordsModel recordsModel : recordsTable.values()) {
                for (QCloudLogBaseModel logModel : recordsModel.getRecords()) {
                    sendingLogs.add(logModel);
                }
            }
        } else {
            return;
        }
        // Each appid/type entry is posted as its own request. A success removes the records that
        // entry posted, whatever became of the entries before it; the snapshot is let go once every
        // entry has been posted.
        while (enumeration.hasMoreElements()) {
            try {
                QCloudLogRecordsModel records = enumeration.nextElement();
                String url = "";
                // A None group leaves the url empty, so building the request throws and the catch
                // below resets the batch.
                switch (records.getType()) {
                    case RealTime:
                        url = QCLoudLogCommon.domain + "/realtime_asr_log";
                        break;
                    case OneSentence:
                        url = QCLoudLogCommon.domain + "/onesentence_asr_log";
                        break;
                    default:
                        break;
                }
                // Copies the group's records as they stand now, so a success removes exactly what
                // was sent even if add appends more during the request.
                List<QCloudLogBaseModel> posted = new ArrayList<QCloudLogBaseModel>(records.getRecords());
                Map<String, Object> params = new Hashtable<String, Object>();
                params.put("appid", records.getAppid());
                params.put("records", posted);
                Gson gson = new Gson();
                String paramsString = gson.toJson(params);
                // The JSON is sent form-urlencoded as a single field named data.
                RequestBody formBody = new FormBody.Builder()
                        .add("data", paramsString)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .build();

                logger.info("QCloudLogController upload log appId:" + records.getAppid() + " count:" + records.getRecords().size());
                Response response = okHttpClient.newCall(request).execute();
                if (response != null) {
                    String jsonString = response.body().string();
                    logger.info("QCloudLogController response message " + jsonString);
                    // Gson parses untyped JSON numbers as Double, hence the cast: {"code":1} gives
                    // 1.0, then 1, which counts as success; a missing code throws and lands in the
                    // catch.
                    Map map = gson.fromJson(jsonString, Map.class);
                    int code = ((Double) map.get("code")).intValue();

                    boolean success = 1 == code;
                    if (success) {
                        logger.info("QCloudLogController upload log result success appId:" + records.getAppid() + " count:" + records.getRecords().size());
                        records.getRecords().removeAll(posted);
                    } else {
                        logger.info("QCloudLogController upload log result fail appId:" + records.getAppid() + " count:" + records.getRecords().size());
                        // The failed group keeps its records, and the loop still posts the groups
                        // after it.
                        resetBecauseFail();
                    }
                } else {
                    logger.info("QCloudLogController upload log result request error");
                    resetBecauseFail();
                }
            } catch (Exception e) {
                logger.info("QCloudLogController upload log exception " + e);
                resetBecauseFail();
                e.printStackTrace();
            }
        }
        // Runs after the loop in every case, clearing the snapshot and guard; records that were
        // not removed stay queued for the next upload.
        resetBecauseFail();
    }

    /**
     * Called after each non-final record: with 20 queued nothing happens, and with 21 an upload
     * starts on the caller's thread.
     */
    private void sendLogIfNeed() {
        int count = getCount();
        if (count > maximumLogSize) {
            sendLog();
        }
    }

    /**
     * The model must be a QCloudLogUVModel; otherwise the cast throws and is handled below. Either
     * outcome also resets the batch state, which waits for a batch upload in progress to end.
     */
    private void logUV(final QCloudLogBaseModel model, final int appId) {
        try {
            logger.info("QCloudLogController upload uv");
            QCloudLogUVModel uvModel = (QCloudLogUVModel) model;
            // UV records use their own path and are posted as the whole data field, with no appid
            // wrapper.
            String url = QCLoudLogCommon.domain + "/sdk_common";
            Gson gson = new Gson();
            String paramsString = gson.toJson(uvModel);
            RequestBody formBody = new FormBody.Builder()
                    .add("data", paramsString)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            Response response = okHttpClient.newCall(request).execute();
            if (response != null) {
                String jsonString = response.body().string();
                logger.info("QCloudLogController response message " + jsonString);
                Map map = gson.fromJson(jsonString, Map.class);
                int code = ((Double) map.get("code")).intValue();

                boolean success = 1 == code;
                if (success) {
                    logger.info("QCloudLogController upload uv result success appId:" + uvModel.getAppId());
                    // reset takes the same lock as sendLog, so it runs only between batch uploads.
                    reset();
                } else {
                    logger.info("QCloudLogController upload uv result fail appId:" + uvModel.getAppId());
                    resetBecauseFail();
                }
            } else {
                logger.info("QCloudLogController upload uv result request error");
                resetBecauseFail();
            }
        } catch (Exception e) {
            logger.info("QCloudLogController upload uv exception " + e);
            resetBecauseFail();
            e.printStackTrace();
        }
    }

    /**
     * UV models are posted on a new thread so the caller does not wait; any other type is queued
     * on the caller's thread, which also runs any upload that add triggers.
     */
    public void add(final QCloudLogBaseModel model, final int appId, QCloudLogType type) {
        if (QCloudLogType.ASRSDKUV == type) {
            //创建线程，主线程不阻塞
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        logUV(model, appId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            String key = getKey(appId, type);
            QCloudLogRecordsModel records;
            // The group for an appid and type is made on first use and reused after that.
            if (!recordsTable.containsKey(key)) {
                records = new QCloudLogRecordsModel(appId, type);
                recordsTable.put(key, records);
            } else {
                records = recordsTable.get(key);
            }

            // A model that is not a QCloudLogModel throws here to the caller before it is queued,
            // though a new empty group may already be in the table.
            QCloudLogModel logModel = (QCloudLogModel) model;
            records.add(model);

            // An end record starts an upload at once, whatever the queued count.
            if (logModel.isEnd()) {
                logger.info("QCloudLogController add log end");
                sendLog();
            } else {
                sendLogIfNeed();
            }
        }
    }

    private QCloudLogController() {
    }

    /**
     * volatile lets other threads see a fully built instance through the unlocked check.
     */
    private volatile static QCloudLogController instance;

    public static QCloudLogController getSingleton()
    {
        // The outer check skips locking once an instance exists; the inner one stops two waiting
        // threads from both creating it.
        if(instance == null)
        {
            synchronized (QCloudLogController.class)
            {
                if (instance == null)
                {
                    instance = new QCloudLogController();
                }
            }
        }
        return instance;
    }
}
