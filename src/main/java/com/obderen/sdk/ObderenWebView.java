/*
 * WebView that shows ad markup on a transparent background, tracks whether a load is in progress,
 * and routes link clicks. Its main client keeps same-host navigation inside the view and opens
 * Google Play links through an ACTION_VIEW intent. Other links go to a hidden second WebView with
 * JavaScript enabled. That view's client lets non-Play redirects run inside it and opens the first
 * Play link it meets. If a page finishes before any Play link, it opens that page's URL externally
 * instead. Progress display is forwarded to an optional ObderenAdView container.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class ObderenWebView extends WebView {
	protected static final String TAG = "ObderenWebView";

	protected Context mContext;
	protected Activity mActivity;
	private ObderenAdView mAdViewContainer;
	/**
	 * When both values are positive, onMeasure forces exactly this size. At 0, the parent's specs
	 * are used.
	 */
	int actualWidth = 0;
	int actualHeight = 0;

	/**
	 * Holds the X position recorded at touch-down and reused for later events of the same gesture.
	 */
	float lastScrollX = 0;

	ObderenWebView thisWebView = this;

	/**
	 * Read by the client's onReceivedError to decide whether to show errorMessage as a toast.
	 */
	public boolean showErrorToast = true;
	public boolean openBrowserForOtherLinks = true;
	public boolean expectingMarketLink = true;
	String errorMessage = "An error occured taking you to Google Play. Please try again.";

	/**
	 * Set true by every load override below, and cleared by the client on page finish or error.
	 */
	protected boolean loading = false;
	protected String baseUrl = "";

	public ObderenWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public ObderenWebView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		this.init(context);
	}

	public ObderenWebView(Context context, ObderenAdView adViewContainer) {
		super(context);
		// The container is set before init, so the hideProgress call in init reaches it. The other
		// constructors leave it null, which makes that call do nothing.
		setAdViewContainer(adViewContainer);
		this.init(context);
	}

	public void setAdViewContainer(ObderenAdView adViewContainer) {
		mAdViewContainer = adViewContainer;
	}

	public void showProgress() {
		if (mAdViewContainer != null) {
			mAdViewContainer.showProgress();
		}
	}

	public void hideProgress() {
		if (mAdViewContainer != null) {
			mAdViewContainer.hideProgress();
		}
	}

	public void init(Context context) {
		mContext = context;

		this.setBackgroundColor(Color.TRANSPARENT);

		hideProgress();

		if (Activity.class.isInstance(mContext)) {
			mActivity = (Activity) mContext;
		}

		// Each instance gets its own client and its own hidden second WebView, both created here.
		final ObderenWebViewClient wvc = new ObderenWebViewClient(this);
		wvc.setDspWebView(createDspWebView());
		this.setWebViewClient(wvc);

		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// keep the horizontal position fixed at the touch-down point
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastScrollX = event.getX();
						break;
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Only the X coordinate is replaced, so a drag moves the content
						// vertically only. Returning false lets the WebView still handle the
						// rewritten event.
						event.setLocation(lastScrollX, event.getY());
						break;

					default:
						break;
				}
				return false;
			}
		});

	}

	private boolean isGooglePlayUrl(String url) {
		return (url.startsWith("market://") || url.startsWith("http://play.google.com") || url.startsWith("https://play.google.com"));
	}

	public synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		this.loading = true;
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL (String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		this.loading = true;
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		this.loading = true;
		super.loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void loadUrl(String url) {
		this.loading = true;
		super.loadUrl(url);
	}

	public boolean isLoading() {
		return this.loading;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// For example, actualWidth 320 and actualHeight 50 give two EXACTLY specs of 320 and 50.
		// If either value is 0, the incoming specs are used unchanged.
		if (actualWidth > 0 && actualHeight > 0) {
			int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY);
			int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY);
			super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private WebView createDspWebView() {
		WebView dspWv = new WebView(getContext());
		dspWv.getSettings().setJavaScriptEnabled(true);

		DspWebViewClient dspWebViewClient = new DspWebViewClient();
		dspWv.setWebViewClient(dspWebViewClient);

		return dspWv;
	}

	public class ObderenWebViewClient extends WebViewClient {
		private final ObderenWebView wv;
		/**
		 * Holds the URL of the last finished page, used for the same-host check. It stays null
		 * until the first onPageFinished, so every earlier non-Play link is treated as coming from
		 * another host.
		 */
		private Uri initialPage;

		private WebView dspWv;

		public ObderenWebViewClient(ObderenWebView wv) {
			this.wv = wv;
		}

		public void onLoadResource(WebView view, String url) {
			ObderenLogger.d(TAG, "Loading resource: " + url);
			super.onLoadResource(view, url);
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			ObderenLogger.i(TAG, "Error received loading URL: code: " + errorCode + " description: " + description + " URL: " + failingUrl);
			wv.setLoading(false);

			// Routing through onPageFinished clears progress and records the URL as initialPage
			// without showing a toast.
			if (expectingMarketLink && failingUrl.startsWith("market://")) {
				ObderenLogger.w(TAG, "Got an error trying to load a URL, but it's a market link, so passing it to Google Play.");
				this.onPageFinished(view, failingUrl);
			} else {
				if (showErrorToast) {
					Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
				}

				if (mActivity != null) {
					mActivity.setProgressBarIndeterminateVisibility(false);
				}
				hideProgress();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops this view from loading the URL. Only the same-host branch
			// returns false.
			boolean proceed = true;

			// A Play link is opened through ACTION_VIEW, and a missing handler is only logged.
			if (isGooglePlayUrl(url)) {
				ObderenLogger.d(TAG, "Market:// Override: " + url);
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException ex) {
					ObderenLogger.e(TAG, "Unable to launch activity for: " + url + "  Error: " + ex.getMessage());
				}
			} else {
				Uri newUrl = Uri.parse(url);
				// same-host navigation stays in this view unless it is an ad click; a link with no
				// host, or one before any page finished, is not same-host
				if (this.initialPage != null && newUrl.getHost() != null
						&& (newUrl.getHost().equals(this.initialPage.getHost())) && !url.contains("clickAd.jsp")) {
					ObderenLogger.d(TAG, "Will suppress Override for: " + url);

					proceed = false;
				} else {
					ObderenLogger.d(TAG, "Redirect Override: " + url);

					// This branch covers links on another host and links containing "clickAd.jsp".
					// If the flag is off or there is no hidden view, the link is only logged and
					// nothing loads it.
					if (openBrowserForOtherLinks && dspWv != null) {
						dspWv.setVisibility(View.INVISIBLE);
						dspWv.loadUrl(url);
					} else {
						ObderenLogger.d(TAG, "Clicked non-market link. Not opening system browser for url: " + url);
					}
				}
			}

			return proceed;
		}

		public void onPageFinished(WebView view, String url) {
			ObderenLogger.d(TAG, "Page finished: " + url);
			if (mActivity != null) {
				mActivity.setProgressBarIndeterminateVisibility(false);
			}
			hideProgress();
			wv.setLoading(false);

			// Every finished page becomes the reference host for later clicks, including a failing
			// market URL passed in from onReceivedError.
			this.initialPage = Uri.parse(url);
			super.onPageFinished(view, url);
		}

		public WebView getDspWebView() {
			return dspWv;
		}

		public void setDspWebView(WebView dspWv) {
			this.dspWv = dspWv;
		}
	}

	public class DspWebViewClient extends WebViewClient {
		/**
		 * Reset when a page starts, so a chain that reached the market keeps no later page in this
		 * view from opening the browser.
		 */
		boolean reachedMarket = false;

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			reachedMarket = false;
			super.onPageStarted(view, url, favicon);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean proceed = true;

			if (isGooglePlayUrl(url)) {
				ObderenLogger.i(TAG, "DSP market:// Override: " + url);
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException ex) {
					ObderenLogger.e(TAG, "Unable to launch activity for: " + url + "  Error: " + ex.getMessage());
				}
				// The flag is set even when the launch failed, so onPageFinished will not also
				// open the page.
				reachedMarket = true;
			} else {
				ObderenLogger.d(TAG, "Will suppress DSP Override for: " + url);

				// Returning false lets the hidden view follow non-Play redirects itself, so the
				// chain continues until it reaches a Play link or a final page.
				proceed = false;

			}

			return proceed;
		}

		public void onPageFinished(WebView view, String url) {
			// When the chain ends on a non-Play page, that page's URL is handed to an ACTION_VIEW
			// activity. A missing handler is only logged.
			if (!reachedMarket) {
				ObderenLogger.d(TAG, "DSP Page did not reach market and finished at: " + url);
				// open the non-market link instead
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException ex) {
					ObderenLogger.e(TAG, "Unable to launch activity for: " + url + "  Error: " + ex.getMessage());
				}
			} else {
				ObderenLogger.d(TAG, "DSP Page reached market and finished at: " + url);
			}
			super.onPageFinished(view, url);
		}
	}
}
