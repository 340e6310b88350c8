package com.obderen.clientapi;

/**
 * Posts the install on the caller's thread, so it must not be called from the main thread.
 */
public class InstallAdProviderImpl extends HttpCommBase implements InstallAdProvider {

	@Override
	public void sendObderenInstall(String url, ObderenHttpApiParameters obderenParams) {
		// The helper comes from HttpCommBase; this class adds no threading of its own.
		makeHttpPostRequest(url, obderenParams);
	}
}
