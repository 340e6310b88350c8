/*
 * Static wrappers over android.util.Log, one for each level, each passing the tag through and the
 * message through String.valueOf.
 */
package com.obderen.sdk;

import android.util.Log;

/**
 * The SDK's logging, written to android.util.Log. A null message is logged as "null".
 */
public class ObderenLogger {

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	/**
	 * Passes the throwable on, so that Log writes its stack trace after the message.
	 */
	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, String.valueOf(message), throwable);
	}

	public static void v(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}
}
