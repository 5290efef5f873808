package com.jalnevo.api.entity;

import java.util.Map;

/**
 * The sharing service's access token: the key id and secret that sign API calls, the expiry in
 * milliseconds since the epoch and the user it belongs to. JSONIC fills it from the service's
 * JSON (access_key_id, secret_access_key, expires_date, user).
 */
public class AccessToken {
    private static final String USER_NAME = "name";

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

    /**
     * The user's "name", null without a user.
     */
    public String getUserName() {
        return user == null ? null : user.get(USER_NAME);
    }

    /**
     * True once the expiry time has been reached.
     */
    public boolean isExpired() {
        return expiresDate <= System.currentTimeMillis();
    }
}
