package com.obderen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Receives Intent broadcasts that include information about installs that might
 * have been initiated by Obderen.  The ObderenReferrerHandler will consume the
 * intent and start the ObderenReferrerService, if it's determined that the
 * referrer of the application install is Obderen.
 */
public class ObderenReferrerHandler extends BroadcastReceiver {
	private static final String TAG = "ObderenReferrerHandler";
	private static final String OBDEREN_REFERRER_PREFIX = "OBDEREN";
	/**
	 * Only a whole match counts: "OBDEREN" followed by one or more digits, e.g. "OBDEREN123" matches
	 * but "OBDEREN12x" and "xOBDEREN1" do not.
	 */
	private static final Pattern REFERRER_PATTERN = Pattern.compile(OBDEREN_REFERRER_PREFIX + "[0-9]+");

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast whose action is null is not an install intent either.
		if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			// not an install intent, so we do not process further
			ObderenLogger.d(TAG, "Not processing install further. This is not the INSTALL_REFERRER intent.");
		} else {
			try {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					// we can't check referrer, so bail
					ObderenLogger.d(TAG, "Not processing install further.  Referrer is not available.");
				} else {
					// The referrer is not passed along unless it parses as an Obderen click id; a
					// missing "referrer" extra yields null here.
					String referrer = parseObderenReferrerId(extras.getString("referrer"));

					if (referrer == null) {
						ObderenLogger.d(TAG, "Not processing install further. We're not processing an Obderen referrer.");
					} else {
						// we are the referrer!
						ObderenLogger.d(TAG, "I'm an Obderen referrer");

						// Without an active connection the referrer is dropped rather than queued,
						// so this install is never reported.
						if (ConnectionManager.isActiveConnection(context)) {
							ObderenLogger.d(TAG, "Starting ObderenReferrerService");

							Intent serviceIntent = new Intent(context, ObderenReferrerService.class);

							serviceIntent.putExtra(ObderenReferrerService.EXTRA_OBDEREN_REFERRER, referrer);
							context.startService(serviceIntent);
						} else {
							ObderenLogger.d(TAG, "There is no active network connection.");
						}
					}
				}
			} catch (Exception e) {
				ObderenLogger.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * @param queryString
	 *            The value of the "referrer" extra
	 * @return referrerId If the referrer is Obderen, we return the referrer id
	 *         otherwise return null if the referrer is not Obderen
	 */
	private String parseObderenReferrerId(String queryString) {
		String res = null;
		if (queryString == null) {
			return res;
		}

		try {
			String decodedQueryString = URLDecoder.decode(queryString, "UTF-8");

			bail: {
				// A bare value such as "OBDEREN42" is used as it is; anything containing "=" or
				// failing the pattern is read as an "&"-separated query string.
				if (decodedQueryString.contains("=") || !isValidObderenClickId(decodedQueryString)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Scanner scanner = new Scanner(decodedQueryString).useDelimiter("&");
					URLEncodedUtils.parse(params, scanner, "UTF-8");

					for (NameValuePair nvp : params) {
						ObderenLogger.d(TAG, String.format("Query Param Name = %s Value = %s", nvp.getName(), nvp.getValue()));
						// Only the value of each pair is checked, never the name, so
						// "utm_content=OBDEREN42" or "x=OBDEREN42" both return "OBDEREN42".
						if (isValidObderenClickId(nvp.getValue())) {
							res = nvp.getValue();
							// The first matching value wins and later pairs are ignored.
							break bail;
						}
					}
				} else {
					res = decodedQueryString;
				}
			}

			if (res != null) {
				ObderenLogger.i(TAG, "Found referrer: " + res);
			}
		} catch (Exception e) {
			// A decoding or parsing failure is logged and null is returned, so the caller treats
			// it as a non-Obderen install.
			ObderenLogger.e(TAG, e.getMessage());
		}

		return res;
	}

	private static boolean isValidObderenClickId(String clickId) {

		if (clickId == null) {
			return false;
		}
		return REFERRER_PATTERN.matcher(clickId).matches();

	}

}
