/*
 * Log kinds that choose the controller's upload path and batching.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.model;

public enum QCloudLogType {
    None,
    /*RealTime:实时识别*/
    RealTime,
    /*OneSentence:一句话识别*/
    OneSentence,
    /*uv*/
    ASRSDKUV;
}
