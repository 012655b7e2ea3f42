/*
 * Holds the base address that the log controller appends upload paths to.
 */
package com.tencent.cloud.qcloudasrsdk.statistics.common;

public class QCLoudLogCommon {
    public static String domain = "http://aaistats.qcloud.com";
}
