package com.obderen.sdk;

/**
 * Sizes of interstitial ads. Each maps to the {@link BannerAdSize} of the same ordinal, so both
 * declare the same sizes in the same order.
 */
public enum InterstitialSize {
	/**
	 * Adding, removing or reordering a constant here needs the same change in BannerAdSize.
	 */
	SIZE_300x50, SIZE_320x50, SIZE_300x250,
	SIZE_320x480, SIZE_480x320,
	SIZE_768x1024, SIZE_1024x768
}
