package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obderen.clientapi.AppWallConfig;
import com.obderen.clientapi.ObderenClientImpl;

/**
 * This serves as a platform for the building blocks of the AppWall processing as well as
 * features that are shared by the AppWall and the AppWall view.
 *
 */
class AppWallHelper {

	/**
	 * appWallCache must be set with setAppWallCache before getWall, displayWall or
	 * cacheAppWall(Context) is used.
	 */
	private static final String TAG = "com.obderen.sdk";

	/**
	 * Mechanism for caching AppWall data.
	 */
	private AppWallMarkupCache appWallCache;
	
	/**
	 * Default url on which to lookup the AppWall data.
	 */
	private String appWallUrl;
	
	/**
	 * Indicates whether the view(s) used will use hardware acceleration or not.
	 */
	private boolean hardwareAcceleratedWall;

	/**
	 * Forwarded to the wall activity only when cached markup is shown.
	 */
	private boolean cacheIndicatorEnabled = false;

	/**
	 * Identifier of the publisher's site; must be greater than 0 before the wall is used.
	 */
	private int siteId;
	
	private AppWall appWall;
	
	AppWallHelper(){
		
	}
	
	AppWallHelper(AppWall appWall){
		this.appWall = appWall;
	}
	
	/**
	 * Creates a {@link DisplayAppWallBase.AppWallView} and loads it either with cached markup or
	 * with the request string from {@link ObderenClientImpl#getAppWallRequestString(AppWallConfig)}.
	 * <p/>
	 * If an exception is thrown while building the view, the returned result holds no view,
	 * is marked as an error and carries the exception message.
	 * 
	 * @param activity the activity used for the {@link DisplayAppWallBase.AppWallView} construction
	 */
	@SuppressLint("NewApi")
	public WallResult getWall(Activity activity)
	{
		// getWall does not check siteId up front. With siteId <= 0, cacheAppWall throws after the
		// view is built, and the whole result becomes an error with no view.
		WallResult result = null;
		
		try {
			ObderenAdView wallView = new DisplayAppWallBase.AppWallView(activity, getAppWallUrl());
			
			ObderenWebView webView = wallView.getWebView();
			
			// Acceleration is forced on the activity window only when requested, on API 11 or
			// later, and when the web view is not already accelerated.
			if(this.isHardwareAcceleratedWall() &&
			   Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
			   !webView.isHardwareAccelerated())
				DisplayAppWallBase.enableHardwareAccel(activity.getWindow());
			
			String cachedAppWall = getCacheForWallHelper();
			 
			if(cachedAppWall != null){
				DisplayAppWallBase.loadWebView(webView, cachedAppWall, this.getAppWallUrl());
				this.getAppWallCache().clear();
			}
			else{
				ObderenClientImpl client = new ObderenClientImpl();
				String wallUrl = client.getAppWallRequestString(ConfigFactory.createAppWallConfig(activity, appWall));
				// With no cached markup, the view loads the request URL and fetches the wall live.
				DisplayAppWallBase.loadWebView(webView, wallUrl);
			}
			
			
			// Refills the cache in the background for the next display, now that the cached markup
			// has been used up.
			cacheAppWall(activity);
			result = new WallResult(wallView, false, null);
		} catch (Exception e) {
			ObderenLogger.e(TAG, "Could not load AppWall view: " + e.getMessage());
			result = new WallResult(null, true, e.getMessage());
		}
		 
		return result;
	}
	
	/**
	 * Displays the AppWall in an activity of the given display type, using cached markup
	 * when available, and then caches the AppWall again for later occasions.
	 * 
	 * @throws IllegalStateException The siteId was not properly set before this method was called
	 */
	public void displayWall(Context context, Obderen.WallDisplayType wallDisplayType) throws IllegalStateException
	{
		// Checked outside the try so the exception reaches the caller. Failures inside the try are
		// only logged.
		if(this.siteId <= 0)
			throw new IllegalStateException("siteId must have a value greater than 0 before displayWall can be used");
		
		try{
			
			String cachedAppWall = getCacheForWallHelper();
			startWallActivity(context, wallDisplayType, cachedAppWall);
				
			// Caching runs after the activity is started, so it never delays the display.
			cacheAppWall(context);
		}
		catch (Exception e) {
			ObderenLogger.e(TAG, "Exception displaying AppWall: " + e);
		}
	}
	
	/**
	 * Looks up the currently configured AppWall and stores it into the cache.
	 * <p/> 
	 * If no network is available, this does nothing.
	 * 
	 * @param context A context used to check the connection and build the AppWall config
	 * 
	 * @throws IllegalStateException Thrown when the {@code siteId} value was not properly initialized/set
	 */
	public void cacheAppWall(Context context) throws IllegalStateException{
		// Check to see that internet is available before spawning the task
		if (!ConnectionManager.isActiveConnection(context)) {
			ObderenLogger.i(TAG, "No internet connection to cache the AppWall");
			return;
		}
		AppWallConfig appWallConfig = ConfigFactory.createAppWallConfig(context, appWall);
		// The config and the helper are attached to the cache before the task starts, so the task
		// sees them.
		appWallCache.setAppWallConfig(appWallConfig);
		appWallCache.setAppWallHelper(this);
		cacheAppWall(appWallConfig);
	}
	
	/**
	 * Caches an AppWall according to the parameters of the passed AppWallConfig
	 * <p/>
	 * This call is asynchronous
	 */
	public void cacheAppWall(AppWallConfig appWallConfig) throws IllegalStateException
	{
		// Checked before the task is created, so an invalid siteId throws on the calling thread.
		if(this.siteId <= 0)
			throw new IllegalStateException("siteId must have a value greater than 0 before AppWall requeset can be created");
		// A new task is created on each call because an AsyncTask instance can execute only once.
		AsyncAppWallCache asyncAppWall = new AsyncAppWallCache(appWallCache, appWallConfig);
		asyncAppWall.execute();			
	}
	
	/**
	 * Retrieves markup from cache and clears it.
	 * @return Cached markup
	 * @see {@link MarkupCache#getMarkup()}
	 */
	private String getCacheForWallHelper(){
		// Cached markup is single use: any markup returned is cleared from the cache. Expired
		// markup yields null and is not cleared here. Other exceptions from getMarkup propagate.
		String cachedMarkup = null;
		boolean clear = false;
		
		try 
		{
			cachedMarkup = appWallCache.getMarkup();
			clear = (cachedMarkup != null);
		}
		catch(ExpiredCacheException e)
		{
			ObderenLogger.w(TAG, "AppWall cache has expired and will not be used during display");
		}
		finally
		{
			if(clear){
				appWallCache.clear();
			}
		}
		
		return cachedMarkup;
	}
	
	/**
	 * Starts the Wall activity.
	 * <p/>
	 * Using {@link Obderen.WallDisplayType#POPUP} launches {@link DisplayAppWallActivity} and
	 * {@link Obderen.WallDisplayType#FULL_SCREEN} launches {@link DisplayFullscreenAppWallActivity}.
	 * 
	 * @param context Context used to start the activity
	 * @param wallDisplayType Type of wall display
	 * @param cachedAppWall Optional AppWall markup for loading in the AppWall view
	 */
	private void startWallActivity(Context context, Obderen.WallDisplayType wallDisplayType, String cachedAppWall){
		Intent activityIntent = null;
		
		// A null type throws NullPointerException from toString in the else branch, not
		// UnsupportedOperationException.
		if(wallDisplayType == Obderen.WallDisplayType.POPUP)
		{
			ObderenLogger.i(TAG, "Using Popup display type for AppWall");
			activityIntent = new Intent(context, DisplayAppWallActivity.class);
		}
		else if(wallDisplayType == Obderen.WallDisplayType.FULL_SCREEN)
		{
			ObderenLogger.i(TAG, "Using Fullscreen display type for AppWall");
			activityIntent = new Intent(context, DisplayFullscreenAppWallActivity.class);
		}
		else
		{
			throw new UnsupportedOperationException("Unsupported Display Type: " + wallDisplayType.toString());
		}
		
		// Required when the context is not an Activity, since a new activity then has no task to
		// join.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.putExtra(DisplayAppWallBase.APP_WALL_ENABLE_HW_ACCEL_EXTRA, this.isHardwareAcceleratedWall());
		activityIntent.putExtra(DisplayAppWallBase.APP_WALL_BASE_URL_EXTRA, this.getAppWallUrl());
		
		// The activity receives either the markup plus the indicator flag, or the request URL,
		// never both.
		if(cachedAppWall != null){
			activityIntent.putExtra(DisplayAppWallBase.APP_WALL_MARKUP_CACHE_EXTRA, cachedAppWall);
			activityIntent.putExtra(DisplayAppWallBase.APP_WALL_CACHE_INDICATOR_ENABLED, isCacheIndicatorEnabled());
		}
		else{
			ObderenClientImpl client = new ObderenClientImpl();			
			String wallUrl = client.getAppWallRequestString(ConfigFactory.createAppWallConfig(context, appWall));
			activityIntent.putExtra(DisplayAppWallBase.APP_WALL_URL_EXTRA, wallUrl);
		}
		
		context.startActivity(activityIntent);
	}
	
	public boolean isHardwareAcceleratedWall() {
		return hardwareAcceleratedWall;
	}

	public void setHardwareAcceleratedWall(boolean hardwareAcceleratedWall) {
		this.hardwareAcceleratedWall = hardwareAcceleratedWall;
	}

	public String getAppWallUrl() {
		return appWallUrl;
	}

	public void setAppWallUrl(String appWallUrl) {
		this.appWallUrl = appWallUrl;
	}

	public MarkupCache getAppWallCache() {
		return appWallCache;
	}

	public void setAppWallCache(AppWallMarkupCache appWallCache) {
		this.appWallCache = appWallCache;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public boolean isCacheIndicatorEnabled() {
		return cacheIndicatorEnabled;
	}

	public void setCacheIndicatorEnabled(boolean cacheIndicatorEnabled) {
		this.cacheIndicatorEnabled = cacheIndicatorEnabled;
	}


	public void rotate(int interfaceOrientation, double duration) {
	}
}
