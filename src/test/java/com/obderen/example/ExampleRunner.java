/*
 * Runs ExampleActivity end to end under Robolectric and prints what each step produced rather than
 * asserting it. Each button press waits for a started activity, builds it, and reports what its
 * first web view loaded. settle pumps the main looper between steps so that background results get
 * posted. The referral step broadcasts the install referrer intent, then runs by hand the service
 * that the broadcast started. The last step calls trackEvent on a worker thread.
 */
package com.obderen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obderen.sdk.ObderenReferrerService;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts ExampleActivity under Robolectric, presses its buttons, sends an install referral as Play
 * would, and prints what the SDK showed. Needs the stand-in server running; run with -Pexample.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() throws Exception {
		// setup runs create, start and resume, so the banner's willAppear has already been called
		// here.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Gives the banner's background fetch time to finish before its web view is read.
		settle();
		System.out.println("Banner 320x50 shows: " + loaded(activity.banner.getView()));

		press(activity, activity.popupWallButton);
		press(activity, activity.fullScreenWallButton);
		press(activity, activity.interstitialButton);
		// Sending user data starts no activity, so press would poll for five seconds in vain; a
		// plain click followed by settle is enough.
		activity.userDataButton.performClick();
		settle();

		Application app = RuntimeEnvironment.getApplication();
		// Mimics the install referrer broadcast; any receiver registered for it runs when the main
		// looper idles below.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=example&utm_content=OBDEREN1234"));
		ShadowLooper.idleMainLooper();
		// Robolectric records started services instead of running them, so the service is taken
		// from the record and run by hand.
		Intent service = shadowOf(app).getNextStartedService();
		System.out.println("Install referral started: " + (service == null ? "nothing" : service.getComponent().getShortClassName()));
		if (service != null) {
			// Runs onCreate, then onStartCommand with no flags and start id 1.
			Robolectric.buildService(ObderenReferrerService.class, service).create().startCommand(0, 1);
		}
		settle();
		// An app asks for an event's answer off the main thread, where trackEvent waits for it.
		System.out.println("Event 'example_done' answer: "
				+ Executors.newSingleThreadExecutor().submit(() -> activity.obderen.trackEvent("example_done")).get());
	}

	private static void press(Activity activity, View button) throws Exception {
		button.performClick();
		Intent started = null;
		// Polls up to 100 times at 50 ms, about five seconds, because the activity may be started
		// only after a background fetch.
		for (int i = 0; i < 100 && started == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			started = shadowOf(activity).getNextStartedActivity();
		}
		if (started == null) {
			System.out.println("'" + ((android.widget.Button) button).getText() + "' started nothing");
			return;
		}
		// The intent's component names the class to build, and asSubclass fails at once if that
		// class is not an Activity.
		Class<? extends Activity> shown = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		// Building with the started intent gives the new activity its extras, such as the markup.
		Activity display = Robolectric.buildActivity(shown, started).setup().get();
		System.out.println("'" + ((android.widget.Button) button).getText() + "' started " + shown.getSimpleName()
				+ ", which shows: " + loaded(display.getWindow().getDecorView()));
		settle();
	}

	/** What the first web view under the view loaded: its markup, or its URL. */
	private static String loaded(View view) {
		WebView webView = findWebView(view);
		if (webView == null) {
			return "no web view";
		}
		ShadowWebView shadow = shadowOf(webView);
		// Checks loadDataWithBaseURL first, then loadData, then the loaded URL, so the first of
		// these that was used decides the text.
		if (shadow.getLastLoadDataWithBaseURL() != null) {
			return "markup (base " + shadow.getLastLoadDataWithBaseURL().baseUrl + ") " + shadow.getLastLoadDataWithBaseURL().data;
		}
		if (shadow.getLastLoadData() != null) {
			return "markup " + shadow.getLastLoadData().data;
		}
		return "URL " + shadow.getLastLoadedUrl();
	}

	private static WebView findWebView(View view) {
		// Searches depth-first, visiting children in index order, and returns the first WebView it
		// meets.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lets the SDK's background work finish. */
	private static void settle() throws InterruptedException {
		// Forty rounds of 50 ms, about two seconds; each round idles the main looper so posted
		// work runs, and the sleep gives worker threads time.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
