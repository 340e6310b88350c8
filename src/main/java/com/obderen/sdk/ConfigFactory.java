package com.obderen.sdk;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.GetAdsConfig;

import java.util.Random;

/**
 * Depending on the type of ad configuration, 
 * this builds the appropriate configuration type
 */
class ConfigFactory {

	private static final String TAG = "com.obderen.sdk";
	private static final String SESSION_PREFIX = "APPIASDK";
	private static final UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();
	private static String sessionId;
	private static String userAgentHeader;
	
	/**
	 * Create AppWallConfig instance from SDK parameters
	 * @param context
	 * @param ad
	 * @return
	 */
	public static AppWallConfig createAppWallConfig(Context context, Ad ad) {
		// The user agent is cached in a static field, so only the first call anywhere pays for
		// constructing a WebView.
		if (ConfigFactory.userAgentHeader == null) {
			WebView wv = new WebView(context);
			ConfigFactory.setUserAgentHeader(wv.getSettings().getUserAgentString());
		}
		
		ObderenHttpApiParameters obderenParams 
			= parameterBuilder.buildObderenHttpApiParametersForGetAds(context); 
		return new AppWallConfig(Obderen.getObderen(context).getSiteId(), 
								Obderen.getObderen(context).getAppWallUrl(),
								ConfigFactory.userAgentHeader,								
								obderenParams,
								ad != null ? ad.getAdParameters() : null);
	}
	
	/**
	 * Creates GetAdsConfig instance from SDK parameters
	 * @param context
	 * @param ad Ad configuration type
	 * @param obderenAdTypeId
	 * @return
	 */
	public static GetAdsConfig createGetAdsConfig(Context context, 
												  Ad ad, 
												  int obderenAdTypeId) {
		GetAdsConfig gac = 
			new GetAdsConfig(Obderen.getObderen(context).getSiteId(), 
							 Obderen.getObderen(context).getAdServerUrl(), 
							 obderenAdTypeId,
							 getSessionId(context),
							 getUserAgentHeader(context),
							 ad != null ? ad.getAdParameters() : null);
		
		gac.setUsageTrackingParams(new UsageTrackingParameterBuilder().buildObderenHttpApiParametersForGetAds(context));
		return gac;
	}
	
	/**
	 * Number of random digits to add to session ID
	 */
	private static final int SESSION_ID_RANDOM_DIGITS = 6;
	
	/**
	 * Returns a session ID. Uses Android device ID plus a 6 digit 
	 * random number to create a compliant session id
	 * 
	 * @param context
	 * @return
	 */
	private static String getSessionId(Context context) {
		// The session ID is built once per process and reused by every GetAdsConfig. If building
		// it throws, the field stays null, this call returns null, and the next call tries again.
		if (ConfigFactory.sessionId != null) {
			return ConfigFactory.sessionId;
		}
		
		try {
			Random r = new Random();
			// Gives 100000 + nextInt(900000), a value in [100000, 999999], so it always has
			// exactly six digits. For example, nextInt returning 42 yields 100042.
			int randomSessionNo = (int)Math.pow(10, SESSION_ID_RANDOM_DIGITS-1)+ r.nextInt(9 * (int)Math.pow(10, SESSION_ID_RANDOM_DIGITS-1));
			// Layout is prefix, then the six random digits, then ANDROID_ID, for example
			// "APPIASDK100042" followed by the device id.
			ConfigFactory.sessionId = String.format("%s%d%s", 
												    SESSION_PREFIX, 
												    randomSessionNo, 
												    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception e) {
			ObderenLogger.w(TAG, "Unable to get Android ID. " + e.getMessage());
		}
		return ConfigFactory.sessionId;
	}
	
	public static String getUserAgentHeader(Context context) {
		if (ConfigFactory.userAgentHeader == null) {
			WebView wv = new WebView(context);
			ConfigFactory.setUserAgentHeader(wv.getSettings().getUserAgentString());
		}
		return ConfigFactory.userAgentHeader;
	}
	
	private static void setUserAgentHeader(String ua) {
		ConfigFactory.userAgentHeader = ua;
	}
}
