package com.solnorel.asmaulhusna.id;

/**
 * State of one cached audio file: its file name in the map's directory, whether the file is
 * stored, the download status and the download progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	/**
	 * "" means the item has no file, and getPath then gives "".
	 */
	public String fileName = "";
	public boolean stored;
	public Status status = Status.READY;
	public int progress;

	/**
	 * The item of a key that has no entry.
	 */
	public static CacheItem empty()
	{
		// A new object on every call, so a caller can change it without touching any map.
		return new CacheItem();
	}
}
