package com.tencent.cloud.qcloudasrsdk.statistics.model;

/**
 * 记录基础类，用于表明记录数据
 */
public class QCloudLogBaseModel {

}
