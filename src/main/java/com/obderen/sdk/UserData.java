package com.obderen.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The user's properties, sent by {@link Obderen#sendUserData}. An app fills the map that
 * {@link #getPropertyMap()} returns.
 */
public class UserData {

	/**
	 * LinkedHashMap keeps insertion order. A repeated key replaces the value but keeps its first
	 * position.
	 */
	private final Map<String, String> propertyMap = new LinkedHashMap<String, String>();

	/**
	 * Returns the live map, so callers' changes alter this object.
	 */
	public Map<String, String> getPropertyMap() {
		return propertyMap;
	}
}
