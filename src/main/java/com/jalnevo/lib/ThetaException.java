package com.jalnevo.lib;

/**
 * A PTP/IP operation the camera refused or could not carry out. The status is the PTP response
 * code, for example 8217 (0x2019, Device Busy) while the camera is capturing.
 */
public class ThetaException extends Exception {

    private final int status;

    public ThetaException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @return PTP response code
     */
    public int getStatus() {
        return status;
    }
}
