/*
 * Stand-in for the camera maker's SDK (not to be used): the camera's HTTP API could not be
 * reached. Only what the app calls.
 */
package com.theta360.lib;

import java.io.IOException;

public class ThetaIOException extends Exception {

    public ThetaIOException(IOException cause) {
        super(cause);
    }
}
