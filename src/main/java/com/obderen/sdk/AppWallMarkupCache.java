package com.obderen.sdk;

import com.obderen.clientapi.AppWallConfig;

/**
 * Markup of the AppWall. When it expires, its helper caches the wall again.
 */
class AppWallMarkupCache extends MarkupCache {

	private AppWallConfig appWallConfig;
	private AppWallHelper appWallHelper;

	void setAppWallConfig(AppWallConfig appWallConfig) {
		this.appWallConfig = appWallConfig;
	}

	void setAppWallHelper(AppWallHelper appWallHelper) {
		this.appWallHelper = appWallHelper;
	}

	@Override
	protected void refreshCache() {
		// setAppWallHelper must be called before the markup expires, or this throws
		// NullPointerException.
		appWallHelper.cacheAppWall(appWallConfig);
	}
}
