package com.jalnevo.weibo4j.http;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Weibo's OAuth2 access token. Serializable, for intents carry it to the login and sign-up screens.
 */
public class AccessToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accessToken;
    private String uid;
    // Epoch milliseconds when the token expires.
    private long expiresTime;

    /**
     * From the oauth2/access_token answer; expires_in counts seconds from now.
     */
    public AccessToken(JSONObject json) {
        this.accessToken = json.optString("access_token", null);
        this.uid = json.optString("uid", null);
        this.expiresTime = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000L;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
