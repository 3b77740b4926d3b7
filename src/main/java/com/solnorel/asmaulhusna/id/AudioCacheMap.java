package com.solnorel.asmaulhusna.id;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps each audio URI (the key) to its CacheItem. The methods are synchronized, since a
 * registered map is also read and written by the saver, loader and updater off the main thread.
 */
public class AudioCacheMap
{
	/**
	 * Told of a file that the map itself deleted, because its item was given another file.
	 */
	public interface MapListener
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * A single shared instance with no map listener; anything set on it is seen by every user of
	 * EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public volatile AudioCacheManager.StatusListener statusListener;
	public volatile MapListener mapListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/**
	 * The caller must hold the lock, or own a map no other thread can see yet. Setters create
	 * entries through this; getItem never does.
	 */
	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// For a present key this is the live item, whose fields later calls can change; for a
		// missing key it is a new one, and changes to it reach no map.
		return item != null ? item : CacheItem.empty();
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			entry(key).status = status;
		}

		// Read once into a local, so a listener cleared on another thread can't turn null between
		// the check and the call. The call runs outside the lock.
		AudioCacheManager.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setStored(String key, boolean stored)
	{
		entry(key).stored = stored;
	}

	public synchronized void setProgress(String key, int progress)
	{
		entry(key).progress = progress;
	}

	public synchronized boolean isStored(String key)
	{
		return getItem(key).stored;
	}

	/**
	 * The folder that the audio files go to, on external storage.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * The full path of the key's file, or "" when its item has no file.
	 */
	public synchronized String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		// An item with no file gives "" rather than the bare directory.
		return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
	}

	/**
	 * A file name for the key that is not yet used in the directory, with the URI's extension.
	 */
	public String createFileName(String key)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String fileName;
		int number = 0;
		do
		{
			fileName = Integer.toHexString(key.hashCode()) + "_" + number++ +
					(extension.isEmpty() ? "" : "." + extension);
		}
		while (new File(getDirectory(), fileName).exists());

		return fileName;
	}

	/**
	 * Gives the key's item another file; a stored file under the old name is deleted, the item is
	 * no longer stored, and the deletion is reported to mapListener.
	 */
	public void setFileName(final String key, String fileName)
	{
		String oldPath = "";
		synchronized (this)
		{
			CacheItem item = entry(key);
			// Only a stored file under a different name is dropped; setting the same name again
			// keeps the item stored.
			if (item.stored && !item.fileName.equals(fileName))
			{
				// Taken while the old name is still in place; after the assignment below, getPath
				// would give the new file.
				oldPath = getPath(key);
				item.stored = false;
			}
			item.fileName = fileName;
		}

		final String path = oldPath;
		// Deletion runs outside the lock and off the main thread. mapListener is read when the
		// delete ends, so a listener set after this call still hears it.
		if (new File(path).exists())
		{
			new FileDeleter(success ->
			{
				MapListener listener = mapListener;
				if (listener != null)
				{
					listener.onFileDeleted(key, path, success);
				}
			}).execute(path);
		}
	}

	/**
	 * The other map's entries join this one; where both hold a key, the other's entry is taken
	 * unless only this one's is stored.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// The CacheItem objects are shared, not copied: after a merge both maps hold the same
		// items.
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				CacheItem item = items.get(entry.getKey());
				// Taken when the key is new here, when this entry is not stored, or when both are
				// stored; on a tie the other map wins.
				if (item == null || !item.stored || entry.getValue().stored)
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Writes the map as JSON to the app's private file of that name; false on failure.
	 */
	static synchronized boolean write(Context context, String filename, AudioCacheMap map)
	{
		// MODE_PRIVATE replaces the file's contents instead of appending.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			JSONObject json = new JSONObject();
			synchronized (map)
			{
				for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
				{
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject()
							.put("file", item.fileName)
							.put("stored", item.stored)
							.put("status", item.status.name())
							.put("progress", item.progress));
				}
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException | JSONException e)
		{
			return false;
		}
	}

	/**
	 * Reads a map that write made from the app's private file of that name; null when the file
	 * can't be read.
	 */
	static synchronized AudioCacheMap read(Context context, String filename)
	{
		try (InputStream in = context.openFileInput(filename))
		{
			// The whole file is read in one buffer sized from its length.
			byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
			new DataInputStream(in).readFully(data);
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));

			// A read map has no listeners; whoever registers it sets them.
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject value = json.getJSONObject(key);
				CacheItem item = map.entry(key);
				item.fileName = value.getString("file");
				item.stored = value.getBoolean("stored");
				// An unknown name throws IllegalArgumentException, which makes read return null
				// like a JSON error.
				item.status = CacheItem.Status.valueOf(value.getString("status"));
				item.progress = value.getInt("progress");
			}
			return map;
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			return null;
		}
	}
}
