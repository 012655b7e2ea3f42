/*
 * Holds the account's app id, project id and secret id. getToken always returns null, so no token
 * accompanies these values.
 */
package com.tencent.aai.task.config;

/**
 * 用户账号信息
 */
public class UserInfo {

    private final int appid;
    private final int projectId;
    private final String secretId;

    public UserInfo(int appid, int projectId, String secretId) {
        this.appid = appid;
        this.projectId = projectId;
        this.secretId = secretId;
    }

    public int getAppid() {
        return appid;
    }

    public int getProjectId() {
        return projectId;
    }

    public String getSecretId() {
        return secretId;
    }

    /**
     * 临时密钥的token, AAIImpl 不使用临时密钥
     */
    public String getToken() {
        return null;
    }
}
