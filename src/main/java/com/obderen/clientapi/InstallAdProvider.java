package com.obderen.clientapi;

/**
 * Reports an install referred by Obderen to the install tracking server.
 */
public interface InstallAdProvider {

	/**
	 * InstallAdProviderImpl posts obderenParams to url and returns nothing.
	 */
	void sendObderenInstall(String url, ObderenHttpApiParameters obderenParams);
}
