/*
 * These Robolectric tests check event tracking, user data posts and install referrer handling
 * against a LocalServer on port 8765. Obderen is built on the Application, with a null activity
 * and site id 42. Each expected POST is taken with server.next and its form fields are checked.
 * assertNoRequest pauses half a second and then drains the queue, failing if any request reached
 * the given path.
 */
package com.obderen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private static final String EVENT = "/v2/user/event";

	private LocalServer server;
	private Application app;
	private Obderen obderen;

	@Before
	public void setUp() throws Exception {
		Obderen.clear();
		server = new LocalServer();
		app = RuntimeEnvironment.getApplication();
		obderen = Obderen.getObderen(app);
		obderen.onCreate(null, 42);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void startSessionPostsFirstOpenThenOpen() throws Exception {
		// A body is set for the event path so that the value trackEvent returns can be checked.
		server.answers.put(EVENT, "tracked");
		obderen.startSession();

		LocalServer.Request first = server.next(EVENT);
		assertEquals("POST", first.method);
				assertEquals("first_open", first.params.get("event"));
		// Tracking sends the site id as siteID, while wall requests send it as siteId.
		assertEquals("42", first.params.get("siteID"));
		assertEquals(app.getPackageName(), first.params.get("packageName"));
		assertEquals("open", server.next(EVENT).params.get("event"));
		// The main thread does not wait for the answer; another thread gets it.
		assertEquals("", obderen.trackEvent("purchase"));
		assertEquals("purchase", server.next(EVENT).params.get("event"));
		// Run on another thread, trackEvent returns the server's body "tracked", which is waited
		// for here for up to 10 seconds.
		assertEquals("tracked", Executors.newSingleThreadExecutor().submit(() -> obderen.trackEvent("level")).get(10, TimeUnit.SECONDS));
	}

	@Test
	public void opensAreTrackedAtMostOnceInTwoSecondsAndFirstOpenOnlyOnce() throws Exception {
		obderen.startSession();
		assertEquals("first_open", server.next(EVENT).params.get("event"));
		assertEquals("open", server.next(EVENT).params.get("event"));
		// A second session within two seconds of the last open sends no event.
		obderen.startSession();
		server.assertNoRequest(EVENT);

		// After two seconds a new session sends only "open", and first_open is not sent again.
		Thread.sleep(2000);
		obderen.startSession();
		assertEquals("open", server.next(EVENT).params.get("event"));
		server.assertNoRequest(EVENT);
	}

	@Test
	public void sendUserDataPostsEachPropertyWithTheDeviceParameters() throws Exception {
		UserData userData = new UserData();
		userData.getPropertyMap().put("gender", "f");
		userData.getPropertyMap().put("age", "30");
		// Each entry of the property map becomes a form field, sent alongside device fields such
		// as packageName.
		obderen.sendUserData(app, userData);

		LocalServer.Request request = server.next("/v2/user/data");
		assertEquals("POST", request.method);
		assertEquals("f", request.params.get("gender"));
		assertEquals("30", request.params.get("age"));
		assertEquals(app.getPackageName(), request.params.get("packageName"));
	}

	@Test
	public void emptyUserDataSendsNothing() throws Exception {
		// With an empty property map, no request is made.
		obderen.sendUserData(app, new UserData());
		server.assertNoRequest("/v2/user/data");
	}

	@Test
	public void installReferrerBroadcastStartsTheServiceWhichPostsTheInstall() throws Exception {
		// The broadcast carries utm_content=OBDEREN42. Idling the main looper delivers it, and the
		// service intent that results is recorded.
		app.sendBroadcast(referrerIntent("utm_source=ad&utm_content=OBDEREN42"));
		ShadowLooper.idleMainLooper();

		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertNotNull(serviceIntent);
		// Robolectric only records a started service, so it is built and run here from the
		// recorded intent.
		Robolectric.buildService(ObderenReferrerService.class, serviceIntent).create().startCommand(0, 1);

		LocalServer.Request request = server.next("/install");
		assertEquals("POST", request.method);
		assertEquals("OBDEREN42", request.params.get("referrer"));
		assertEquals(app.getPackageName(), request.params.get("packageName"));
	}

	@Test
	public void onlyAnObderenClickIdStartsTheService() {
		// The cases are a bare id, an encoded utm_content%3DOBDEREN9 that is still found, and a
		// pair of ids where the first one (OBDEREN3) is taken. An id with a character after it or
		// before it, or a null referrer, starts nothing.
		assertEquals("OBDEREN7", startedReferrer("OBDEREN7"));
		assertEquals("OBDEREN9", startedReferrer("utm_content%3DOBDEREN9"));
		assertEquals("OBDEREN3", startedReferrer("a=OBDEREN3&b=OBDEREN4"));
		assertNull(startedReferrer("OBDEREN7x"));
		assertNull(startedReferrer("utm_content=xOBDEREN7"));
		assertNull(startedReferrer(null));
	}

	private static Intent referrerIntent(String referrer) {
		return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer);
	}

	/**
	 * Returns the click id that the started service was given, or null when no service started.
	 */
	private String startedReferrer(String referrer) {
		app.sendBroadcast(referrerIntent(referrer));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getStringExtra(ObderenReferrerService.EXTRA_OBDEREN_REFERRER);
	}
}
