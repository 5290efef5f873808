/*
 * Stand-in for the camera maker's SDK (not to be used): the camera's HTTP API answered with an
 * error. Only what the app calls.
 */
package com.theta360.lib;

public class ThetaException extends Exception {

    private final int status;

    public ThetaException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * @return HTTP status of the answer
     */
    public int getStatus() {
        return status;
    }
}
