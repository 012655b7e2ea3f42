/*
 * Holds one usage record that the controller posts alone, not batched, as the whole JSON body of
 * its request; appid, network_type, os_version and sdk_version are JSON keys set by annotations.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.model;

import com.google.gson.annotations.SerializedName;

/**
 * uv记录
 */
public class QCloudLogUVModel extends QCloudLogBaseModel {

    @SerializedName("appid")
    private final int appId;

    /**
     * 时间戳
     */
    private final String timestamp;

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
     * 操作系统版本号
     */
    @SerializedName("os_version")
    private final String osVersion;

    /**
     * sdk版本号
     */
    @SerializedName("sdk_version")
    private final String sdkVersion;

    private final String did;

    public int getAppId() {
        return appId;
    }

    /**
     * Unlike QCloudLogModel, appId is part of the record itself, since it is sent with no wrapper
     * around it.
     */
    public QCloudLogUVModel(int appId, String timestamp, String networkType, int os, String osVersion, String sdkVersion, String did) {
        this.appId = appId;
        this.timestamp = timestamp;
        this.networkType = networkType;
        this.os = os;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.did = did;
    }
}
