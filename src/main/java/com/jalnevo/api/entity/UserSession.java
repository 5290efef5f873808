package com.jalnevo.api.entity;

/**
 * A web sign-in session of the sharing service: its id, and the nonce that signs the access token
 * request of that session.
 */
public class UserSession {
    private String sessionId;
    private String nonce;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
