/*
 * Fetches banner markup on a background thread, stores it in a shared MarkupCache, and then, on
 * the UI thread, notifies an optional callback and hands the cached markup to an optional
 * delegate. The cache is cleared before the request, and nothing is stored if the request fails,
 * so the delegate receives whatever the cleared cache returns.
 */
package com.obderen.sdk;

import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClient;
import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.GetAdsConfig;

class AsyncInterstitialCache extends AsyncTask<Void, Integer, Void> {

	private static final String TAG = "com.obderen.sdk";

	private boolean mIsFinished = false;

	private final MarkupCache markupCache;
	private final GetAdsConfig getAdsConfig;
	private final CacheCallback callback;
	private final BannerAdCacheMgr.DataRequestDelegate delegate;
	private final ObderenClient obderenClient;

	public AsyncInterstitialCache(MarkupCache markupCache, GetAdsConfig getAdsConfig, BannerAdCacheMgr.DataRequestDelegate delegate, CacheCallback callback, ObderenClient obderenClient) {
		this.markupCache = markupCache;
		this.getAdsConfig = getAdsConfig;
		this.callback = callback;
		this.delegate = delegate;

		// Callers may pass null to get a default ObderenClientImpl.
		if (obderenClient == null) {
			obderenClient = new ObderenClientImpl();
		}
		this.obderenClient = obderenClient;
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Clearing comes first, so a failed fetch cannot leave earlier markup behind.
		markupCache.clear();

		try {
			String markup = obderenClient.getBannerMarkup(getAdsConfig);

			markupCache.setMarkup(markup);
			ObderenLogger.d(TAG, "Interstitial markup cache success");
		} catch (Exception e) {
			ObderenLogger.i(TAG, "Error retrieving Interstitial markup for caching: " + e.getMessage());
		}

		mIsFinished = true;
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The flag is set again on the UI thread, so isFinished is true when the callback runs.
		// The callback always runs before the delegate.
		mIsFinished = true;

		if (callback != null) {
			callback.doCallback();
		}

		if (delegate != null) {
			delegate.handleAdData(this.markupCache.getMarkup());
		}
	}

	public MarkupCache getMarkupCache() {
		return this.markupCache;
	}
}
