/*
 * Builds the parameter map for one TextToVoice call. The setters fill in account and voice
 * settings, and toParams returns them in key order beside fixed 16 kHz PCM audio settings.
 * Timestamp, nonce and session id are taken once, when the object is built, so repeated toParams
 * calls on one object agree. A fresh set of them needs a new TtsRequest.
 */
package com.tencent.qcloudtts.LongTextTTS;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 一行文本的合成请求 (TextToVoice)
 */
public class TtsRequest {

    /**
     * Seconds since the epoch, not milliseconds.
     */
    private final long timestamp = System.currentTimeMillis() / 1000;
    /**
     * nextInt excludes its bound, so the nonce runs from 0 to Integer.MAX_VALUE - 1 and is never
     * negative.
     */
    private final int nonce = new Random().nextInt(Integer.MAX_VALUE);
    private final String sessionId = UUID.randomUUID().toString();
    private String text;
    private String secretId;
    private String token;
    /**
     * These settings are boxed so that null means never set, and putIfSet then leaves the key out;
     * the int setters can only store a value, never clear one.
     */
    private Integer voiceType;
    private Integer volume;
    private Integer primaryLanguage;
    private Integer speed;
    private Integer projectId;

    public void setText(String text) {
        this.text = text;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setPrimaryLanguage(int primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    /**
     * @return 请求参数, 按key排序, 每次调用都是同样的内容; 音频为16 kHz的PCM
     */
    public Map<String, Object> toParams() {
        // The TreeMap orders keys by String comparison. With only Speed set, the order is Action,
        // Codec, Nonce, SampleRate, SecretId, SessionId, Speed, Text, Timestamp, Version.
        Map<String, Object> params = new TreeMap<>();
        params.put("Action", "TextToVoice");
        params.put("Version", "2019-08-23");
        params.put("Timestamp", timestamp);
        params.put("Nonce", nonce);
        // SecretId and Text go in even when unset, as null values, which a TreeMap accepts.
        params.put("SecretId", secretId);
        params.put("Text", text);
        params.put("SessionId", sessionId);
        params.put("SampleRate", 16000);
        params.put("Codec", "pcm");
        putIfSet(params, "VoiceType", voiceType);
        putIfSet(params, "Volume", volume);
        putIfSet(params, "PrimaryLanguage", primaryLanguage);
        putIfSet(params, "Speed", speed);
        putIfSet(params, "ProjectId", projectId);
        putIfSet(params, "Token", token);
        return params;
    }

    private static void putIfSet(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }
}
