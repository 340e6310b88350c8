/*
 * Holds the inputs of one banner ad request. ObderenClientImpl.getBannerMarkup turns them into
 * siteId, adTypeId and sessionId parameters plus the ad parameters, and sends them to adServerUrl
 * with the user agent. Every field but the usage tracking parameters is final.
 */
package com.obderen.clientapi;

import com.obderen.sdk.AdParameters;

/**
 * What one ad request asks the ad server for.
 */
public class GetAdsConfig {

	private final int siteId;
	private final String adServerUrl;
	private final int adTypeId;
	private final String sessionId;
	private final String userAgentHeader;
	/**
	 * May be null, in which case no ad parameters are added to the request.
	 */
	private final AdParameters adParameters;
	/**
	 * The constructor leaves this null until setUsageTrackingParams is called; getBannerMarkup
	 * adds these pairs before all others and skips a null.
	 */
	private ObderenHttpApiParameters usageTrackingParams;

	public GetAdsConfig(int siteId, String adServerUrl, int adTypeId, String sessionId,
			String userAgentHeader, AdParameters adParameters) {
		this.siteId = siteId;
		this.adServerUrl = adServerUrl;
		this.adTypeId = adTypeId;
		this.sessionId = sessionId;
		this.userAgentHeader = userAgentHeader;
		this.adParameters = adParameters;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getAdServerUrl() {
		return adServerUrl;
	}

	public int getAdTypeId() {
		return adTypeId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserAgentHeader() {
		return userAgentHeader;
	}

	public AdParameters getAdParameters() {
		return adParameters;
	}

	public ObderenHttpApiParameters getUsageTrackingParams() {
		return usageTrackingParams;
	}

	public void setUsageTrackingParams(ObderenHttpApiParameters usageTrackingParams) {
		this.usageTrackingParams = usageTrackingParams;
	}
}
