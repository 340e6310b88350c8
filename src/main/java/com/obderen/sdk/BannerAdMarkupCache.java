package com.obderen.sdk;

import com.obderen.clientapi.GetAdsConfig;

/**
 * Markup of one banner size. When it expires, its manager caches the same size again.
 */
class BannerAdMarkupCache extends MarkupCache {

	private GetAdsConfig adsConfig;
	private BannerAdSize bannerAdSize;
	private BannerAdCacheMgr bannerAdCacheMgr;

	void setAdsConfig(GetAdsConfig adsConfig) {
		this.adsConfig = adsConfig;
	}

	void setBannerAdSize(BannerAdSize bannerAdSize) {
		this.bannerAdSize = bannerAdSize;
	}

	void setBannerAdCacheManager(BannerAdCacheMgr bannerAdCacheMgr) {
		this.bannerAdCacheMgr = bannerAdCacheMgr;
	}

	@Override
	protected void refreshCache() {
		// setBannerAdCacheManager must be called before the markup expires, or this throws
		// NullPointerException. The refetch writes into this same cache.
		bannerAdCacheMgr.cacheBannerAd(adsConfig, bannerAdSize, this, null);
	}
}
