/*
 * Activity that shows a banner or interstitial ad in a dimmed panel window, with a close button on
 * its right edge. Without a connection, onCreate finishes at once. Otherwise it takes the size and
 * the markup from the Intent, preferring cached markup, and calls displayBanner. displayBanner
 * asks BannerAdHelper for the ad view, adds the close button and sets the view as content; initUI
 * then places the helper's web view in the placeholder. A configuration change detaches the web
 * view, notifies the ad result and runs displayBanner again with the same helper.
 */
package com.obderen.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Internal class. Sets up display a banner
 *
 */
@SuppressWarnings("deprecation")
public class DisplayBannerActivity extends Activity {

	public static final String BANNER_INTERSTITIAL_SIZE_EXTRA = 
											"com.obderen.sdk.BANNER_INTERSTITIAL_SIZE_EXTRA";
	public static final String BANNER_MARKUP_CACHED_EXTRA = "com.obderen.sdk.BANNER_MARKUP_CACHED_EXTRA";
	public static final String BANNER_MARKUP_EXTRA = "com.obderen.sdk.BANNER_MARKUP_EXTRA";
	public static final String BANNER_CACHE_INDICATOR_ENABLED = "com.obderen.sdk.BANNER_CACHE_INDICATOR_ENABLED";
	private static final String TAG = "com.obderen.sdk";

	private int borderColor;
	private int interstitialW;
	private int interstitialH;
	
	private static final int VIEW_ID_TOP_LEVEL = 1;
	private static final int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;
	BannerAdSize bannerAdSize;
	BannerAdHelper bannerAdHelper;
	BannerAdResult bannerAdResult;
	BannerAd bannerAd;
	String bannerMarkup;
	String bannerMarkupCached;
	String markup;

	boolean indicatorEnabled;
	protected WebView webView;
	protected RelativeLayout webViewPlaceholder;
	protected ObderenAdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(android.R.style.Theme_Panel);
		super.onCreate(savedInstanceState);

		// finish() does not end onCreate, so it returns here and no banner is built.
		if (!ConnectionManager.isActiveConnection(this)) {
			ObderenLogger.i(TAG, "No internet connection for Banner display ... finishing()");
			this.finish();
			return;
		}
		
		Intent i = getIntent();
		bannerMarkupCached = i.getStringExtra(BANNER_MARKUP_CACHED_EXTRA);
		bannerMarkup = i.getStringExtra(BANNER_MARKUP_EXTRA);
		bannerAdSize = i.getParcelableExtra(BANNER_INTERSTITIAL_SIZE_EXTRA);
		
		// Cached markup wins when both extras are present; with neither, markup stays null and is
		// passed to BannerAdHelper unchanged.
		markup = bannerMarkup;
		if (bannerMarkupCached != null) {
			markup = bannerMarkupCached;
			ObderenLogger.i(TAG, "Loading interstitial using cached markup");
		}
		dimWindow();
		displayBanner();
	}	
	
	protected void displayBanner() {
		// remember the ad size
		bannerAd = new BannerAd(true);
		// A new BannerAd is made on every call, including after rotation, but the helper built on
		// the first call is reused with it.
		bannerAd.bannerAdSize = bannerAdSize;
		indicatorEnabled = getIntent().getBooleanExtra(BANNER_CACHE_INDICATOR_ENABLED, false);
    	// Requires the size extra, since its width and height are read here.
    	interstitialW = bannerAd.bannerAdSize.getWidth();
    	interstitialH = bannerAd.bannerAdSize.getHeight();
    		
    	// re-load markup
		if (bannerAdHelper == null) {
			bannerAdHelper = new BannerAdHelper(this, bannerAd, markup);
		}
		bannerAd.setBannerAdHelper(bannerAdHelper);
		bannerAdResult = bannerAdHelper.getBannerAd(bannerAd.bannerAdSize, indicatorEnabled);
		bannerAd.willAppear();
		// The helper's view must be a FrameLayout for this cast and for the close button's layout
		// parameters.
		FrameLayout fl = (FrameLayout)bannerAdResult.getView();
		this.addCloseButton(fl);
		this.setContentView(fl);
		initUI();
	}
	
	// add close button
	protected void addCloseButton(FrameLayout fl) {
		if (fl == null) {
			Log.w(TAG, "Couldn't add close button. No view provided.");
			return;
		}
		Bitmap closeButton = DrawingUtils.getCloseButton(this);
		// Without a close-button bitmap both sizes are 0, so no padding or offset is applied.
		int cbWidth = closeButton != null ? closeButton.getWidth() : 0;
		int cbHeight = closeButton != null ? closeButton.getHeight() : 0;
		
		// Half-button padding on every side makes room for the button, which the negative margins
		// below push half outside the top-right edge. A 40x40 bitmap gives 20 px padding and
		// margins of -20 at the top and right.
		fl.setPadding(cbWidth/2, cbHeight / 2, cbWidth / 2, cbHeight/2);
		ImageView cb = new ImageView(this);
		cb.setImageBitmap(closeButton);
		cb.setPadding(0, 0, 0, 0);
		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DisplayBannerActivity.this.finish();
				
			}
			
		});
		FrameLayout.LayoutParams cBLayoutParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, // width
								ViewGroup.LayoutParams.WRAP_CONTENT); // height
		cBLayoutParams.gravity = Gravity.RIGHT;
		cBLayoutParams.setMargins(0, -cbHeight/2, -cbWidth/2, 0);
		
		fl.addView(cb, cBLayoutParams);
	}

	protected void dimWindow() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// dimAmount runs from 0 to 1; 0.625 darkens what lies behind the panel, and it takes
		// effect only once FLAG_DIM_BEHIND is added next.
		lp.dimAmount = 0.625f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (webView != null) {
			// Removing the web view lets initUI add it to the rebuilt placeholder, which a view
			// that still has a parent would not allow.
			webViewPlaceholder.removeView(webView);
		}
	
		ObderenLogger.i(TAG, "Reconfiguring .... ");
		super.onConfigurationChanged(newConfig);
		if (bannerAdResult != null) {
			bannerAdResult.willRotateToInterfaceOrientation(0, 0.0);
		}
		ObderenLogger.i(TAG, "Configuration Change");
		displayBanner();
	}

	public void initUI() {
		// Looks up the placeholder with id 2 in the content set by displayBanner. Only the first
		// call takes the web view from the helper; later calls reuse it.
		webViewPlaceholder = findViewById(VIEW_ID_WEBVIEW_PLACEHOLDER);
		RelativeLayout.LayoutParams wvLayoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, // width
				ViewGroup.LayoutParams.WRAP_CONTENT); // height
		wvLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		wvLayoutParams.setMargins(0, 0, 0, 0);
		
		if (webView == null) {
			adView = bannerAdHelper.adView;
			webView = adView.getWebView();
		} 
		
		// Adds the web view only when it has no parent, so a repeated call does not add it twice.
		if (webView.getParent() == null) {
			webViewPlaceholder.addView(webView, wvLayoutParams);
		}
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ObderenLogger.i(TAG, "Saving WebView state");
		// Assumes displayBanner has run and set webView through initUI.
		webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	ObderenLogger.i(TAG, "Restoring WebView state");
    	webView.restoreState(savedInstanceState);
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
    

}
