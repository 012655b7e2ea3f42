/*
 * Holds the queued records for one appid and log type pair, which the controller appends to and
 * prunes after uploads.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.model;

import java.util.ArrayList;
import java.util.List;

public class QCloudLogRecordsModel {

    private final int appid;

    private final QCloudLogType type;
    List<QCloudLogBaseModel> records = new ArrayList<QCloudLogBaseModel>();

    public int getAppid() {
        return appid;
    }

    public QCloudLogType getType() {
        return type;
    }

    public QCloudLogRecordsModel(int appid, QCloudLogType type) {
        this.appid = appid;
        this.type = type;
    }

    public void add(QCloudLogBaseModel logModel) {
        records.add(logModel);
    }

    /**
     * Returns the live list, not a copy, so the controller's removals change this group.
     */
    public List<QCloudLogBaseModel> getRecords () {
        return records;
    }

    public int count() {
        return records.size();
    }
}
