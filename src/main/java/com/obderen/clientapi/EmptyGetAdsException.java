package com.obderen.clientapi;

/**
 * The ad server answered with no ad.
 */
public class EmptyGetAdsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so AsyncAppWallCache catches it as a plain Exception.
	 */
	public EmptyGetAdsException(String message) {
		super(message);
	}
}
