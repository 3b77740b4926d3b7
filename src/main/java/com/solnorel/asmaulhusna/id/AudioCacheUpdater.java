package com.solnorel.asmaulhusna.id;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;

/**
 * AudioCacheUpdater.action.SET_DOWNLOADED: records extra.KEY as downloaded to extra.PATH in the
 * cache file extra.AUDIO_CACHE_FILENAME, which is not the service's current file. The map is the
 * one registered under that name, else the one in the file, else a new one. Every answer carries
 * the request's extras.
 */
public class AudioCacheUpdater extends WorkerService
{
	public AudioCacheUpdater()
	{
		super(2, "com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.CANCELLED");
	}

	@Override
	Intent work(Intent request, AsyncTask<?, ?, ?> task)
	{
		String filename = request.getStringExtra("com.solnorel.asmaulhusna.id.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.solnorel.asmaulhusna.id.extra.KEY");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		if (map == null)
		{
			// read can give null for an unreadable file; that ends in ERROR and leaves the file
			// unwritten.
			map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
		}

		if (task.isCancelled())
		{
			return null;
		}

		if (map != null)
		{
			// Only the name is kept and is joined to the map's own directory, e.g. PATH
			// ".../AudioCache/abc_0.mp3" is recorded as "abc_0.mp3". The name is set before
			// stored, since setFileName clears stored when the name changes.
			map.setFileName(key, new File(request.getStringExtra("com.solnorel.asmaulhusna.id.extra.PATH")).getName());
			map.setStored(key, true);
			// A map read from the file or created here has no status listener, so no one hears
			// this change.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			if (AudioCacheMap.write(this, filename, map))
			{
				return new Intent("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.SAVED").putExtras(request);
			}
		}
		return new Intent("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.ERROR").putExtras(request);
	}
}
