/*
 * Holds one statistics record of a recognition session, fixed at construction, which Gson writes
 * into the records list of a batch upload. The annotated fields are written under snake_case keys
 * and the rest under their field names.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.model;

import com.google.gson.annotations.SerializedName;

/**
 * 统计记录数据
 */
public class QCloudLogModel extends QCloudLogBaseModel {

    /**
     * 时间戳
     */
    private final String timestamp;

    /**
     * 语音id
     */
    @SerializedName("voice_id")
    private final String voiceId;

    /**
     * 网络类型
     */
    @SerializedName("network_type")
    private final String networkType;

    /**
     * 系统
     */
    private final int os;

    /**
     * sdk版本号
     */
    @SerializedName("sdk_version")
    private final String sdkVersion;

    /**
     * 操作系统版本号
     */
    @SerializedName("os_version")
    private final String osVersion;

    /**
     * 录音时长
     */
    private final double duration;

    /**
     * 该条记录是否记录结束
     */
    private final boolean end;

    /**
     * 扩展信息
     */
    private final String ext;

    /**
     * The controller reads this to upload the batch at once when a session ends.
     */
    public boolean isEnd() {
        return end;
    }

    public String getExt() {
        return ext;
    }

    /**
     * Parameter order differs from field order: osVersion and duration come before sdkVersion, so
     * callers must pass them in that order.
     */
    public QCloudLogModel(String timestamp, String voiceId, String networkType, int os, String osVersion, double duration, String sdkVersion, boolean end, String ext) {
        this.timestamp = timestamp;
        this.voiceId = voiceId;
        this.networkType = networkType;
        this.os = os;
        this.osVersion = osVersion;
        this.duration = duration;
        this.sdkVersion = sdkVersion;
        this.end = end;
        this.ext = ext;
    }
}
