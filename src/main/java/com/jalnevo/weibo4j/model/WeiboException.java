package com.jalnevo.weibo4j.model;

/**
 * A failed Weibo call: no answer, or Weibo's error answer ({"error": ..., "error_code": ...}).
 */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }

    public WeiboException(String message, Exception cause) {
        super(message, cause);
    }
}
