package com.jalnevo;

/**
 * Checked exception that carries a message, a cause, or both.
 */
public class ThetaApplicationException extends Exception {

	public ThetaApplicationException(Exception e) {
		super(e);
	}
	
	public ThetaApplicationException(String string) {
		super(string);
	}
	
	public ThetaApplicationException(String string, Exception e) {
		super(string, e);
	}
}
