/*
 * Holds the inputs of one AppWall request, all final and set only by the constructor.
 * ObderenClientImpl reads them to build the query parameters and to choose the URL and the user
 * agent.
 */
package com.obderen.clientapi;

import com.obderen.sdk.AdParameters;

/**
 * What one AppWall request asks the AppWall server for.
 */
public class AppWallConfig {

	private final int siteId;
	private final String appWallUrl;
	private final String userAgentHeader;
	/**
	 * Copied first into each request's parameters, ahead of siteId; a null value adds nothing,
	 * since addAll skips it.
	 */
	private final ObderenHttpApiParameters obderenParams;
	/**
	 * May be null; ObderenClientImpl then adds no ad parameters.
	 */
	private final AdParameters adParameters;

	public AppWallConfig(int siteId, String appWallUrl, String userAgentHeader,
			ObderenHttpApiParameters obderenParams, AdParameters adParameters) {
		this.siteId = siteId;
		this.appWallUrl = appWallUrl;
		this.userAgentHeader = userAgentHeader;
		this.obderenParams = obderenParams;
		this.adParameters = adParameters;
	}

	public int getSiteId() {
		return siteId;
	}

	public String getAppWallUrl() {
		return appWallUrl;
	}

	public String getUserAgentHeader() {
		return userAgentHeader;
	}

	public ObderenHttpApiParameters getObderenParams() {
		return obderenParams;
	}

	public AdParameters getAdParameters() {
		return adParameters;
	}
}
