package com.jalnevo.weibo4j.model;

/**
 * A failed Weibo call: no answer, or Weibo's error answer ({"error": ..., "error_code": ...}).
 */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    // HTTP status of Weibo's answer, -1 when none came.
    private int statusCode = -1;
    // Weibo's own error code, -1 when the answer had none.
    private int errorCode = -1;

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Exception cause) {
        super(message, cause);
    }

    public WeiboException(String message, int statusCode, int errorCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
