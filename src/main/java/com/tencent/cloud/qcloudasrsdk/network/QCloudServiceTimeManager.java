/*
 * One shared instance reports the server clock offset. getDiffTime always returns 0, so adding it
 * to local time changes nothing.
 */
package com.tencent.cloud.qcloudasrsdk.network;

/**
 * 服务器与本机时钟之差. 本SDK不测量它, 所以为0
 */
public class QCloudServiceTimeManager {

    private static final QCloudServiceTimeManager instance = new QCloudServiceTimeManager();

    public static QCloudServiceTimeManager getInstance() {
        return instance;
    }

    /**
     * @return 服务器时间减本机时间, 秒
     */
    public long getDiffTime() {
        return 0;
    }
}
