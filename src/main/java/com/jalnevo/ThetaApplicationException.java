/*
 * Checked exception for app-level failures, built from a message, a cause, or both.
 */
package com.jalnevo;

public class ThetaApplicationException extends Exception {

	public ThetaApplicationException(Exception e) {
		super(e);
	}
	
	public ThetaApplicationException(String message) {
		super(message);
	}
	
	public ThetaApplicationException(String message, Exception e) {
		super(message, e);
	}
}
