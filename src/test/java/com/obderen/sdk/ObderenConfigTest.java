/*
 * These tests check that the Obderen singleton takes every endpoint URL from the test settings,
 * all of them on localhost:8765, and that its ad calls refuse to run until a positive site id is
 * set. setUp clears the singleton and builds it without calling onCreate.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObderenConfigTest {

	private Activity activity;
	private Obderen obderen;

	@Before
	public void setUp() {
		Obderen.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		obderen = Obderen.getObderen(activity);
	}

	@Test
	public void getObderenTakesItsUrlsFromTheSettings() {
		assertEquals("http://localhost:8765/wall/", obderen.getAppWallUrl());
		assertEquals("http://localhost:8765/", obderen.getAdServerUrl());
		assertEquals("http://localhost:8765/install", obderen.getInstallTrackingUrl());
		assertEquals("http://localhost:8765/v2/user/data", obderen.getSdkDataUserDataUrl());
		assertEquals("http://localhost:8765/v2/user/event", obderen.getSdkDataUserEventUrl());
	}

	@Test
	public void adCallsThrowUntilTheSiteIdIsPositive() {
		// With site id 0, each cache and display call must throw IllegalStateException.
		obderen.onCreate(activity, 0);
		assertThrows(() -> obderen.cacheInterstitial(activity, InterstitialSize.SIZE_320x50));
		assertThrows(() -> obderen.cacheBannerAd(activity, null, BannerAdSize.SIZE_320x50));
		assertThrows(() -> obderen.displayInterstitial(activity, InterstitialSize.SIZE_320x50));
		assertThrows(() -> obderen.displayInterstitial(activity, null, BannerAdSize.SIZE_320x50));
		assertThrows(() -> obderen.displayWall(activity, Obderen.WallDisplayType.POPUP));
		assertThrows(() -> obderen.cacheAppWall(activity));

		obderen.onCreate(activity, 7);
		// The -1 that follows 7 is not kept, so getSiteId still returns 7.
		obderen.onCreate(activity, -1);
		assertEquals(7, obderen.getSiteId());
	}

	/**
	 * Passes only when IllegalStateException is thrown. A call that throws nothing fails, and any
	 * other exception propagates and fails the test.
	 */
	private static void assertThrows(Runnable call) {
		try {
			call.run();
			fail("no IllegalStateException");
		} catch (IllegalStateException expected) {
		}
	}
}
