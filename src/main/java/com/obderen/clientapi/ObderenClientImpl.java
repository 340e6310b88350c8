package com.obderen.clientapi;

import com.obderen.clientapi.AdsProvider.AcceptType;
import com.obderen.sdk.AdParameters;

/**
 * Requests banner, interstitial and AppWall markup from the Obderen servers.
 * Each request builds its parameters afresh from its config.
 */
public class ObderenClientImpl implements ObderenClient {

	/**
	 * Holds no request state. Every call below builds a new parameter list.
	 */
	private final AdsProviderImpl adsProvider = new AdsProviderImpl();

	@Override
	public String getBannerMarkup(GetAdsConfig config) {
		ObderenHttpApiParameters params = new ObderenHttpApiParameters();
		// Pair order is tracking pairs, then siteId, adTypeId and sessionId, then the ad
		// parameters. Null tracking pairs add nothing.
		params.addAll(config.getUsageTrackingParams());
		params.addNameValuePair("siteId", String.valueOf(config.getSiteId()));
		params.addNameValuePair("adTypeId", String.valueOf(config.getAdTypeId()));
		params.addNameValuePair("sessionId", config.getSessionId());
		copyAdParameters(config.getAdParameters(), params);
		return nonEmpty(adsProvider.getAds(params, AcceptType.HTML, config.getAdServerUrl(),
				config.getUserAgentHeader()));
	}

	/**
	 * @return the URL that shows the AppWall of the config
	 */
	public String getAppWallRequestString(AppWallConfig config) {
		// Only builds the URL and reads no answer, so no emptiness check applies.
		return adsProvider.getGetRequestString(getAppWallParameters(config), config.getAppWallUrl(),
				AcceptType.HTML);
	}

	/**
	 * @return the markup of the AppWall of the config
	 * @throws EmptyGetAdsException if the server has no wall for this request
	 */
	public String getAppWallMarkup(AppWallConfig config) {
		return nonEmpty(adsProvider.getAds(getAppWallParameters(config), AcceptType.HTML,
				config.getAppWallUrl(), config.getUserAgentHeader()));
	}

	/**
	 * The URL path and the markup path both use this, so both send the same pairs in the same
	 * order.
	 */
	private static ObderenHttpApiParameters getAppWallParameters(AppWallConfig config) {
		ObderenHttpApiParameters params = new ObderenHttpApiParameters();
		params.addAll(config.getObderenParams());
		params.addNameValuePair("siteId", String.valueOf(config.getSiteId()));
		copyAdParameters(config.getAdParameters(), params);
		return params;
	}

	/**
	 * Null ad parameters are skipped, not treated as an error.
	 */
	private static void copyAdParameters(AdParameters adParameters, ObderenHttpApiParameters params) {
		if (adParameters != null) {
			adParameters.copyTo(params);
		}
	}

	private static String nonEmpty(String markup) {
		// An answer of only whitespace, e.g. " \n", also counts as empty.
		if (markup == null || markup.trim().length() == 0) {
			throw new EmptyGetAdsException("Empty answer from the Obderen server");
		}
		return markup;
	}
}
