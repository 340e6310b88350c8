/*
 * A callback with no arguments and no result.
 */
package com.obderen.sdk;

interface CacheCallback {
	void doCallback();
}
