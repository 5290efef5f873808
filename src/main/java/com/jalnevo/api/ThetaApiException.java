package com.jalnevo.api;

/**
 * A failed call to the sharing service. It carries either the cause (I/O, parsing) or the HTTP
 * status with the service's error code from the body {"error":{"code":...}}, when there was one.
 */
public class ThetaApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The HTTP status, 0 when the call failed before a status arrived. */
    private final int status;

    /** The service's error code, null when the body had none. */
    private final String code;

    public ThetaApiException(Throwable cause) {
        super(cause);
        this.status = 0;
        this.code = null;
    }

    public ThetaApiException(int status) {
        this(status, null);
    }

    public ThetaApiException(int status, String code) {
        super("status " + status + (code == null ? "" : ", code " + code));
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }
}
