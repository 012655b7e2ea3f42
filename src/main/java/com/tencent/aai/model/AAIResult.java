package com.tencent.aai.model;

/**
 * 网络请求结果的基类
 */
public class AAIResult {
}
