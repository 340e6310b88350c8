package com.obderen.clientapi;

/**
 * ObderenClientImpl returns non-blank markup or throws; it never returns null or blank.
 */
public interface ObderenClient {

	/**
	 * @return the ad's markup
	 * @throws EmptyGetAdsException if the server has no ad for this request
	 */
	String getBannerMarkup(GetAdsConfig config);
}
