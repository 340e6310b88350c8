/*
 * Builds the ads endpoint URL for the requested response format and fetches ads through the
 * inherited GET helpers of HttpCommBase. getAds uses makeUrl to add the format's path, then hands
 * the URL to one of three private helpers, which differ only in the Accept and User-Agent headers
 * they send. The result is the response body, or null when makeHttpGetRequest catches a failure.
 * getGetRequestString builds the same query string without sending anything.
 */
package com.obderen.clientapi;

import android.util.Log;

/**
 * Provides APIs to fetch ads from the Obderen server in any supported data format
 * (HTML, XML or JSON). The result is the server response in string format, based on
 * the parameters supplied in the request.
 *
 */
class AdsProviderImpl extends HttpCommBase implements AdsProvider {
	
	private static final String TAG = "com.obderen.clientapi";

	/**
	 * Appended after exactly one trailing slash, so the base URL may be given with or without one.
	 */
	private final String JSP_PATH = "v2/getAds.jsp";
	private final String XML_AND_JSON_PATH = "v2/getAds";

	AdsProviderImpl() {
		super();
	}
	
	@Override
	public String getAds(ObderenHttpApiParameters params,
			AcceptType acceptType, String baseUrl, String userAgentHeader) {
		String result = null;
		// A null acceptType makes this enum switch throw NullPointerException before any case
		// runs.
		switch (acceptType) {
			case HTML:
				// Only HTML reassigns baseUrl, so the log shows the full endpoint but not the
				// encoded query. Only this path forwards userAgentHeader; XML and JSON ignore it.
				baseUrl = makeUrl(baseUrl, acceptType);
				Log.d(TAG, "getAds requestUrl: " + baseUrl);
				result = getAdsJsp(params, baseUrl, userAgentHeader);
				break;
			case XML:
				result = getAdsXml(params, makeUrl(baseUrl, acceptType));
				break;
			case JSON:
				result = getAdsJson(params, makeUrl(baseUrl, acceptType));
				break;
			default:
				throw new UnsupportedOperationException("AcceptType not supported: " + acceptType);
		}
		
		return result;
	}
	
	private String makeUrl (String baseUrl, AcceptType acceptType) {
		baseUrl = baseUrl.trim();
		if (!baseUrl.endsWith("/")) baseUrl = baseUrl + "/";
		switch (acceptType) {
			case HTML:
				baseUrl += JSP_PATH;
				break;
			case XML:
			case JSON:
				baseUrl += XML_AND_JSON_PATH;
				break;
			default:
				throw new UnsupportedOperationException("AcceptType not supported: " + acceptType);
		}
		return baseUrl;
	}
	
	@Override
	public String getGetRequestString(ObderenHttpApiParameters obderenParams,
			String baseUrl, AcceptType acceptType) {
		// The parameters are appended with no separator, exactly as makeHttpGetRequest builds its
		// query, so this string matches the URL getAds would request.
		return makeUrl(baseUrl, acceptType) + obderenParams.getEncodedParameters();
	}
	
	private String getAdsJsp(ObderenHttpApiParameters obderenParams, String baseUrl, String userAgentHeader) {
		// Sends no JSON Accept header, and adds a User-Agent header only when userAgentHeader is
		// not null.
		return makeHttpGetRequest(baseUrl, obderenParams, false, userAgentHeader);
	}
	
	private String getAdsXml(ObderenHttpApiParameters obderenParams, String baseUrl) {
		// Sends neither an Accept nor a User-Agent header.
		return makeHttpGetRequest(baseUrl, obderenParams);
	}
	
	private String getAdsJson(ObderenHttpApiParameters obderenParams, String baseUrl) {
		// Adds the JSON Accept header and no User-Agent header.
		return makeHttpGetRequest(baseUrl, obderenParams, true);
	}
	
	private static String getAdsJspUrl() {
		String baseUrl = "http://dev-ads.example";
		String adsPath = "/getAds.jsp";
		String siteId = "2770";
		String totalCampaignsRequested = "7";
		String clientCategoryId = "644";
		String sessionId = "session1";
		String userAgentHeader = "Android";
		
		String result = baseUrl + adsPath + "?";
		result += "siteId" + "=" + siteId;
		result += "&" + "totalCampaignsRequested" + "=" + 
			totalCampaignsRequested;
		result += "&" + "categoryId" + "=" + clientCategoryId;
		result += "&" + "sessionId" + "=" + sessionId;
		result += "&" + "userAgentHeader" + "=" + userAgentHeader;

		
		return result;
	}
	
	private static String getAdsXmlUrl() {
		String baseUrl = "http://dev-ads.example";
		String adsPath = "/getAds";
		String writeApiId = "1";
		String password = "YOUR_PASSWORD";
		String isJavaDeviceId = "false";
		String language = "english";
		String currency = "USD";
		String siteId = "2770";
		String ppdCampaignTypeId = "3";
		String totalCampaignsRequested = "10";
		String sessionId = "2F8409FCCF33C3CDB006F1BA2DF50A71";
		String ipAddress = "203.0.113.25";
		String userAgentHeader = "Android";
		
		String result = baseUrl + adsPath + "?";
		result += "id" + "=" + writeApiId;
		result += "&" + "password" + "=" + password;
		result += "&" + "isJavaDeviceId" + "=" + isJavaDeviceId;
		result += "&" + "language" + "=" + language;
		result += "&" + "currency" + "=" + currency;
		result += "&" + "siteId" + "=" + siteId;
		result += "&" + "ppdCampaignTypeId" + "=" + ppdCampaignTypeId;
		result += "&" + "totalCampaignsRequested" + "=" + 
			totalCampaignsRequested;
		result += "&" + "sessionId" + "=" + sessionId;
		result += "&" + "ipAddress" + "=" + ipAddress;
		result += "&" + "userAgentHeader" + "=" + userAgentHeader;

		
		return result;
	}




}
