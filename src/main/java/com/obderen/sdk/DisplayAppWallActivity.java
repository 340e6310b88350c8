/*
 * Shows the AppWall's ad view in a dialog-styled window; a subclass changes only the theme.
 * onCreate applies the theme, runs the base class setup, then places the ad view in a
 * RelativeLayout and makes that the content.
 */
package com.obderen.sdk;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Shows the AppWall in a popup.
 */
public class DisplayAppWallActivity extends DisplayAppWallBase {

	private RelativeLayout webViewPlaceholder;

	/**
	 * The window style, set before the window is made.
	 */
	protected int getWindowTheme() {
		return android.R.style.Theme_Dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, since the theme is not applied to a window that has already
		// been made.
		setTheme(getWindowTheme());
		super.onCreate(savedInstanceState);
		oneTimeSetup();
		initUI();
	}

	@Override
	protected ViewGroup getWebViewPlaceholder() {
		// Created once, so that repeated initUI calls reuse the same container.
		if (webViewPlaceholder == null) {
			webViewPlaceholder = new RelativeLayout(this);
		}
		return webViewPlaceholder;
	}

	@Override
	protected void initUI() {
		ViewGroup placeholder = getWebViewPlaceholder();
		ObderenAdView adView = getAdView();
		// A view may have only one parent, and addView throws for a view that is already attached,
		// so the ad view is added only while detached.
		if (adView.getParent() == null) {
			placeholder.addView(adView);
		}
		setContentView(placeholder);
	}
}
