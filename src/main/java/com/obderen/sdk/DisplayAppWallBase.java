/*
 * Base activity that shows an AppWall page in a web view, loaded either from markup passed in the
 * launch Intent or from a request URL. oneTimeSetup reads the Intent extras and hands them to
 * init, which checks the sources and calls finish() when there is no connection. getAdView builds
 * the view lazily and starts the load. Subclasses supply the placeholder and initUI;
 * onConfigurationChanged detaches the web view and then calls initUI. The web view's state is
 * saved and restored with the activity's instance state.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

abstract class DisplayAppWallBase extends Activity {

	public static final String APP_WALL_MARKUP_CACHE_EXTRA = "com.obderen.sdk.APP_WALL_MARKUP_CACHE_EXTRA";
	public static final String APP_WALL_BASE_URL_EXTRA = "com.obderen.sdk.APP_WALL_BASE_URL_EXTRA";
	public static final String APP_WALL_CACHE_INDICATOR_ENABLED = "com.obderen.sdk.APP_WALL_CACHE_INDICATOR_ENABLED";
	public static final String APP_WALL_URL_EXTRA = "com.obderen.sdk.APP_WALL_URL_EXTRA";
	public static final String APP_WALL_ENABLE_HW_ACCEL_EXTRA = "com.obderen.sdk.APP_WALL_ENABLE_HW_ACCEL_EXTRA";
	protected static final String TAG = "com.obderen.sdk";
		
	/** The base URL of the AppWall page displayed */
	private String baseUrl;
	/** The cached AppWall landing page HTML. Option A. */
	private String landingPageCache;
	/** The request URL for AppWall landing page. Option B. */
	private String requestUrl;
	private ObderenAdView adView;
	private ObderenWebView webView;


	private void connectivityCheck() {
		// finish() does not stop the caller, so init still stores its fields after this returns.
		if (!ConnectionManager.isActiveConnection(this)) {
			ObderenLogger.i(TAG, "No internet connection for AppWall display ... finishing()");
			this.finish();
		}
	}
	
	protected void oneTimeSetup() {
		// derive whether to use cache from passed intents
		Intent intent = getIntent();
		// The presence of the markup extra selects the cached path; otherwise the request URL
		// extra is used, and init throws if that is missing too.
		if (intent.hasExtra(APP_WALL_MARKUP_CACHE_EXTRA)) {
			// display the AppWall using cached markup
			init(intent.getStringExtra(APP_WALL_BASE_URL_EXTRA), 
				 intent.getStringExtra(APP_WALL_MARKUP_CACHE_EXTRA), 
				 null);
		} else {
			// display the AppWall using a request URL (downloading the markup)
			init(intent.getStringExtra(APP_WALL_BASE_URL_EXTRA), 
				 null, 
				 intent.getStringExtra(APP_WALL_URL_EXTRA));
		}		
		
		// Hardware acceleration defaults to on when the extra is absent.
		if (intent.getBooleanExtra(APP_WALL_ENABLE_HW_ACCEL_EXTRA, true)) {
			enableHardwareAccel(getWindow());
		}
	}
	
	@SuppressLint("InlinedApi")
	public static void enableHardwareAccel(Window window) {
		// 16777216 == WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The version guard above limits this flag to Honeycomb and later; on older devices
			// the window is left unchanged.
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
				 		    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 
			ObderenLogger.i(TAG, "Use hardware acceleration has been enabled for AppWall window");
		}
	}
	
	/**
	 * Requires a base URL and exactly one of cached markup or request URL; both present, or both
	 * null, throws IllegalStateException before any field is stored.
	 */
	private void init(String baseUrl, String landingPageCache, String requestUrl) {
		if (baseUrl == null) {
			throw new IllegalStateException("Base URL must be supplied to init()");
		}
		if ((landingPageCache != null)
				&& (requestUrl != null)) {
			throw new IllegalStateException("Either landing page cache or request URL should be supplied, but not both");
		}
		if ((landingPageCache == null)
				&& (requestUrl == null)) {
			throw new IllegalStateException("Landing page cache or request URL must be supplied");
		}
		
		connectivityCheck();
		
		this.baseUrl = baseUrl;
		this.landingPageCache = landingPageCache;
		this.requestUrl = requestUrl;
	}
	
	/**
	 * The first call builds the view and starts loading it; later calls return the same instance
	 * without reloading. Cached markup is loaded with the base URL so that relative links resolve
	 * against it; otherwise the request URL is fetched.
	 */
	public ObderenAdView getAdView() {
		if (adView != null) {
			return adView;
		}
		
		adView = createAdView();
		// webView stays null until this runs, and onConfigurationChanged, the state callbacks and
		// isLoading all read it.
		webView = adView.getWebView();
		
		if (landingPageCache != null) {
			loadWebView(webView, landingPageCache, baseUrl);
		} else {
			loadWebView(webView, requestUrl);
		}
	
		return adView;
	}
	
	public static void loadWebView(WebView wv, String markup, String baseUrl) {
		ObderenLogger.i(TAG, "Loading AppWall using cached markup");
		wv.loadDataWithBaseURL(baseUrl, markup, "text/html", "utf-8", null);
	}
	
	public static void loadWebView(WebView wv, String requestUrl) {
		ObderenLogger.i(TAG, "Loading AppWall using request URL: "+requestUrl);
		wv.loadUrl(requestUrl);
	}
	
	protected abstract ViewGroup getWebViewPlaceholder();
	
	@SuppressLint("SetJavaScriptEnabled")
	private ObderenAdView createAdView() {	

		adView = new AppWallView(this, baseUrl);

		// MATCH_PARENT makes the wall fill the screen.
		WindowManager.LayoutParams params = this.getWindow().getAttributes();	
		// Stretches the activity's own window to fill the screen.
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		
		return adView;
	}	

	public static class AppWallView extends ObderenAdView {

		public AppWallView(Context context, String baseUrl) {
			super(context);
			ObderenWebView wv = getWebView();
			wv.baseUrl = baseUrl;
			// Pages are fetched without the WebView cache, and JavaScript is enabled for the
			// wall's markup.
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  	
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Detaching the web view from the old placeholder lets the subclass's initUI add it again
		// after the change, because a view that still has a parent cannot be added.
		if (webView != null) {
			ViewGroup placeHolder = this.getWebViewPlaceholder();
			if (placeHolder != null) {
				placeHolder.removeView(webView);
			}
		}
	
		ObderenLogger.d(TAG, "Reconfiguring .... ");
		super.onConfigurationChanged(newConfig);
		ObderenLogger.d(TAG, "Configuration Change");
		initUI();
	}
	
	protected abstract void initUI();
	
	/**
	 * Save WebView state
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ObderenLogger.d(TAG, "Saving WebView state");
        // Relies on getAdView having already set webView.
        webView.saveState(outState);
    }
 
	/**
	 * Restore WebView state
	 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ObderenLogger.d(TAG, "Restoring WebView state");
        webView.restoreState(savedInstanceState);
    }
    
    /**
     * react to back button
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }
   
    /**
     * Checks whether WebView is still loading
     * @return
     */
	public boolean isLoading() {
		// Before getAdView has built the view, this reports that nothing is loading.
		if (webView == null) {
			return false;
		}
		
		return webView.isLoading();
	}
	
	public String getBaseUrl() {
		return this.baseUrl;
	}
}
