/*
 * Background task that builds the Intent for DisplayBannerActivity and starts that activity on the
 * main thread. doInBackground first asks the shared BannerAdCacheMgr for cached markup and size.
 * On a hit it passes those on; otherwise it downloads markup for the ad's own size. After a
 * successful attempt the helper refreshes the cache. Any exception yields a null Intent, skips the
 * refresh, and onPostExecute starts nothing.
 */
package com.obderen.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.obderen.clientapi.EmptyGetAdsException;

/**
 * Internal class. Prepares a task in background to show interstitial
 * 
 *
 */
class DisplayInterstitialTask extends AsyncTask<Void, Integer, Intent> {
	private static final String TAG = "com.obderen.sdk";
	/** Interstitial ad instance **/
    protected BannerAd 			interstitialAd;
	protected BannerAdHelper 	bannerAdHelper;
	/** Shared cache manager **/
    protected BannerAdCacheMgr 	adCacheMgr = BannerAdHelper.adCacheMgr;
    /** Whether cache indicator is enabled **/
	private boolean 			cacheIndicatorEnabled;
	/** Used Banner(Interstitial) size/markup tuple **/
	private BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData;
	/** App's context **/
	private Context 			mContext;

	DisplayInterstitialTask(Context context, BannerAd ad) {
		this.mContext = context;
		this.interstitialAd = ad;
		// The helper is also attached to the ad, so the task and the ad share the same instance.
		this.bannerAdHelper = new BannerAdHelper(mContext, ad);
		ad.setBannerAdHelper(bannerAdHelper);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Intent doInBackground(Void... params) {
		Intent i = null;
		// Stays true only when no exception is thrown, so the finally block refreshes the cache
		// after both cached and downloaded ads.
		boolean refreshCache = true;
		try {
			i = new Intent(mContext, DisplayBannerActivity.class);

			// check if there is cached interstitial data
			cacheData = getCacheData();

			// found cached data. use it for this banner/interstitial
			if (cacheData != null) {
				ObderenLogger.i(TAG, "Using cached interstitial with size: "+cacheData.y);
				// The tuple holds the markup in x and the size in y; the cached size, not
				// interstitialAd.bannerAdSize, is what the activity receives.
				i.putExtra(DisplayBannerActivity.BANNER_INTERSTITIAL_SIZE_EXTRA, (Parcelable) cacheData.y);
				i.putExtra(DisplayBannerActivity.BANNER_MARKUP_CACHED_EXTRA, cacheData.x);
				// The indicator flag is sent only on the cached path; on the download path the
				// activity reads its default of false.
				i.putExtra(DisplayBannerActivity.BANNER_CACHE_INDICATOR_ENABLED, isCacheIndicatorEnabled());
			} else {
				// no cached data found. download data explicitly
				ObderenLogger.i(TAG, "Not using cached interstitial data! Downloading explicitly.");
				i.putExtra(DisplayBannerActivity.BANNER_INTERSTITIAL_SIZE_EXTRA, 
						 	(Parcelable) interstitialAd.bannerAdSize);
				String markup = bannerAdHelper.downloadBannerMarkup();
				i.putExtra(DisplayBannerActivity.BANNER_MARKUP_EXTRA, markup);
			}
		} catch (EmptyGetAdsException ex) {
			// empty results from the server
			// therefore no ad for this combination of device/ad size
			ObderenLogger.d(TAG, ex.getMessage());
			// An empty server result is logged at a lower level than other failures, but like them
			// it suppresses both the activity and the cache refresh.
			ObderenLogger.i(TAG, "No banner ad is currently available for this device");			
			i = null;
			refreshCache = false;
		} catch (Exception ex) {
			i = null;
			refreshCache = false;
			ObderenLogger.e(TAG, "Exception displaying Interstitial: "+ex.getMessage());
		} finally {
			if (refreshCache) {
				// refresh the cache unless the request failed
				bannerAdHelper.doRefreshCache();
			} 
		}
		return i;
	}
	
	@Override
	protected void onPostExecute(Intent intent) {
		super.onPostExecute(intent);
		try {
			if (intent != null) {
		        // onPostExecute runs on the main thread; a failure to start the activity is logged
		        // and not rethrown.
		        mContext.startActivity(intent);
			} 
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Exception starting interstitial activity: "
							   +e.getMessage());
		}
	}
	
	/** retrieve cached data for interstitial ad
	 * 
	 * @return
	 */
	private BannerAdCacheMgr.Tuple<String, BannerAdSize> getCacheData() {
		BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData = null;
		    		
		// Without a cache manager this returns null, and the caller falls back to downloading.
		if (adCacheMgr != null) {
			cacheData = 
				adCacheMgr.getCache(mContext, 
						   interstitialAd.getAdParameters(),
						   interstitialAd.bannerAdSize, 
						   true);
		} 
				
		return cacheData;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		// Keeps the helper's context in step with the task's own.
		if (this.bannerAdHelper != null) {
			this.bannerAdHelper.setContext(context);
		}
		this.mContext = context;
	}

	public BannerAdSize getInterstitialSize() {
		return interstitialAd.bannerAdSize;
	}

	public void setBannerAdSize(BannerAdSize interstitialSize) {
		this.interstitialAd.bannerAdSize = interstitialSize;
	}

	public BannerAdCacheMgr getAdCacheMgr() {
		return adCacheMgr;
	}

	public void setAdCacheMgr(BannerAdCacheMgr adCacheMgr) {
		this.adCacheMgr = adCacheMgr;
	}

	public boolean isCacheIndicatorEnabled() {
		return cacheIndicatorEnabled;
	}

	public void setCacheIndicatorEnabled(boolean cacheIndicatorEnabled) {
		this.cacheIndicatorEnabled = cacheIndicatorEnabled;
	}
}
