/*
 * Reports whether the device is online by asking the platform connectivity service for its active
 * network.
 */
package com.obderen.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectionManager {

	/**
	 * @return true while the device has a connected network
	 */
	static boolean isActiveConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A null network info means there is no active network, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}
}
