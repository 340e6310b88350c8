package com.obderen.clientapi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Ordered name/value pairs sent with a request to the Obderen HTTP API, either
 * as the query of a GET or as the form entity of a POST.
 */
public class ObderenHttpApiParameters {

	/**
	 * A list, not a map: order is kept, and a repeated name is sent twice.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	public void addNameValuePair(String name, String value) {
		nameValuePairs.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Adds every pair of the given parameters, in their order.
	 */
	public void addAll(ObderenHttpApiParameters parameters) {
		if (parameters != null) {
			// Copies the source's current pairs into this list; pairs added to the source later do
			// not show up here.
			nameValuePairs.addAll(parameters.nameValuePairs);
		}
	}

	/**
	 * @return the URL-encoded query with its leading "?", e.g. "?siteId=1&event=open"
	 */
	public String getEncodedParameters() {
		// With no pairs the result is just "?". Spaces encode as "+", so "a b" becomes "a+b".
		return "?" + URLEncodedUtils.format(nameValuePairs, StandardCharsets.UTF_8);
	}

	/**
	 * @return the pairs as a URL-encoded form entity
	 */
	public UrlEncodedFormEntity getEncodedEntity() {
		// Uses the same UTF-8 form encoding as the query, so GET and POST encode the pairs alike.
		return new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
	}
}
