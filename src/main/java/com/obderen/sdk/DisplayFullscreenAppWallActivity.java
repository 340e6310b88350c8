package com.obderen.sdk;

/**
 * Shows the AppWall full screen, with no title.
 */
public class DisplayFullscreenAppWallActivity extends DisplayAppWallActivity {

	@Override
	protected int getWindowTheme() {
		// The parent's onCreate reads this before super.onCreate, so overriding it is enough.
		return android.R.style.Theme_NoTitleBar_Fullscreen;
	}
}
