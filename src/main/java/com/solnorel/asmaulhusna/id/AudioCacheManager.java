package com.solnorel.asmaulhusna.id;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheManager
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * The listener hears every status change of the current map; null removes it.
	 */
	void setStatusListener(StatusListener listener);

	/**
	 * A key with no entry gives a fresh READY item with no file that is not stored; no entry is
	 * created.
	 */
	CacheItem getItem(String key);

	void setStatus(String key, CacheItem.Status status);

	void setStored(String key, boolean value);

	void setProgress(String key, int progress);

	boolean hasEntry(String key);

	boolean isStored(String key);

	String getFilePath(String key);

	/**
	 * Returns false, and starts nothing, when no network is up.
	 */
	boolean downloadSimple(String key);

	boolean download(String key,
	                 boolean shouldOverwrite,
	                 boolean autoplay,
	                 PendingIntent autoplayIntent);

	/**
	 * True means the request was taken; a delete that then fails is reported by a later ERROR
	 * broadcast, and the item stays stored.
	 */
	boolean deleteCachedFile(String key);
}
