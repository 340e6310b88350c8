package com.obderen.sdk;

/**
 * What {@link Obderen#getWall} gives the app: the loaded wall view, or an error.
 */
public class WallResult {

	private final ObderenAdView view;
	private final boolean error;
	private final String errorText;

	/**
	 * All fields are final. Nothing ties error to a null view, so callers check isError first.
	 */
	public WallResult(ObderenAdView view, boolean error, String errorText) {
		this.view = view;
		this.error = error;
		this.errorText = errorText;
	}

	public ObderenAdView getView() {
		return view;
	}

	public boolean isError() {
		return error;
	}

	public String getErrorText() {
		return errorText;
	}
}
