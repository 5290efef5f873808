/*
 * Stand-in for the camera maker's SDK (not to be used): the camera's HTTP API answered with an
 * error. Only what the app calls.
 */
package com.theta360.lib;

public class ThetaException extends Exception {

    public ThetaException(String message) {
        super(message);
    }
}
