/*
 * A banner ad, or a popup, that passes the app's appear, disappear and rotate calls to its helper
 * once one is set, each after the superclass has handled it.
 */
package com.obderen.sdk;

/**
 * A banner ad, or an interstitial shown in a popup.
 */
public class BannerAd extends Ad {

	private final boolean isPopup;
	/**
	 * Package-private so SDK code can set it directly, as AdsTest does.
	 */
	BannerAdSize bannerAdSize;
	BannerAdHelper.BannerAdView bannerAdView;
	/**
	 * Set after construction; until then the three overrides run only the superclass code.
	 */
	private BannerAdHelper bannerAdHelper;

	public BannerAd(boolean isPopup) {
		this.isPopup = isPopup;
	}

	public boolean isPopup() {
		return isPopup;
	}

	void setBannerAdHelper(BannerAdHelper bannerAdHelper) {
		this.bannerAdHelper = bannerAdHelper;
	}

	@Override
	public void willAppear() {
		super.willAppear();
		if (bannerAdHelper != null) {
			bannerAdHelper.willAppear();
		}
	}

	@Override
	public void didDisappear() {
		super.didDisappear();
		if (bannerAdHelper != null) {
			bannerAdHelper.didDisappear();
		}
	}

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation, double duration) {
		super.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
		if (bannerAdHelper != null) {
			bannerAdHelper.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
		}
	}
}
