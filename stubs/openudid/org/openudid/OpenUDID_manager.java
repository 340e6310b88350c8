/*
 * Stand-in for the OpenUDID library's OpenUDID_manager, which no package registry serves.
 * It keeps only the members the SDK calls: sync(Context) makes a random device id for the app
 * once and keeps it in the app's shared preferences, so the same id comes back on every call and
 * every launch.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID;

	/**
	 * The id is set before sync returns, so isInitialized is true at once. The library may finish
	 * later, after asking other apps for a shared id.
	 */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static synchronized boolean isInitialized() {
		return openUDID != null;
	}

	public static synchronized String getOpenUDID() {
		return openUDID;
	}
}
