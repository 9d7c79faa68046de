/*
 * Contract for the per-URL cache records, implemented by AudioCacheMap.
 */
package com.selvavel.doaa_lfaraj;

/**
 * The offline cache's records, one CacheItem per track URL (the key), and where their files go.
 */
public interface AudioCacheStore {

	/** The key's item, or an empty one when the key is unknown. */
	CacheItem getItem(String key);

	String getCachePath();

	void setListener(StatusListener listener);

	void setProgress(String key, int progress);

	void setItemState(String key, int progress, CacheItem.Status status);

	/**
	 * AudioCacheMap calls its listener only when this changes the stored status.
	 */
	void setItemStatus(String key, CacheItem.Status status);

	void setItemPath(String key, String path);

	void setItemDownloaded(String key, boolean downloaded);

	/**
	 * Unlike getItem, this tells a stored key from an unknown one.
	 */
	boolean hasItem(String key);

	/** Whether the key's file has been downloaded. */
	boolean isCached(String key);

	CacheItem.Status getStatus(String key);

	String getFilePath(String key);

	/**
	 * The bare file name; in AudioCacheMap, createTempPath joins it to getCachePath.
	 */
	String getFileName(String key);

	/** The path in the cache folder that the key's download is written to. */
	String createTempPath(String key);
}
