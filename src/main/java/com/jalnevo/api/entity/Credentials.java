/*
 * Holds the temporary key id, secret and session token that the service issues for a single photo
 * upload, set field by field through its setters.
 */
package com.jalnevo.api.entity;

/**
 * The temporary credentials the service issues for one photo upload.
 */
public class Credentials {
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    /**
     * The expiry comes in two forms, this string and the numeric expiresDate, and the setters
     * store each as given without checking or converting one against the other.
     */
    private String expiration;
    private long expiresDate;

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setExpiresDate(long expiresDate) {
        this.expiresDate = expiresDate;
    }
}
