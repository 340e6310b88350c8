/*
 * Keeps at most one background markup fetch per banner size, so a banner view can use markup that
 * was downloaded before it was shown. cacheBannerAd builds the request config and a
 * BannerAdMarkupCache, then starts an AsyncInterstitialCache task and stores it under the size.
 * Any earlier task for that size is cancelled and its markup cleared first. getCache serves markup
 * only from tasks that have finished and whose cache has not expired, either for the exact size
 * or, on request, for the widest cached size that fits the screen. The callback and client set
 * here are handed to each task as it is created.
 */
package com.obderen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obderen.clientapi.ObderenClient;
import com.obderen.clientapi.GetAdsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single place for keeping interstitial ad cache
 */
class BannerAdCacheMgr {

    /**
     * Receives the markup from a cache fetch; cacheBannerAd passes null here when there is no
     * network connection.
     */
    public static interface DataRequestDelegate {
        void handleAdData(String markup);
    }

    /**
     * Holds one task per size; an entry is replaced through clearCacheForSize, so the old task is
     * cancelled and its markup cleared.
     */
    private final Map<BannerAdSize, AsyncInterstitialCache> cacheMap = new HashMap<BannerAdSize, AsyncInterstitialCache>();
    private CacheCallback callback;
    private ObderenClient obderenClient;

    private static final String TAG = "com.obderen.sdk";

    public BannerAdCacheMgr() { /* no op */ }

    /**
     * Uses no ad parameters and no delegate, so nobody is notified when this fetch ends.
     */
    public synchronized void cacheInterstitial(Context context, BannerAdSize bannerAdSize) {
        this.cacheBannerAd(context, null, bannerAdSize, null);
    }

    /**
     * Builds a new BannerAd and config on every call; the delegate is called by the task, or right
     * here with null when offline.
     */
    public synchronized void cacheBannerAd(Context context, AdParameters adParameters, BannerAdSize bannerAdSize, DataRequestDelegate delegate) {
        ObderenLogger.i(TAG, String.format("Caching interstitial for size w=%d h=%d",
                bannerAdSize.getWidth(), bannerAdSize.getHeight()));
        // Without a connection nothing is queued, and the delegate gets no markup, as after a
        // failed fetch.
        if (!ConnectionManager.isActiveConnection(context)) {
            ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
            if (delegate != null) delegate.handleAdData(null);
            return;
        }
        BannerAd interstitialAd = new BannerAd(true);
        interstitialAd.setAdParameters(adParameters);
        GetAdsConfig adsConfig = ConfigFactory.createGetAdsConfig(context, interstitialAd, bannerAdSize.getAdTypeId());
        // create markup cache
        BannerAdMarkupCache bannerAdCache = new BannerAdMarkupCache();
        bannerAdCache.setAdsConfig(adsConfig);
        bannerAdCache.setBannerAdSize(bannerAdSize);
        bannerAdCache.setBannerAdCacheManager(this);
        // finally cache the banner ad
        cacheBannerAd(adsConfig, bannerAdSize, bannerAdCache, delegate);
    }

    public synchronized void cacheBannerAd(GetAdsConfig config, BannerAdSize bannerAdSize, BannerAdMarkupCache cache, DataRequestDelegate delegate) {
        // create async task
        AsyncInterstitialCache async = new AsyncInterstitialCache(cache, config, delegate, this.callback, this.obderenClient);
        // clear cache for this ad size
        if (this.cacheMap.containsKey(bannerAdSize)) {
            // This must run before the put below; otherwise the new task would be the one
            // cancelled.
            this.clearCacheForSize(bannerAdSize);
        }
        // ...and cache this ad size
        async.execute();
        this.cacheMap.put(bannerAdSize, async);
    }

    /**
     * This method is not synchronized, but every helper it calls is. It returns null when nothing
     * is cached, or when the exact size is not ready and best fit is off or finds nothing.
     */
    public Tuple<String, BannerAdSize> getCache(Context context, AdParameters adParameters, BannerAdSize bannerAdSize, boolean tryBestFit) {
        Tuple<String, BannerAdSize> result = null;
        if (this.isCacheEmpty()) {
            return result;
        }
        String markup = this.getCacheForSize(bannerAdSize);
        if (markup != null) {
            result = new Tuple<String, BannerAdSize>(markup, bannerAdSize);
        } else if (tryBestFit) {
            // try best fit
            result = getBestFitInterstitialCache(context);
        }
        return result;
    }

    private synchronized Tuple<String, BannerAdSize> getBestFitInterstitialCache(Context context) {
        Tuple<String, BannerAdSize> result = null;
        // sort cache sizes in descending order of their width & start matching for best fit
        List<BannerAdSize> interstitialSizes = this.getSortedCacheSizes();
        // Walks sizes from widest to narrowest, remembering each one that has markup, and stops at
        // the first that fits the screen. If none fits, the last one remembered (the narrowest
        // with markup) is returned. Example: with markup cached for 728-wide and 320-wide sizes on
        // a 480-wide screen, 728 is remembered but fails the screen test, then 320 is taken and
        // fits.
        for (BannerAdSize size : interstitialSizes) {
            String markup = getCacheForSize(size);
            if (markup == null) {
                continue;
            }
            result = new Tuple<String, BannerAdSize>(markup, size);
            if (isBannerAdSizeInScreenRange(context, size)) {
                ObderenLogger.d(TAG, String.format("Interstitial size (%s) is in screen range.", size));
                break;
            }
        }
        if (result != null) {
            ObderenLogger.d(TAG, String.format("Returning interstitial size (%s) as best fit.", result.y));
        }
        return result;
    }

    private synchronized String getCacheForSize(BannerAdSize bannerAdSize) {
        if (!this.cacheMap.containsKey(bannerAdSize)) {
            return null;
        }
        AsyncInterstitialCache cache = this.cacheMap.get(bannerAdSize);
        // A task counts as ready when AsyncTask reports FINISHED or the task says it is finished;
        // a pending or running task yields null instead of blocking.
        if (cache.getStatus() != AsyncTask.Status.FINISHED && !cache.isFinished()) {
            return null;
        }
        String markup = null;
        try {
            markup = cache.getMarkupCache().getMarkup();
        } catch (ExpiredCacheException ex) {
            ObderenLogger.w(TAG, String.format("Cache for interstitial (w=%d h=%d) has expired", bannerAdSize.getWidth(), bannerAdSize.getHeight()));
        }

        return markup;
    }

    private static boolean isBannerAdSizeInScreenRange(Context context, BannerAdSize bannerAdSize) {
        Point screen = DrawingUtils.getScreenSize(context);
        ObderenLogger.d(TAG, String.format("Screen size: Width=%d Height=%d", screen.x, screen.y));
        return bannerAdSize.getWidth() <= screen.x && bannerAdSize.getHeight() <= screen.y;
    }

    private List<BannerAdSize> getSortedCacheSizes() {
        List<BannerAdSize> interstitialSizes = new ArrayList<BannerAdSize>();
        // Sorts a copy of every known size, not only the cached ones; sizes with no entry are
        // skipped by the caller. Collections.sort is stable, so sizes of equal width keep their
        // ALL_SIZES order.
        interstitialSizes.addAll(BannerAdSize.ALL_SIZES);
        Collections.sort(interstitialSizes, new Comparator<BannerAdSize>() {
            @Override
            public int compare(BannerAdSize lhs, BannerAdSize rhs) {
                // Descending width: a wider lhs comes first, a narrower one after.
                return (lhs.getWidth() > rhs.getWidth() ? -1 : (lhs.getWidth() < rhs.getWidth() ? 1 : 0));
            }
        });

        return interstitialSizes;
    }

    private synchronized boolean isCacheEmpty() {
        return this.cacheMap.size() == 0;
    }

    public synchronized void clearCache() {
        for (Iterator<Map.Entry<BannerAdSize, AsyncInterstitialCache>> it = cacheMap.entrySet().iterator(); it
                .hasNext();) {
            Map.Entry<BannerAdSize, AsyncInterstitialCache> item = it.next();
            AsyncInterstitialCache cacheItem = item.getValue();
            this.finalizeCacheItem(cacheItem);
            it.remove(); // avoids ConcurrentModificationException
        }
    }

    public synchronized void clearCacheForSize(BannerAdSize bannerAdSize) {
        if (!this.cacheMap.containsKey(bannerAdSize)) {
            return;
        }
        this.finalizeCacheItem(this.cacheMap.get(bannerAdSize));
        this.cacheMap.remove(bannerAdSize);
    }

    private void finalizeCacheItem(AsyncInterstitialCache cacheItem) {
        // Cancels with interruption only if the task has not finished, but clears the markup cache
        // in every case, so a cleared size never serves old markup.
        if (cacheItem.getStatus() != AsyncTask.Status.FINISHED) {
            cacheItem.cancel(true); // cancel only if it isn't finished
        }
        cacheItem.getMarkupCache().clear();
    }

    void setCallback(CacheCallback callback) {
        this.callback = callback;
    }

    void setObderenClient(ObderenClient obderenClient) {
        this.obderenClient = obderenClient;
    }

    /**
     * Inner non-static class, so each instance keeps a reference to the manager that made it; x is
     * the markup and y the size it came from.
     */
    public class Tuple<X, Y> {
        public final X x;
        public final Y y;

        public Tuple(X x, Y y) {
            this.x = x;
            this.y = y;
        }
    }

}
