/*
 * A host activity that drives the SDK. onCreate first gives the SDK the site id, then starts the
 * session and the caching, and only after that builds a vertical layout of four buttons with the
 * banner below them. The banner's refresh follows the activity's life: onResume calls willAppear
 * and onPause calls didDisappear. ExampleRunner reads the package-private fields to press the
 * buttons and to inspect the banner.
 */
package com.obderen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obderen.sdk.BannerAdResult;
import com.obderen.sdk.BannerAdSize;
import com.obderen.sdk.InterstitialSize;
import com.obderen.sdk.Obderen;
import com.obderen.sdk.UserData;

/**
 * An app's activity that uses the SDK: it starts the session, caches an interstitial and the
 * AppWall, shows a 320x50 banner, and has buttons for the walls, an interstitial and user data.
 */
public class ExampleActivity extends Activity {

	/**
	 * AdsTest shows that the id given to onCreate is sent as the siteId parameter of ad requests.
	 */
	static final int SITE_ID = 1234;

	/**
	 * Package-private, like the fields below, so that ExampleRunner in the same package can reach
	 * them.
	 */
	Obderen obderen;
	BannerAdResult banner;
	Button popupWallButton;
	Button fullScreenWallButton;
	Button interstitialButton;
	Button userDataButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		obderen = Obderen.getObderen(this);
		// Called before any other SDK call, as AdsTest also does, so that later requests carry the
		// site id.
		obderen.onCreate(this, SITE_ID);
		obderen.startSession();
		obderen.cacheInterstitial(this, InterstitialSize.SIZE_300x250);
		obderen.cacheAppWall(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		popupWallButton = addButton(layout, "Popup wall");
		popupWallButton.setOnClickListener(v -> obderen.displayWall(this, Obderen.WallDisplayType.POPUP));
		fullScreenWallButton = addButton(layout, "Full-screen wall");
		fullScreenWallButton.setOnClickListener(v -> obderen.displayWall(this, Obderen.WallDisplayType.FULL_SCREEN));
		interstitialButton = addButton(layout, "Interstitial");
		interstitialButton.setOnClickListener(v -> obderen.displayInterstitial(this, InterstitialSize.SIZE_300x250));
		userDataButton = addButton(layout, "Send user data");
		userDataButton.setOnClickListener(v -> {
			UserData userData = new UserData();
			// Values are strings; UserData keeps the properties in insertion order.
			userData.getPropertyMap().put("age", "30");
			userData.getPropertyMap().put("gender", "f");
			obderen.sendUserData(this, userData);
		});

		// The view is added at once; AdsTest shows that the markup is loaded into its web view
		// when it arrives.
		banner = obderen.getBannerAd(this, null, BannerAdSize.SIZE_320x50);
		layout.addView(banner.getView());
		setContentView(layout);
	}

	private Button addButton(LinearLayout layout, String text) {
		Button button = new Button(this);
		button.setText(text);
		layout.addView(button);
		return button;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// willAppear starts the banner's refresh; AdsTest checks that willAppear sets the refresh
		// task and that didDisappear clears it.
		banner.willAppear();
	}

	@Override
	protected void onPause() {
		// Stops the refresh before the superclass pause, so no refresh task is left running while
		// the activity is hidden.
		banner.didDisappear();
		super.onPause();
	}
}
