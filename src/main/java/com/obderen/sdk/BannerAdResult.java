package com.obderen.sdk;

import android.view.View;

/**
 * What {@link Obderen#getBannerAd} gives the app: the banner's view, or an error. The app calls
 * willAppear when it shows the view and didDisappear when it hides it, which start and stop the
 * banner's refresh.
 */
public class BannerAdResult {

	/**
	 * Final and set once. The lifecycle calls forward to it, so a null bannerAd makes them throw.
	 */
	private final BannerAd bannerAd;
	private View view;
	/**
	 * Callers set error and errorText themselves. Nothing keeps them consistent with the view.
	 */
	private boolean error;
	private String errorText;

	public BannerAdResult(BannerAd bannerAd) {
		this.bannerAd = bannerAd;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public void willAppear() {
		bannerAd.willAppear();
	}

	public void didDisappear() {
		bannerAd.didDisappear();
	}

	public void willRotateToInterfaceOrientation(int toInterfaceOrientation, double duration) {
		bannerAd.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
	}
}
