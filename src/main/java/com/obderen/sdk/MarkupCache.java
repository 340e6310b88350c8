package com.obderen.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Superclass for all Markup Cache classes. Manages the cache timeout and logic for when to expire the cache.
 */
abstract class MarkupCache {
	private final String TAG = "com.obderen.sdk";
	private String markup;
	private boolean isCached;
	private boolean isExpired;
	
	/**
	 * All caches share one daemon scheduler thread, so a discarded cache leaves no thread behind
	 * and none keeps the process alive. cacheRemover, and therefore refreshCache(), runs on that
	 * thread, not on the caller's thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MarkupCache");
			thread.setDaemon(true);
			return thread;
		}
	});
	ScheduledFuture<?> cacheRemoverHandle;
	
	protected int timeoutSecs = 60 * 60; // Default: clear cache after 1 hour.
	
	/**
	 * Called when the cache is empty and should be refreshed.
	 */
	protected abstract void refreshCache();
	
	/**
	 * Sets the new markup. The previous markup will be cleared and the timer to remove the markup again begins to count down.
	 * @param markup
	 */
    public void setMarkup(String markup) {
    	synchronized (this) {
        	// clear() also cancels the pending removal timer. Without this, the old timer could
        	// later wipe the new markup.
        	if (isCached) clear();  // Previous markup must be cleared before assigning new markup
            this.markup = markup;
            isCached = true;
            isExpired = false;
            
            // timeoutSecs is read when the timer is scheduled. Changing it affects only later
            // setMarkup calls.
            cacheRemoverHandle = scheduler.schedule(cacheRemover, timeoutSecs, TimeUnit.SECONDS);
    	}
    }

    /**
     * Clears the cache - does nothing if the cache is not set.
     */
    public void clear() {
    	synchronized (this) {
    		clearCache();
            
            if (cacheRemoverHandle!=null) {
                // cancel(true) may interrupt the remover if it is already running.
                cacheRemoverHandle.cancel(true);        // Cancel proactive clearing of expired cache
            }
    	}
    }

    /**
     * Clears just the cache and does not handle the proactive cache clearing timer.
     */
    private void clearCache() {
    	synchronized (this) {
            this.markup = null;
            isCached = false;
            ObderenLogger.d(TAG, "Markup cache cleared");
    	}
    }
    
    /**
     * This task will clear the cache.
     */
    final Runnable cacheRemover = new Runnable() {
		public void run() {
            // After this runs, isExpired stays true until the next setMarkup. Until then getMarkup
            // throws, even while refreshCache() is fetching new markup. A setMarkup or clear that
            // cancels this run once it has started interrupts it, and it then leaves the cache as
            // they set it and refreshes nothing.
            synchronized (MarkupCache.this) {
                if (Thread.interrupted()) return;
                clearCache();
                isExpired=true;
            }
            ObderenLogger.d(TAG, "CacheRemover has run and has removed expired cache. Will now refresh cache.");
            refreshCache();
		}
	};
	
	/**
	 * Returns the markup of the currently cached markup.
	 * @return
	 * @throws ExpiredCacheException - if the cache was expired and removed before this method was invoked.
	 */
    public String getMarkup() throws ExpiredCacheException {
    	synchronized (this) {
            // Only timer expiry causes a throw. Before any setMarkup, or after clear(), this
            // returns null instead.
            if (isExpired) {
            	throw new ExpiredCacheException("Markup is expired and had been removed from storage");
            }
            return markup;
    	}
    }
	
}
