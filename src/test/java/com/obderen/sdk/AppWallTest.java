/*
 * These Robolectric tests check how the Obderen singleton caches and shows its app wall, using a
 * LocalServer on port 8765 that answers the wall path with the fixed WALL markup. Each test clears
 * the singleton, starts the server, builds an Activity and registers site id 42. tearDown closes
 * the server, and that close pauses first so that late requests do not reach the next test. A
 * display is checked through the Intent it started, then by building that activity from the Intent
 * and reading its WebView shadow. Background fetches are awaited with server.next, pause or
 * waitFor, each of which idles the main looper while polling.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

	/**
	 * WALL_URL is the base URL that loaded markup gets and the prefix of request URLs, and it
	 * resolves to GET_WALL on the server.
	 */
	private static final String WALL_URL = "http://localhost:8765/wall/";
	private static final String GET_WALL = "/wall/v2/getAds.jsp";
	private static final String WALL = "<html><body>offers</body></html>";

	private LocalServer server;
	private Activity activity;
	private Obderen obderen;

	@Before
	public void setUp() throws Exception {
		Obderen.clear();
		server = new LocalServer();
		// The answer must be in place before any request, because the server reads the answers map
		// on each request.
		server.answers.put(GET_WALL, WALL);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		obderen = Obderen.getObderen(activity);
		obderen.onCreate(activity, 42);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Pauses half a second so that background work and the main looper run, then returns the next
	 * started activity's Intent, or null if none started.
	 */
	private Intent displayWall(Obderen.WallDisplayType type) throws Exception {
		obderen.displayWall(activity, type);
		LocalServer.pause();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void cachedWallIsShownInThePopupWithItsBaseUrlAndCachedAgain() throws Exception {
		// The JSON passed as the first AdParameters argument is sent as query parameters, so
		// "category":"games" arrives as category=games beside siteId=42.
		obderen.cacheAppWall(activity, new AdParameters("{\"category\":\"games\"}", "{}"));
		LocalServer.Request request = server.next(GET_WALL);
		assertEquals("42", request.params.get("siteId"));
		assertEquals("games", request.params.get("category"));
		// Gives the fetched markup time to be stored before the wall is shown from the cache.
		LocalServer.pause();

		Intent intent = displayWall(Obderen.WallDisplayType.POPUP);
		assertEquals(DisplayAppWallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(WALL, intent.getStringExtra(DisplayAppWallBase.APP_WALL_MARKUP_CACHE_EXTRA));
		// Showing the cached wall sends a new fetch, and this consumes it.
		server.next(GET_WALL);

		DisplayAppWallActivity shown = Robolectric.buildActivity(DisplayAppWallActivity.class, intent).setup().get();
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(shown.getAdView().getWebView()).getLastLoadDataWithBaseURL();
		assertEquals(WALL, loaded.data);
		// The markup is loaded with the wall URL as its base, so relative links in it resolve
		// against the wall server.
		assertEquals(WALL_URL, loaded.baseUrl);
		assertTrue(shown.getAdView().isShown());
	}

	@Test
	public void withoutCacheTheFullScreenWallLoadsTheRequestUrlAndEmbeddedIsRefused() throws Exception {
		Intent intent = displayWall(Obderen.WallDisplayType.FULL_SCREEN);
		assertEquals(DisplayFullscreenAppWallActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getStringExtra(DisplayAppWallBase.APP_WALL_URL_EXTRA);
		assertTrue(url, url.startsWith(WALL_URL + "v2/getAds.jsp?"));
		assertTrue(url, url.contains("siteId=42"));

		DisplayFullscreenAppWallActivity shown =
				Robolectric.buildActivity(DisplayFullscreenAppWallActivity.class, intent).setup().get();
		assertEquals(url, shadowOf(shown.getAdView().getWebView()).getLastLoadedUrl());
		assertTrue(shown.getAdView().isShown());

		// With no cache and the EMBEDDED type, no activity is started, so the helper returns null.
		assertNull(displayWall(Obderen.WallDisplayType.EMBEDDED));
	}

	@Test
	public void getWallReturnsTheLoadedViewOrTheError() throws Exception {
		WallResult result = obderen.getWall(activity);
		assertFalse(result.isError());
		// With no cache, the view loads the request URL, and server.next consumes the fetch that
		// getWall made.
		String url = shadowOf(result.getView().getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(WALL_URL + "v2/getAds.jsp?"));
		server.next(GET_WALL);

		LocalServer.pause();
		result = obderen.getWall(activity);
		// After the pause the markup is cached, so this call loads it with loadDataWithBaseURL
		// instead of loading a URL.
		assertEquals(WALL, shadowOf(result.getView().getWebView()).getLastLoadDataWithBaseURL().data);

		// A site id of 0 gives an error result with no view and an error text that names siteId.
		obderen.setSiteId(0);
		result = obderen.getWall(activity);
		assertTrue(result.isError());
		assertNull(result.getView());
		assertTrue(result.getErrorText(), result.getErrorText().contains("siteId"));
	}

	@Test
	public void expiredWallIsFetchedAgain() throws Exception {
		AppWallHelper helper = new AppWallHelper(new AppWall());
		helper.setSiteId(42);
		AppWallMarkupCache cache = new AppWallMarkupCache();
		helper.setAppWallCache(cache);
		helper.cacheAppWall(activity);
		server.next(GET_WALL);
		LocalServer.waitFor(() -> WALL.equals(markupOf(cache)));

		// The test expects that storing "old" while timeoutSecs is 0 leads to a new fetch. The
		// timeout is set back to an hour so that the refetched WALL stays readable.
		cache.timeoutSecs = 0;
		cache.setMarkup("old");
		cache.timeoutSecs = 3600;
		server.next(GET_WALL);
		LocalServer.waitFor(() -> WALL.equals(markupOf(cache)));
		assertEquals(WALL, cache.getMarkup());
	}

	/**
	 * Maps ExpiredCacheException to null, so the waitFor condition keeps polling instead of
	 * throwing.
	 */
	private static String markupOf(MarkupCache cache) {
		try {
			return cache.getMarkup();
		} catch (ExpiredCacheException e) {
			return null;
		}
	}
}
