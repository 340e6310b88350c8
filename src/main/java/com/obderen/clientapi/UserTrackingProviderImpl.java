package com.obderen.clientapi;

import android.os.AsyncTask;
import android.os.Looper;

import com.obderen.sdk.ObderenLogger;

/**
 * Provides APIs to send User Tracking data and Event Tracking data. User data
 * is sent asynchronously; event data is sent on a background task whose
 * result is waited for, except on the main thread.
 */
public class UserTrackingProviderImpl extends HttpCommBase implements UserTrackingProvider {

	private static final String TAG = "com.obderen.clientapi";

	private static boolean appOpenPosted = false;
	
	public UserTrackingProviderImpl() {
		super();
	}
	
	/**
	 * Provides asynchronous capabilities for the makeHttpPostRequest method.
	 *
	 */
	private class UserTrackingTask extends AsyncTask<Object, Integer, String> {
		/**
		 * Expects params[0] to be the URL String and params[1] to be the ObderenHttpApiParameters.
		 * Any other types give "". Passing fewer than two params throws
		 * ArrayIndexOutOfBoundsException.
		 */
		protected String doInBackground(Object... params) {
			String result = "";
			if ((params[0] instanceof String) &&
				(params[1] instanceof ObderenHttpApiParameters)) {
				result = makeHttpPostRequest((String)params[0], (ObderenHttpApiParameters)params[1]);
			} else {
				ObderenLogger.d(TAG, "Invalid parameters for UserTrackingTask: " + params[0] + "," + 
						params[1]);
			}
				
			return result;
		}
	}
	
	/**
	 * Provides asynchronous capabilities for the makeHttpPostRequest method.
	 *
	 */
	private class SendUserDataTask extends AsyncTask<Object, Integer, String> {
		protected String doInBackground(Object... params) {
			String result = "";
			if ((params[0] instanceof String) &&
				(params[1] instanceof ObderenHttpApiParameters)) {
				result = makeHttpPostRequest((String)params[0], (ObderenHttpApiParameters)params[1]);
			} else {
				ObderenLogger.d(TAG, "Invalid parameters for SendUserDataTask: " + params[0] + "," + 
						params[1]);
			}
				
			return result;
		}
	}
	
	private class SendEventDataTask extends AsyncTask<Object, Integer, String> {
		protected String doInBackground(Object... params) {
			String result = "";
			if ((params[0] instanceof String) &&
				(params[1] instanceof ObderenHttpApiParameters)) {
				result = makeHttpPostRequest((String)params[0], (ObderenHttpApiParameters)params[1]);
			} else {
				ObderenLogger.w(TAG, "Invalid parameters for SendEventDataTask: " + params[0] + "," + 
						params[1]);
			}
				
			return result;
		}
	}
	
	@Override
	public void sendUserData(String baseUrl, ObderenHttpApiParameters obderenParams) {
		// Fire and forget: the response is discarded and no failure reaches the caller.
		new SendUserDataTask().execute(baseUrl, obderenParams);
	}

	@Override
	public String sendEventData(String baseUrl, ObderenHttpApiParameters obderenParams) {
		SendEventDataTask sendEventDataTask = new SendEventDataTask(); 
		String result = "";
		sendEventDataTask.execute(baseUrl, obderenParams);
		// On the main thread the POST goes on in the background and "" is returned at once, so the
		// app never waits for the network there; other threads wait for the server's answer.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return result;
		}

		try {
			// Interruption or a failure inside the task leaves result as "", the same value a
			// failed POST returns.
			result = sendEventDataTask.get();
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Connection to " + baseUrl + " failed with error: " + e);
		}
		return result;
	}
	
}
