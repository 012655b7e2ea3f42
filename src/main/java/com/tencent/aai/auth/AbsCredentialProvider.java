package com.tencent.aai.auth;

/**
 * 签名提供者, 由SDK的调用方实现, 用其密钥对请求原文签名
 */
public abstract class AbsCredentialProvider {

    /**
     * @param source 待签名的原文
     * @return 签名
     */
    public abstract String getAudioRecognizeSign(String source);
}
