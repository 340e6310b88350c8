package com.obderen.sdk;

import android.os.AsyncTask;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenClientImpl;

/**
 * Fetches the AppWall's markup in the background into its cache.
 */
class AsyncAppWallCache extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "com.obderen.sdk";

	private final AppWallMarkupCache appWallCache;
	private final AppWallConfig appWallConfig;

	AsyncAppWallCache(AppWallMarkupCache appWallCache, AppWallConfig appWallConfig) {
		this.appWallCache = appWallCache;
		this.appWallConfig = appWallConfig;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Cleared first, so a failed request leaves the cache empty rather than stale.
		appWallCache.clear();
		try {
			// Uses a new client per run. An empty answer throws EmptyGetAdsException and lands in
			// the catch below.
			appWallCache.setMarkup(new ObderenClientImpl().getAppWallMarkup(appWallConfig));
			ObderenLogger.d(TAG, "AppWall markup cache success");
		} catch (Exception e) {
			// Logged, not rethrown: a failed fetch just leaves the cache empty.
			ObderenLogger.i(TAG, "Error retrieving AppWall markup for caching: " + e.getMessage());
		}
		return null;
	}
}
