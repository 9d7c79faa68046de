/*
 * Callback that receives a cache key and the CacheItem.Status it has just moved to.
 */
package com.selvavel.doaa_lfaraj;

/**
 * Told each time a cached item's status changes.
 */
public interface StatusListener {

	void onStatusChanged(String key, CacheItem.Status status);
}
