/*
 * Started service that sends one install-tracking request for each start command and then stops
 * itself. onStartCommand reads the referrer extra and hands it to an InstallPostBack thread. That
 * thread initialises UsageTrackingParameterBuilder, builds the API parameters with the referrer,
 * and posts them to the install tracking URL obtained from Obderen.getObderen. Whether the send
 * succeeds or fails, the thread ends by calling stopSelf.
 */
package com.obderen.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obderen.clientapi.ObderenHttpApiParameters;
import com.obderen.clientapi.InstallAdProvider;
import com.obderen.clientapi.InstallAdProviderImpl;

/**
 * This Service will build an Install tracking message, and will send that
 * to the server. Once complete, the service will exit.
 */
public class ObderenReferrerService extends Service {
	private static final String TAG = "ObderenReferrerService";

	/**
	 * The Intent Extra value used to start this service with the Obderen referrer id
	 */
	public static final String EXTRA_OBDEREN_REFERRER = "com.obderen.sdk.EXTRA_OBDEREN_REFERRER";

	/**
	 * The outer instance, kept so the worker thread can pass it to Obderen.getObderen.
	 */
	public ObderenReferrerService mThis = this;

	@Override
	public void onCreate() {
		ObderenLogger.d(TAG, "ObderenReferrerService onCreate()");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		ObderenLogger.d(TAG, "ObderenReferrerService onDestroy()");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			// The value is null if the extra is absent, and it is passed on unchanged.
			String referrer = intent.getStringExtra(EXTRA_OBDEREN_REFERRER);
			InstallPostBack installPostBack = new InstallPostBack(referrer);

			// The network work runs on its own thread rather than inside onStartCommand.
			installPostBack.start();
		} else {
			ObderenLogger.i(TAG, "Null intent passed to ObderenReferrerService.  Install tracking will not continue.");
			// With no intent there is nothing to send, so the service stops at once.
			stopSelf();
		}

		// START_NOT_STICKY tells the system not to recreate the service on its own after it is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class InstallPostBack extends Thread {
		final Context context;
		final String referrer;

		public InstallPostBack(String referrer) {
			// The application context is captured when the thread is built, so run uses it rather
			// than the service itself.
			this.context = ObderenReferrerService.this.getApplicationContext();
			this.referrer = referrer;
		}

		public void run() {
			try {
				ObderenLogger.i(TAG, "Sending install tracking data to Obderen");

				// On every run, init(context) is called before a builder is created and asked for
				// parameters.
				UsageTrackingParameterBuilder.init(context);
				ObderenLogger.d(TAG, "UsageTrackingParameterBuilder init() complete");
				UsageTrackingParameterBuilder parameterBuilder = new UsageTrackingParameterBuilder();

				ObderenHttpApiParameters params = parameterBuilder.buildObderenHttpApiParameters(context, referrer);
				final InstallAdProvider installAdProvider = new InstallAdProviderImpl();

				installAdProvider.sendObderenInstall(Obderen.getObderen(mThis).getInstallTrackingUrl(), params);
			} catch (Exception e) {
				ObderenLogger.e(TAG, "Error when sending Obderen install: " + e.getMessage(), e);
			} finally {
				// The finally block stops the service on both success and failure, so an exception
				// from the send cannot leave it running.
				ObderenReferrerService.this.stopSelf();
			}
		}
	}
}
