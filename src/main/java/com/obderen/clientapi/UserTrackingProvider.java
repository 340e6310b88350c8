package com.obderen.clientapi;

/**
 * Sends user data and events to the Obderen user tracking server.
 */
public interface UserTrackingProvider {

	/**
	 * Returns nothing, unlike sendEventData, whose answer the caller reads.
	 */
	void sendUserData(String url, ObderenHttpApiParameters obderenParams);

	/**
	 * @return the server's answer
	 */
	String sendEventData(String url, ObderenHttpApiParameters obderenParams);
}
