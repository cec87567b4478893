package com.dordavik.android.ad.exception;

/**
 * Thrown when the publisher cannot be checked, for instance when no pub is given.
 */
public class AdMasterAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public AdMasterAuthException(String message) {
		super(message);
	}
}
