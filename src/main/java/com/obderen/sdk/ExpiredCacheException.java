package com.obderen.sdk;

/**
 * The cached markup expired and was removed.
 */
public class ExpiredCacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked; MarkupCache.getMarkup throws it once the timeout has passed.
	 */
	public ExpiredCacheException(String message) {
		super(message);
	}
}
