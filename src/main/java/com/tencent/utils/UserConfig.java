/*
 * Holds the account credentials and voice settings a caller chooses, through plain getters and
 * setters with no checks. The int settings are primitives, so they always carry a value: 0 unless
 * set, except language, which starts at 1.
 */
package com.tencent.utils;

/**
 * 语音合成的账号和音色配置, 由调用方设置
 */
public class UserConfig {

    private String secretId;
    /**
     * The secret key is kept here beside secretId; TtsRequest.toParams sends secretId and token
     * but has no key for it.
     */
    private String secretKey;
    private String token;
    private int projectId = 0;
    private int voiceType = 0;
    private int volume = 0;
    /**
     * Unlike the other int settings, which default to 0, this one starts at 1.
     */
    private int language = 1;
    private int speed = 0;

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * 临时密钥的token, 没有时为null
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getVoiceType() {
        return voiceType;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * 主语言, 1 中文, 2 英文
     */
    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
