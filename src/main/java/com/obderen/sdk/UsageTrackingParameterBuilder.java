package com.obderen.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obderen.clientapi.ObderenHttpApiParameters;

import java.util.List;

import org.openudid.OpenUDID_manager;

/**
 * Utility class to help create parameters for API requests that needs essential
 * device parameters appended in parameters - such as ANDROID_ID, IMEI, MAC
 * address, package name, referral id, Open UDID etc.
 *
 */
public class UsageTrackingParameterBuilder {
    private static final String TAG = "ParameterBuilder";

    private static final String OBDEREN_INSTALL_AID_PARAM = "androidId";
    private static final String OBDEREN_INSTALL_HID_PARAM = "handsetId";
    private static final String OBDEREN_INSTALL_MAC_ADDR_PARAM = "macAddress";
    private static final String OBDEREN_INSTALL_PACKAGE_NAME_PARAM = "packageName";
    private static final String OBDEREN_INSTALL_REFERRER_PARAM = "referrer";
    private static final String OBDEREN_INSTALL_OPEN_UDID = "udid";

    private static final String OPEN_UDID_INTENT_FILTER = "org.OpenUDID.GETUDID";

    private static String openUdid;

    /**
     * This blocks for up to about 3 seconds while polling OpenUDID, so it must be called from a
     * background thread. Calling it from the main thread throws.
     */
    public static void init(Context context) throws IllegalAccessException {
        if (Looper.getMainLooper().getThread()
                .equals(Thread.currentThread())) {
            // init blocks while waiting for the Open UDID sync, so it must
            // not run on the main thread.

            throw new IllegalAccessException(
                    "Cannot call init() from the main UI thread");
        }
        // Prepare a looper on this thread if it has none
        if (Looper.myLooper() == null) {
            // Looper.prepare() throws if the thread already has a looper, hence the check.
            Looper.prepare();
        }
        if (!isOpenUdidEnabled(context)) {
            ObderenLogger.i(TAG, "Open UDID has been disabled");
            return;
        } else {
            OpenUDID_manager.sync(context);

            // Wait for sync to finish and Open UDID to get populated - or then
            // timeout.
            int timeout = 3000; // Wait maximum 3 secs for sync to finish
            try {
                while (true) {
                    // timeout drops by 10 from 3000, so this logs at 3000, 2000 and 1000, roughly
                    // once per second.
                    if (timeout % 1000 == 0) {
                        ObderenLogger
                                .v(TAG,
                                        "UsageTrackingParameterBuilder.init() Sleeping...");
                    }
                    // At most 300 polls of 10 ms each.
                    Thread.sleep(10);
                    if (OpenUDID_manager.isInitialized()) {
                        ObderenLogger.d(TAG, "UDID initialized: "
                                + OpenUDID_manager.getOpenUDID());
                        return;
                    }
                    timeout = timeout - 10;
                    if (timeout <= 0) {
                        // Reached timeout
                        break;
                    }
                }
                // Starting at 3000 and stepping by 10, the loop can only break at exactly 0, so
                // this warning is logged on every timeout.
                if (timeout == 0) {
                    ObderenLogger.w(TAG,
                            "Unable to get Open UDID: timeout reached.");
                }
            } catch (Exception e) {
                // An interrupted sleep also ends up here and ends the wait without a value.
                ObderenLogger.d(TAG, "Error when retrieving Open UDID");
            }
        }
    }

    /**
     * Returns a set of parameters to include in various calls to the Obderen HTTP
     * API. Includes handsetId, androidId, macAddress, packageName and udid.
     * 
     * @param context
     * @return parameters for appling in HTTP calls
     */
    public ObderenHttpApiParameters buildObderenHttpApiParameters(Context context) {
        return buildObderenHttpApiParameters(context, null);
    }

    /**
     * Returns a set of parameters to include in various calls to the Obderen HTTP
     * API. Includes handsetId, androidId, macAddress, packageName and udid.
     * 
     * @param context
     * @param referrerId
     *            - Referrer ID obtained from the install intent
     * @return
     */
    public ObderenHttpApiParameters buildObderenHttpApiParameters(Context context,
            String referrerId) {
        ObderenHttpApiParameters params = new ObderenHttpApiParameters();
        String value;
        // Only null is skipped here. An empty referrer string is still added.
        if (referrerId != null) {
            params.addNameValuePair(OBDEREN_INSTALL_REFERRER_PARAM, referrerId);
        }

        // Add Android ID
        value = getAndroidId(context);
        // Empty values are treated like null and left out of the parameters. The same rule applies
        // to each identifier below.
        if (value != null && value.length() > 0) {
            params.addNameValuePair(OBDEREN_INSTALL_AID_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "Android ID is not available");
        }

        // Add device (handset) ID from hardware
        value = getDeviceId(context);
        if (value != null && value.length() > 0) {
            params.addNameValuePair(OBDEREN_INSTALL_HID_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "IMEI/ESN is not available");
        }

        // Add MAC address
        value = getMacAddr(context);
        if (value != null && value.length() > 0) {
            params.addNameValuePair(OBDEREN_INSTALL_MAC_ADDR_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "MAC Address is not available");
        }

        // Add package name
        value = getPackageName(context);
        if (value != null && value.length() > 0) {
            params.addNameValuePair(OBDEREN_INSTALL_PACKAGE_NAME_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "Package Name is not available");
        }

        // Add Open UDID
        value = getOpenUdid(context);
        if (value != null && value.length() > 0) {
            params.addNameValuePair(OBDEREN_INSTALL_OPEN_UDID, value);
        } else {
            ObderenLogger.d(TAG, "Open UDID is not available");
        }

        return params;
    }

    /**
     * Get a HTTP API parameters object with hanset ID etc. used for submitting requests for new ads. The is different than
     * usual HTTP API parameters used for other API requests. For example, the package name is not added to the HTTP AP parameters object and therefore not sent in the request.
     * @param context
     * @return
     */
    public ObderenHttpApiParameters buildObderenHttpApiParametersForGetAds(Context context) {
    	// Notice that the package name is deliberately not added here!
        ObderenHttpApiParameters params = new ObderenHttpApiParameters();
        String value;

        // Add Android ID
        value = getAndroidId(context);
        if (value!=null && value.length()>0) {
            params.addNameValuePair(OBDEREN_INSTALL_AID_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "Android ID is not available");
        }

        // Add device (handset) ID from hardware
        value = getDeviceId(context);
        if (value!=null && value.length()>0) {
            params.addNameValuePair(OBDEREN_INSTALL_HID_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "IMEI/ESN is not available");
        }

        // Add MAC address
        value = getMacAddr(context);
        if (value!=null && value.length()>0) {
            params.addNameValuePair(OBDEREN_INSTALL_MAC_ADDR_PARAM, value);
        } else {
            ObderenLogger.d(TAG, "MAC Address is not available");
        }

        // Add Open UDID
        value = getOpenUdid(context);
        if (value!=null && value.length()>0) {
            params.addNameValuePair(OBDEREN_INSTALL_OPEN_UDID, value);
        } else {
            ObderenLogger.d(TAG, "Open UDID is not available");
        }

        return params;
    }

    private String getMacAddr(Context context) {
        String macAddr = null;
        try {
            // A null service or null connection info throws NullPointerException, which is caught,
            // so the method returns null.
            WifiManager wifiMan = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            macAddr = wifiInfo.getMacAddress();

        } catch (Exception e) {
            ObderenLogger.w(TAG, "Unable to get MAC. " + e.getMessage());
        }
        return macAddr;
    }

    private String getPackageName(Context context) {
        String packageName = null;
        try {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext != null) {
                packageName = applicationContext.getPackageName();
            }

        } catch (Exception e) {
            ObderenLogger.d(TAG, "Unable to get package name. " + e.getMessage());
        }
        return packageName;
    }

    private String getDeviceId(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId() requires the READ_PHONE_STATE permission. A SecurityException is
            // caught, and null is returned.
            imei = tm.getDeviceId();

        } catch (Exception e) {
            ObderenLogger.w(TAG, "Unable to get IMEI/ESN. " + e.getMessage());
        }
        return imei;
    }

    private String getAndroidId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ObderenLogger.w(TAG, "Unable to get Android ID. " + e.getMessage());
        }
        return androidId;
    }

    /**
     * Checks whether the OpenUDID feature is enabled - or if the application
     * has opted-out.
     * 
     * @param context
     * @return true if opt-out is NOT defined and at least one OpenUDID service
     *         was resolved
     */
    private static boolean isOpenUdidEnabled(Context context) {
        if (context == null) {
            Log.w(TAG, "isOpenUdidEnabled: context is null");
        } else {
            // An app opts out by declaring a service for the action "<package>.OPENUDIDOPTOUT",
            // for example "com.example.app.OPENUDIDOPTOUT".
            String pkg = context.getPackageName();
            Intent optout = new Intent(
                    String.format("%s.OPENUDIDOPTOUT", pkg));
            List<ResolveInfo> optOutServices = context.getPackageManager()
                    .queryIntentServices(optout, 0);
            if (optOutServices.size() > 0) {
                ObderenLogger.i(TAG, "OpenUDID opt-out found - OpenUDID disabled");
            } else {
                List<ResolveInfo> openUdidServices = context.getPackageManager()
                        .queryIntentServices(
                                new Intent(OPEN_UDID_INTENT_FILTER), 0);
                // Enabled requires at least one installed service that answers the OpenUDID
                // action. A null context counts as disabled.
                return (openUdidServices.size() > 0);
            }
        }
        return false;
    }

    private String getOpenUdid(Context context) {
        // Once non-null, the value is kept in a static field for all instances. A null result is
        // retried on the next call. Sync may not have finished yet, so an early call can return
        // null.
        if (openUdid == null && isOpenUdidEnabled(context)) {
            if (!OpenUDID_manager.isInitialized()) {
                OpenUDID_manager.sync(context);
            }
            openUdid = OpenUDID_manager.getOpenUDID();
        }
        return openUdid;
    }
}
