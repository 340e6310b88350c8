/*
 * Builds and shows a banner ad: a transparent frame holds a bordered layout, which holds a
 * BannerAdView whose web view renders the ad markup. Markup comes from the constructor if given.
 * Otherwise it comes from the shared static BannerAdCacheMgr for the ad's exact size, or a new
 * fetch is queued and its result arrives through the DataRequestDelegate callback, which loads it
 * into the same web view. For non-popup ads a Timer fires every 30 seconds. While the host
 * Activity is alive and the web view is at least partly on screen, each tick requests new markup
 * on the UI thread. BannerAdView scales the banner's fixed size to the space its parent offers and
 * hands the chosen scale to the web view.
 */
package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obderen.clientapi.ObderenClientImpl;
import com.obderen.clientapi.EmptyGetAdsException;
import com.obderen.clientapi.GetAdsConfig;

import java.util.Timer;
import java.util.TimerTask;

public class BannerAdHelper implements BannerAdCacheMgr.DataRequestDelegate {

    protected GetAdsConfig getAdsConfig;
    String markup;
    private Context mContext;
    private BannerAd bannerAd;
    private String bannerAdUrl;
    private final BannerAdHelper thisHelper = this;
    BannerTimerTask refreshTimerTask;
    private Timer mRefreshTimer;
    private int siteId;
    ViewTreeObserver vto;

    private boolean mAdIsVisible = false;
    /**
     * Serves as both the delay before the first refresh and the period between refreshes, in
     * milliseconds.
     */
    private static final long AD_ROTATE_TIME_MS = 30000;

    public static final String TAG = "BannerAdHelper";
    protected ObderenClientImpl obderenClient;

    private final static int VIEW_ID_TOP_LEVEL = 1;
    private final static int VIEW_ID_WEBVIEW_PLACEHOLDER = 2;
    ObderenWebView webView;

    private BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData;

    public static ViewGroup.LayoutParams clearParams = new ViewGroup.LayoutParams(0, 0);
    /**
     * Shared by every helper in the process, so markup cached for a size by one helper can be
     * served to, or replaced by, another.
     */
    public final static BannerAdCacheMgr adCacheMgr = new BannerAdCacheMgr();
    private boolean cacheIndicatorEnabled = false;
    private BannerAdMarkupCache bannerAdCache;

    /**
     * Posted to the UI thread by BannerTimerTask; it does nothing until getBannerAd has created
     * the web view.
     */
    public Runnable refreshAdView = new Runnable() {
        @Override
        public void run() {
            if (BannerAdHelper.this.webView != null) {
                doRefreshCache();
            }
        }
    };

    public void willAppear() {
        startBannerRefresh();
    }

    public void didDisappear() {
        stopBannerRefresh();
    }

    /**
     * Requires getBannerAd to have run, since adView is set there. Resetting the scale size to 0
     * makes BannerAdView's next measure and size pass compute a new scale. The rotation call is
     * posted to the web view's message queue, so it runs after work already queued there.
     */
    public void willRotateToInterfaceOrientation(final int toInterfaceOrientation, final double duration) {
        adView.setScaleSize(0);
        adView.getWebView().post(new Runnable() {
            @Override
            public void run() {
                adView.willRotateToInterfaceOrientation(toInterfaceOrientation, duration);
            }
        });
    }

    /**
     * Only non-popup ads refresh. Stopping first leaves a single timer after repeated calls, and
     * the first refresh comes one full period after the call, not at once.
     */
    public void startBannerRefresh() {
        if (!this.bannerAd.isPopup()) {

            this.stopBannerRefresh();

            // Setup periodic refreshes for non-popups
            mRefreshTimer = new Timer();
            this.refreshTimerTask = new BannerTimerTask(this);
            mRefreshTimer.schedule(refreshTimerTask, AD_ROTATE_TIME_MS, AD_ROTATE_TIME_MS);
        }
    }

    /**
     * Cancels and nulls both the task and the timer, so later calls do nothing; the task itself
     * also calls this once its Activity is gone.
     */
    public void stopBannerRefresh() {
        if (this.refreshTimerTask != null) {
            this.refreshTimerTask.cancel();
            this.refreshTimerTask = null;
        }
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    public BannerAdHelper(Context context, BannerAd bannerAd) {
        this(context, bannerAd, null);
    }

    /**
     * The ads config is built once, from the ad's size at this moment. Later changes to
     * bannerAd.bannerAdSize, as in loadAdData, do not rebuild it, and downloadBannerMarkup still
     * uses it.
     */
    public BannerAdHelper(Context context, BannerAd bannerAd, String markup) {
        this.markup = markup;
        this.bannerAd = bannerAd;
        this.mContext = context;
        this.obderenClient = new ObderenClientImpl();
        this.getAdsConfig = ConfigFactory.createGetAdsConfig(this.mContext, bannerAd, bannerAd.bannerAdSize.getAdTypeId());
    }

    public void setBannerAd(BannerAd bannerAd) {
        this.bannerAd = bannerAd;
    }

    /**
     * Returns a transparent FrameLayout whose only child is the bordered RelativeLayout, which
     * getBannerAd expects at index 0. The one-pixel padding leaves room for the border drawable
     * around the ad view, and clipping is turned off so children may draw past their bounds.
     */
    private FrameLayout createBannerLayout(Context context, boolean forceWidth) {
        //setup a debug indicator if in cache indicator mode
        int borderColor = cacheIndicatorEnabled ? DrawingUtils.SHADE_OF_YELLOW : Color.BLACK;

        // Create the top level wrapper
        FrameLayout topLevelLayout = new FrameLayout(context);
        topLevelLayout.setId(VIEW_ID_TOP_LEVEL);
        topLevelLayout.setBackgroundColor(Color.TRANSPARENT);
        topLevelLayout.setClipChildren(false);
        topLevelLayout.setClipToPadding(false);

        // Intermediate layer - has border
        RelativeLayout borderLayout = new RelativeLayout(context);
        borderLayout.setId(VIEW_ID_WEBVIEW_PLACEHOLDER);
        borderLayout.setBackgroundDrawable(DrawingUtils.getBorder(borderColor));
        borderLayout.setPadding(1, 1, 1, 1);

        // Add the intermediate layer to the top level
        // Create the vertical layout parameters that will cause the webview to be vertically centered in layout
        FrameLayout.LayoutParams borderLayoutParams = new FrameLayout.LayoutParams(forceWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centers the bordered layer on both axes; its width is MATCH_PARENT for popups and
        // WRAP_CONTENT otherwise.
        borderLayoutParams.gravity = Gravity.CENTER;
        borderLayoutParams.setMargins(0, 0, 0, 0);

        topLevelLayout.addView(borderLayout, borderLayoutParams);
        return topLevelLayout;
    }

    /**
     * Keeps the banner's aspect ratio. onMeasure picks a scale from the offered space and forces
     * an exact size. onSizeChanged turns the final size into the web view's initial scale and
     * stores it as the scale size, so later passes leave it alone.
     */
    static class BannerAdView extends ObderenAdView {

        int lastB;
        int lastL;
        int lastR;
        int lastT;
        public int bannerWidth = 0;
        public int bannerHeight = 0;
        /**
         * Set only in the growing branch of onMeasure and read in onSizeChanged; it stays NONE
         * when the size is forced exactly.
         */
        DrawingUtils.ScaleType scaleType = DrawingUtils.ScaleType.NONE;

        public BannerAdView(Context context, int bannerWidth, int bannerHeight) {
            super(context);
            this.bannerWidth = bannerWidth;
            this.bannerHeight = bannerHeight;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            int height = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Example: a 320x50 banner offered width 640 and height 0 gets height 640 * 50 / 320 =
            // 100. Only the rescaling branch below uses this derived height.
            if (height == 0) {
                // When the height value passed in is 0, calculate an appropriate value
                height = (int) (width * ((float) bannerHeight / (float) bannerWidth));
            }

            // Already scaled (and not running inside Unity): keep the default measure behaviour
            boolean isUnity = this.isUnity();
            // A nonzero scale size means onSizeChanged has already scaled the web view; inside
            // Unity the view is measured again every time.
            if (getScaleSize() != 0 && !isUnity) {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                ObderenLogger.d(TAG, String.format("onMeasure() MeasureSpec width=%d (%s) height=%d (%s)", width,
                        MeasureSpec.toString(widthMeasureSpec), height, MeasureSpec.toString(heightMeasureSpec)));

                boolean forceExactWidth = mForceExactWidth || (widthMode == MeasureSpec.EXACTLY);
                boolean forceExactHeight = mForceExactHeight || (heightMode == MeasureSpec.EXACTLY);

                Double scale;
                Double dHeight;
                Double dWidth;

                // Forced sizes round the scale up to two decimals, and when both sides are forced
                // the smaller ratio is used so the banner fits both ways. Example: a 320x50 banner
                // with an exact width of 720 gets scale 2.25, giving 720x112 after truncation.
                if (forceExactWidth || forceExactHeight) {
                    // Absolute sizes
                    if (forceExactWidth && forceExactHeight) {
                        Double scaleWidth = Double.valueOf(width) / Double.valueOf(bannerWidth);
                        Double scaleHeight = Double.valueOf(height) / Double.valueOf(bannerHeight);
                        scale = Math.min(scaleWidth, scaleHeight);
                    } else if (forceExactWidth) {
                        scale = Double.valueOf(width) / Double.valueOf(bannerWidth);
                    } else {
                        scale = Double.valueOf(height) / Double.valueOf(bannerHeight);
                    }

                    scale = Math.ceil(scale * 100) / 100;
                    dHeight = bannerHeight * scale;
                    dWidth = bannerWidth * scale;
                } else {
                    // Growing sizes
                    scaleType = DrawingUtils.getScaleType(bannerWidth, bannerHeight, width, height);
                    // DrawingUtils decides which side drives the scale, and the scale is floored
                    // to two decimals. Example: WIDTH with 700x200 offered for 320x50 gives
                    // 2.1875, floored to 2.18, which yields about 697x109 and already fits.
                    switch (scaleType) {
                        case WIDTH:
                            scale = Double.valueOf(width) / Double.valueOf(bannerWidth);
                            break;
                        case HEIGHT:
                            scale = Double.valueOf(height) / Double.valueOf(bannerHeight);
                            break;
                        case NONE:
                            scale = 1.0;
                            break;
                        default:
                            throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
                    }

                    scale = Math.floor(scale * 100) / 100;
                    dWidth = bannerWidth * scale;
                    dHeight = bannerHeight * scale;

                    // Incrementally decrease the scale while the size exceeds the available space
                    while (dWidth > width || dHeight > height) {
                        scale -= 0.1;
                        dWidth = bannerWidth * scale;
                        dHeight = bannerHeight * scale;
                    }

                    // Round down the value
                    scale = Math.floor(scale * 100) / 100;
                    dWidth = bannerWidth * scale;
                    dHeight = bannerHeight * scale;
                }

                // The chosen size is forced on the superclass as EXACTLY specs, and the web view
                // is given the same actual width and height.
                int newWidth = dWidth.intValue();
                int newHeight = dHeight.intValue();
                int w = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                int h = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

                this.getWebView().setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                this.getWebView().actualWidth = dWidth.intValue();
                this.getWebView().actualHeight = dHeight.intValue();
                this.getWebView().getSettings().setLoadWithOverviewMode(true);
                super.onMeasure(w, h);

                ObderenLogger.d(TAG, String.format("onMeasure() New Width=%d New Height=%d", getMeasuredWidth(),
                        getMeasuredHeight()));
            }
        }

        // Detects whether the view hierarchy belongs to a Unity player
        private boolean isUnity() {
            // Follows a fixed path from the root view: its first child, then that child's second
            // child, then its first child. Any failed cast, missing child or other exception
            // leaves the result false.
            boolean result = false;
            try {
                ViewGroup v = (ViewGroup) this.getRootView();
                v = (ViewGroup) v.getChildAt(0);
                v = (ViewGroup) v.getChildAt(1);
                v = (ViewGroup) v.getChildAt(0);
                String className = v.getClass().getName();
                result = className.contains("UnityPlayer");
            } catch (Exception ex) {

            }
            return result;
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            lastL = getLeft();
            lastR = this.getRight();
            lastT = this.getTop();
            lastB = this.getBottom();


            Log.v("Alex", "onSizeChanged, scaleSize is " + this.getScaleSize()+" size is " + w +"x"+h);
            boolean isUnity = this.isUnity();

            // Returns early when already scaled outside Unity, or when the width is 0; a zero
            // height is passed to the superclass without setting any scale.
            if ((this.getScaleSize() != 0 && !isUnity)) {
                // Already scaled
                return;
            } else if (w == 0) {
                // Nothing to do here until the webview has been sized
                return;
            } else if (h == 0) {
                ObderenLogger.d(TAG, "onSizeChanged() height of 0 supplied");
                super.onSizeChanged(w, h, ow, oh);
                return;
            }

            Double scale = 0.0;
            // Uses the scale type chosen by onMeasure; NONE, which is also the value when the size
            // was forced, takes the smaller of the two ratios. Example: WIDTH with w 640 for a
            // 320-wide banner gives 2.0, so newScale is 200 and the web view's initial scale
            // becomes 201 percent.
            switch (scaleType) {
                case WIDTH:
                    scale = Double.valueOf(w) / Double.valueOf(bannerWidth);
                    break;
                case HEIGHT:
                    scale = Double.valueOf(h) / Double.valueOf(bannerHeight);
                    break;
                case NONE:
                    Double scaleWidth = Double.valueOf(w) / Double.valueOf(bannerWidth);
                    Double scaleHeight = Double.valueOf(h) / Double.valueOf(bannerHeight);
                    scale = Math.min(scaleWidth, scaleHeight);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported scaleType: " + scaleType);
            }

            ObderenLogger.d(TAG, String.format("onSizeChanged() Current w/h: %d/%d  Old w/h: %d/%d  Setting WebView scale size: %d", w, h, ow, oh, scale.intValue()));
            int newScale = (int) Math.floor(scale * 100);
            Log.d("alex","Set initial scale: " + newScale);
            this.getWebView().setInitialScale(newScale+1);

            this.getWebView().getSettings().setLoadWithOverviewMode(true);

            this.getWebView().actualWidth = w;
            this.getWebView().actualHeight = h;

            // A nonzero scale size makes later onMeasure and onSizeChanged calls skip rescaling
            // until it is reset to 0, as willRotateToInterfaceOrientation does.
            this.setScaleSize(newScale);

            super.onSizeChanged(w, h, ow, oh);
        }
    }

    ObderenAdView adView;

    @SuppressLint("NewApi")
    public BannerAdResult getBannerAd(BannerAdSize bannerAdSize, boolean cacheIndicatorEnabled) {
        ObderenLogger.i(TAG, "Banner Size: " + bannerAdSize.getWidth() + " " + bannerAdSize.getHeight());
        // createBannerLayout reads it for the debug indicator border
        this.cacheIndicatorEnabled = cacheIndicatorEnabled;

        BannerAdResult result = new BannerAdResult(this.bannerAd);


        adView = new BannerAdView(this.mContext, bannerAdSize.getWidth(), bannerAdSize.getHeight());
        // Popups do not force an exact width, and their bordered layer matches the parent's width.
        if (this.bannerAd.isPopup()) {
            adView.mForceExactWidth = false;
        }

        this.bannerAd.bannerAdView = (BannerAdView)this.adView;
        this.webView = adView.getWebView();
        ViewGroup.LayoutParams wvLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        boolean forceWidth = this.bannerAd.isPopup();
        FrameLayout rootLayout = createBannerLayout(mContext, forceWidth);
        result.setView(rootLayout);

        // Index 0 is the bordered RelativeLayout added in createBannerLayout.
        ViewGroup wvContainer = ((ViewGroup)rootLayout.getChildAt(0));
        wvContainer.addView(adView, wvLayoutParams);

        // Now try and display the markup
        try {
            loadAdData();
        } catch (Exception e) {
            result.setError(true);
            result.setErrorText("No banner ad available.");
            return result;
        }
        handleAdData(webView, markup);

        return result;
    }


    /**
     * Markup is taken in this order: from the constructor, then from an exact-size cache hit with
     * no best fit, then from a new fetch. A non-null cacheData makes a later doRefreshCache drop
     * this size's entry first.
     */
    private void loadAdData() throws EmptyGetAdsException {
        if (markup != null) {
            ObderenLogger.v(TAG, "loadAdData(): Markup provided, no need to download");
            return;
        }

        this.cacheData = getCacheData();
        if (cacheData != null) {
            ObderenLogger.i(TAG, "Using cached banner with size: " + cacheData.y);

            this.bannerAd.bannerAdSize = cacheData.y; //update banner size to match cache
            this.markup = cacheData.x;
            this.cacheIndicatorEnabled = isCacheIndicatorEnabled();
        } else {
            ObderenLogger.i(TAG, "Not using cached banner data!");
            doRefreshCache();
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void handleAdData(WebView webView, String markup) {
        Log.d("alex", "handling markup");
        if (webView == null) {
            ObderenLogger.e(TAG, "initBannerAdUI() needs a webview");
            return;
        }

        // Get the settings object from the webview
        webView.getSettings().setJavaScriptEnabled(true);
        // Place the webview scrollbars outside the content area
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // we don't want any padding around this webview (it'll muck up our maths)
        webView.setPadding(0,0,0,0);

        // Load the banner ad markup
        ObderenLogger.d(TAG, "Banner Ad Markup: " + markup);
        webView.loadData(markup, "text/html", "utf-8");
    }

    public String getBannerAdUrl() {
        return bannerAdUrl;
    }

    public void setBannerAdUrl(String bannerAdUrl) {
        this.bannerAdUrl = bannerAdUrl;
    }


    private BannerAdCacheMgr.Tuple<String, BannerAdSize> getCacheData() {
        BannerAdCacheMgr.Tuple<String, BannerAdSize> cacheData = null;
        if (adCacheMgr != null) {
            cacheData = adCacheMgr.getCache(mContext, bannerAd.getAdParameters(), bannerAd.bannerAdSize, false);
        }
        return cacheData;
    }

    /**
     * Called from loadAdData and from the refresh Runnable. It requests new markup for the ad's
     * current size with this helper as delegate, so the result arrives in handleAdData(String).
     * Any exception is only logged at debug level.
     */
    protected void doRefreshCache() {
        try {
            if (cacheData != null) {
                adCacheMgr.clearCacheForSize(this.bannerAd.bannerAdSize);
            }

            adCacheMgr.cacheBannerAd(mContext, this.bannerAd.getAdParameters(), this.bannerAd.bannerAdSize, this);
        } catch (Exception ex) {
            ObderenLogger.d(TAG, "Exception refreshing cache: " + ex.getMessage());
        }
    }

    public String downloadBannerMarkup() {
        // Returns an empty string on the main thread instead of blocking it; on other threads it
        // fetches synchronously, using the config built in the constructor.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Executing on main thread.
            ObderenLogger.e(TAG, "Called downloadBannerMarkup() from main thread. This has to happen in a background thread.");
            return "";

        }

        // Return the string that we get from the server.
        return obderenClient.getBannerMarkup(this.getAdsConfig);
    }

    public boolean isCacheIndicatorEnabled() {
        return this.cacheIndicatorEnabled;
    }

    public MarkupCache getBannerAdCache() {
        return this.bannerAdCache;
    }

    public void setBannerAdCache(BannerAdMarkupCache bannerAdCache) {
        this.bannerAdCache = bannerAdCache;
    }

    @Override
    public void handleAdData(String markup) {
        this.markup = markup;
        handleAdData(webView, markup);
    }

    public void setContext(Context mContext){
        this.mContext = mContext;
    }
    /**
     * Runs on the Timer's thread and reads the helper's fields directly.
     */
    class BannerTimerTask extends TimerTask {

        BannerAdHelper mBannerAdHelper;
        Rect r = new Rect();

        public BannerTimerTask(BannerAdHelper helper) {
            mBannerAdHelper = helper;
        }

        @Override
        public void run() {
            Activity attachedActivity = null;
            // A context that is not an Activity stops refreshing at the first tick, and so does a
            // finishing Activity.
            if (Activity.class.isInstance(mContext)) {
                attachedActivity = (Activity) mContext;
            }
            if (mContext != null && attachedActivity != null && !attachedActivity.isFinishing()) {

                // getLocalVisibleRect is true when any part of the web view is on screen; only
                // then is a refresh posted to the UI thread.
                if (webView != null && webView.getLocalVisibleRect(r)) {
                    //r, now has the visible rectangle of your webview.
                    mAdIsVisible = true;
                } else {
                    mAdIsVisible = false;
                }

                if (mAdIsVisible) {
                    attachedActivity.runOnUiThread(refreshAdView);
                }
            } else {
                // stop the task and the refresh timer
                this.cancel();
                stopBannerRefresh();
            }
        }
    }

}
