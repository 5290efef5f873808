package com.jalnevo.api.entity;

import java.util.Map;

/**
 * The JSON body of POST /access_token: the credentials issued for a registered user and the user.
 */
public class AccessTokenInCredential {
    private String accessKeyId;
    private String secretAccessKey;
    private long expiresDate;
    private Map<String, String> user;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public long getExpiresDate() {
        return expiresDate;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }

    public Map<String, String> getUser() {
        return user;
    }

    public void setUser(Map<String, String> user) {
        this.user = user;
    }
}
