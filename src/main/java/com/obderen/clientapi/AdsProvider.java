package com.obderen.clientapi;

/**
 * Fetches ads from the Obderen ad server in one of the supported formats.
 */
public interface AdsProvider {

	enum AcceptType { HTML, XML, JSON }

	/**
	 * ObderenClientImpl treats a null or blank answer from here as no ad.
	 */
	String getAds(ObderenHttpApiParameters params, AcceptType acceptType, String baseUrl, String userAgentHeader);

	String getGetRequestString(ObderenHttpApiParameters obderenParams, String baseUrl, AcceptType acceptType);
}
