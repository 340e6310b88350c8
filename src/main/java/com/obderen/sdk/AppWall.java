package com.obderen.sdk;

import android.content.Context;

/**
 * The wall of offers.
 */
public class AppWall extends Ad {

	/**
	 * Created with this wall, so the helper always acts on this AppWall.
	 */
	final AppWallHelper appWallHelper = new AppWallHelper(this);

	/**
	 * Shows the wall in the activity of the given display type.
	 */
	public void display(Context context, Obderen.WallDisplayType wallDisplayType) {
		appWallHelper.displayWall(context, wallDisplayType);
	}
}
