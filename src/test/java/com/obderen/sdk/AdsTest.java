/*
 * Robolectric tests of the SDK's ad flow against a LocalServer that answers getAds with fixed
 * markup and records each request. Each test starts from cleared SDK state and an empty banner
 * cache, then checks request parameters, the cache and its expiry, the best-fit size, interstitial
 * display, banner refresh and scaling, and where an ad web view sends its links. Because fetching
 * runs in the background, the helpers wait on the server and on the cache before checking.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * The path the SDK requests ads from; the server's answers and the request checks are keyed by
	 * it.
	 */
	private static final String GET_ADS = "/v2/getAds.jsp";
	/**
	 * The markup every getAds request gets back, unless a test changes the answer.
	 */
	private static final String AD = "<html><body>ad</body></html>";

	private LocalServer server;
	private Activity activity;
	private Obderen obderen;

	@Before
	public void setUp() throws Exception {
		// Obderen and the banner cache manager are static, so both are cleared before each test;
		// otherwise state would carry over between tests.
		Obderen.clear();
		BannerAdHelper.adCacheMgr.clearCache();
		server = new LocalServer();
		server.answers.put(GET_ADS, AD);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		obderen = Obderen.getObderen(activity);
		// Site id 42, which the request checks expect to find as siteId.
		obderen.onCreate(activity, 42);
	}

	@After
	public void tearDown() throws Exception {
		// Closed after each test; setUp opens a new server.
		server.close();
	}

	private String cached(BannerAdSize size) {
		// An exact-size lookup without best fit; x holds the markup, so null means nothing is
		// cached for that size.
		BannerAdCacheMgr.Tuple<String, BannerAdSize> tuple =
				BannerAdHelper.adCacheMgr.getCache(activity, null, size, false);
		return tuple == null ? null : tuple.x;
	}

	private void cache(BannerAdSize size) throws Exception {
		obderen.cacheBannerAd(activity, null, size);
		// Waits first for the request to reach the server, then for the answer to be stored,
		// because caching completes asynchronously.
		server.next(GET_ADS);
		LocalServer.waitFor(() -> cached(size) != null);
	}

	private Intent startedActivity() throws Exception {
		Intent[] started = new Intent[1];
		// Assigned inside the lambda through a one-element array, because a lambda cannot assign a
		// local variable.
		LocalServer.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void cacheInterstitialFetchesTheAdWithItsParametersIntoTheCache() throws Exception {
		// The first JSON object becomes named request parameters, and the second is sent as one
		// encoded optionalParams value, as the assertions below check.
		AdParameters adParameters = new AdParameters("{\"category\":\"games\"}", "{\"color\":\"red\"}");
		obderen.cacheInterstitial(activity, adParameters, InterstitialSize.SIZE_320x480);

		LocalServer.Request request = server.next(GET_ADS);
		assertEquals("GET", request.method);
		assertEquals("42", request.params.get("siteId"));
		// Interstitial 320x480 is ad type 7; the tests below show 320x50 as type 5 and 300x250 as
		// type 6.
		assertEquals("7", request.params.get("adTypeId"));
		assertTrue(request.params.get("sessionId").startsWith("APPIASDK"));
		assertEquals("games", request.params.get("category"));
		// User parameters arrive form-encoded inside that single value, so the map with color red
		// becomes "color=red".
		assertEquals("color=red", request.params.get("optionalParams"));
		assertNotNull(request.userAgent);
		LocalServer.waitFor(() -> cached(BannerAdSize.SIZE_320x480) != null);
		// The interstitial is stored in the banner cache under the BannerAdSize of the same
		// ordinal.
		assertEquals(AD, cached(BannerAdSize.SIZE_320x480));
	}

	@Test
	public void anAdKeepsItsOwnParametersWhenGivenThemBack() {
		BannerAd ad = new BannerAd(false);
		ad.setAdParameters(new AdParameters("{\"category\":\"games\"}", "{\"color\":\"red\"}"));
		// Setting the ad's own parameters object again must keep both of its maps intact.
		ad.setAdParameters(ad.getAdParameters());
		assertEquals("games", ad.getAdParameters().getObderenParameters().get("category"));
		assertEquals("red", ad.getAdParameters().getUserParameters().get("color"));
	}

	@Test
	public void expiredMarkupThrowsAndIsFetchedAgainForItsSize() throws Exception {
		BannerAdMarkupCache cache = new BannerAdMarkupCache();
		cache.setAdsConfig(ConfigFactory.createGetAdsConfig(activity, null, BannerAdSize.SIZE_320x50.getAdTypeId()));
		cache.setBannerAdSize(BannerAdSize.SIZE_320x50);
		cache.setBannerAdCacheManager(BannerAdHelper.adCacheMgr);
		// The markup is stored under a 1-second timeout and read under an hour, and the test
		// expects the read to return "old" while a fetch of the same size follows.
		cache.timeoutSecs = 1;
		cache.setMarkup("old");
		cache.timeoutSecs = 3600;
		assertEquals("old", cache.getMarkup());

		// Ad type 5 shows that the refresh asked for the 320x50 size the cache was given.
		assertEquals("5", server.next(GET_ADS).params.get("adTypeId"));
		LocalServer.waitFor(() -> cached(BannerAdSize.SIZE_320x50) != null);
		assertEquals(AD, cached(BannerAdSize.SIZE_320x50));
	}

	@Test(expected = ExpiredCacheException.class)
	public void expiredMarkupCannotBeRead() throws Exception {
		MarkupCache cache = new MarkupCache() {
			// The refresh does nothing here, so only the expiry check runs.
			@Override
			protected void refreshCache() {
			}
		};
		// With a zero timeout and a 200 ms wait, the markup has expired by the time it is read.
		cache.timeoutSecs = 0;
		cache.setMarkup("old");
		Thread.sleep(200);
		cache.getMarkup();
	}

	@Test
	public void offlineCachingDoesNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the connection check report offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		obderen.cacheInterstitial(activity, InterstitialSize.SIZE_320x50);
		// Caching every size at once must also be skipped while offline.
		obderen.cacheBannerAd(activity, null, BannerAdSize.ALL_SIZES);
		server.assertNoRequest(GET_ADS);

		// Starts as a non-null marker, so the null asserted below proves the callback ran and was
		// given null, rather than never running.
		String[] delegated = { "none" };
		BannerAdHelper.adCacheMgr.cacheBannerAd(activity, null, BannerAdSize.SIZE_320x50, markup -> delegated[0] = markup);
		assertNull(delegated[0]);
	}

	@Test
	public void displayInterstitialShowsTheCachedAdDimmedWithACloseButton() throws Exception {
		cache(BannerAdSize.SIZE_300x250);
		obderen.displayInterstitial(activity, null, BannerAdSize.SIZE_300x250);

		Intent intent = startedActivity();
		assertEquals(DisplayBannerActivity.class.getName(), intent.getComponent().getClassName());
		// Cached markup travels under BANNER_MARKUP_CACHED_EXTRA, while a fresh download uses
		// BANNER_MARKUP_EXTRA, as the next test shows.
		assertEquals(AD, intent.getStringExtra(DisplayBannerActivity.BANNER_MARKUP_CACHED_EXTRA));

		DisplayBannerActivity shown = Robolectric.buildActivity(DisplayBannerActivity.class, intent).setup().get();
		assertEquals(AD, shadowOf(shown.webView).getLastLoadData().data);
		// The interstitial window dims whatever lies behind it.
		assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
		FrameLayout root = (FrameLayout) shown.bannerAdResult.getView();
		// The close button is the last child of the root frame.
		View close = root.getChildAt(root.getChildCount() - 1);
		assertTrue(close instanceof ImageView);
		assertNotNull(((ImageView) close).getDrawable());
		close.performClick();
		// Clicking it finishes the interstitial's activity.
		assertTrue(shown.isFinishing());
	}

	@Test
	public void displayInterstitialDownloadsTheAdOfTheMappedSizeWhenNothingIsCached() throws Exception {
		obderen.displayInterstitial(activity, InterstitialSize.SIZE_300x250);

		// InterstitialSize.SIZE_300x250 maps to the 300x250 banner size, which is ad type 6.
		assertEquals("6", server.next(GET_ADS).params.get("adTypeId"));
		Intent intent = startedActivity();
		assertEquals(AD, intent.getStringExtra(DisplayBannerActivity.BANNER_MARKUP_EXTRA));
		// The size travels to the activity as a parcelable extra.
		assertEquals(BannerAdSize.SIZE_300x250,
				intent.getParcelableExtra(DisplayBannerActivity.BANNER_INTERSTITIAL_SIZE_EXTRA));
	}

	@Test
	public void anEmptyAdAnswerStartsNothing() throws Exception {
		server.answers.put(GET_ADS, "");
		obderen.displayInterstitial(activity, null, BannerAdSize.SIZE_320x50);
		server.next(GET_ADS);
		// Success gives no signal to wait on, so a fixed pause gives an intent time to appear
		// before the test checks that none did.
		LocalServer.pause();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bestFitIsTheWidestCachedSizeThatFitsTheScreen() throws Exception {
		// The test screen is 320x470, so 320x480 does not fit.
		cache(BannerAdSize.SIZE_320x480);
		// Best fit falls back to a size that does not fit the screen when that size is the only
		// one cached.
		BannerAdCacheMgr.Tuple<String, BannerAdSize> onlyMisfit =
				BannerAdHelper.adCacheMgr.getCache(activity, null, BannerAdSize.SIZE_320x50, true);
		assertEquals(BannerAdSize.SIZE_320x480, onlyMisfit.y);

		cache(BannerAdSize.SIZE_300x250);
		cache(BannerAdSize.SIZE_300x50);
		// Both cached 300-wide sizes fit the screen, and 300x50 is the one chosen when 320x50 is
		// asked for.
		BannerAdCacheMgr.Tuple<String, BannerAdSize> fit =
				BannerAdHelper.adCacheMgr.getCache(activity, null, BannerAdSize.SIZE_320x50, true);
		assertEquals(BannerAdSize.SIZE_300x50, fit.y);
		// Without best fit, the exact size 320x50 is not cached, so the lookup gives null.
		assertNull(BannerAdHelper.adCacheMgr.getCache(activity, null, BannerAdSize.SIZE_320x50, false));
	}

	@Test
	public void getBannerAdLoadsTheMarkupAsSoonAsItArrives() throws Exception {
		// Nothing is cached yet, so getBannerAd returns at once without an error and fetches the
		// ad in the background.
		BannerAdResult result = obderen.getBannerAd(activity, null, BannerAdSize.SIZE_320x50);
		assertFalse(result.isError());
		assertEquals("5", server.next(GET_ADS).params.get("adTypeId"));

		WebView webView = findWebView(result.getView());
		// Waits for the load, because the markup arrives after getBannerAd has returned.
		LocalServer.waitFor(() -> shadowOf(webView).getLastLoadData() != null
				&& AD.equals(shadowOf(webView).getLastLoadData().data));
		assertEquals(AD, shadowOf(webView).getLastLoadData().data);
	}

	@Test
	public void aBannerThatOvershootsItsSpaceIsScaledDown() throws Exception {
		BannerAdHelper.BannerAdView view = new BannerAdHelper.BannerAdView(activity, 300, 50);
		view.mForceExactWidth = false;
		// 28 / 50 gives the scale 0.56, and 50 x 0.56 comes out a hair above 28.
		Executors.newSingleThreadExecutor().submit(() -> view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(28, MeasureSpec.AT_MOST))).get(10, TimeUnit.SECONDS);
		// The measure ran on a worker thread with a 10-second limit, so a hang fails the test; the
		// height must be positive and at most 28.
		assertTrue(view.getMeasuredHeight() > 0 && view.getMeasuredHeight() <= 28);
		assertTrue(view.getMeasuredWidth() <= 400);
	}

	@Test
	public void getBannerAdUsesTheCachedMarkupAndRefreshesOnlyWhileShown() throws Exception {
		cache(BannerAdSize.SIZE_320x50);
		BannerAd bannerAd = new BannerAd(false);
		// The size and the helper are set by hand, because this ad is built outside
		// Obderen.getBannerAd.
		bannerAd.bannerAdSize = BannerAdSize.SIZE_320x50;
		BannerAdHelper helper = new BannerAdHelper(activity, bannerAd);
		bannerAd.setBannerAdHelper(helper);
		BannerAdResult result = helper.getBannerAd(BannerAdSize.SIZE_320x50, false);
		// With 320x50 already cached, the markup is loaded before getBannerAd returns, so no wait
		// is needed.
		assertEquals(AD, shadowOf(findWebView(result.getView())).getLastLoadData().data);

		result.willAppear();
		// willAppear schedules the refresh task and didDisappear clears it, so the banner
		// refreshes only while it is shown.
		assertNotNull(helper.refreshTimerTask);
		result.didDisappear();
		assertNull(helper.refreshTimerTask);
	}

	@Test
	public void clearCacheEmptiesTheCaches() throws Exception {
		cache(BannerAdSize.SIZE_320x50);
		// Clearing through Obderen empties the banner cache as well.
		obderen.clearCache();
		assertNull(cached(BannerAdSize.SIZE_320x50));
	}

	@Test
	public void adLinksOpenPlayStayOnTheHostOrGoThroughTheDspView() {
		ObderenWebView webView = new ObderenAdView(activity).getWebView();
		ObderenWebView.ObderenWebViewClient client =
				(ObderenWebView.ObderenWebViewClient) shadowOf(webView).getWebViewClient();
		// A link followed before any page has finished loading is taken over rather than loaded.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://tracker.example/early"));
		// The finished page's URL sets the host that later same-host links stay on, as the
		// assertions below show.
		client.onPageFinished(webView, "http://localhost:8765/ad");
		// Links that are not http, such as mailto, are taken over too.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:ads@example.com"));

		// A market link starts an activity to view the same URI.
		client.shouldOverrideUrlLoading(webView, "market://details?id=com.game");
		assertEquals(Uri.parse("market://details?id=com.game"), shadowOf(activity).getNextStartedActivity().getData());

		// A same-host link is loaded in the ad's own web view, and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8765/more"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A link to another host is loaded in a hidden Dsp web view instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://tracker.example/click"));
		WebView dsp = client.getDspWebView();
		assertEquals("http://tracker.example/click", shadowOf(dsp).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, dsp.getVisibility());

		WebViewClient dspClient = shadowOf(dsp).getWebViewClient();
		// A redirect inside the Dsp view is followed there.
		assertFalse(dspClient.shouldOverrideUrlLoading(dsp, "http://tracker.example/redirect"));
		// When a Dsp page finishes on a URL outside Play, an activity is started to view that URI.
		dspClient.onPageFinished(dsp, "http://shop.example/");
		assertEquals(Uri.parse("http://shop.example/"), shadowOf(activity).getNextStartedActivity().getData());

		// A Play store link in the Dsp view starts a VIEW intent directly, and when that page
		// finishes afterwards nothing more is started.
		dspClient.shouldOverrideUrlLoading(dsp, "https://play.google.com/store/apps/details?id=com.game");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		dspClient.onPageFinished(dsp, "https://play.google.com/store/apps/details?id=com.game");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Searches depth-first and returns the first WebView under the view, as ExampleRunner also
	 * does.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
