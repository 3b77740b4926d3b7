package com.solnorel.asmaulhusna.id;

import android.content.Intent;
import android.os.AsyncTask;

/**
 * Reads the app's private file named by extra.FILENAME into a new map and registers it under that
 * name; every answer echoes extra.FILENAME and extra.MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends WorkerService
{
	public AudioCacheLoader()
	{
		super(0, "com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.CANCELLED");
	}

	@Override
	Intent work(Intent request, AsyncTask<?, ?, ?> task)
	{
		String filename = request.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
		// A name the service has marked not found, or a file that no longer exists, is answered
		// without reading, so receivers can tell a missing file from an unreadable one.
		if (AudioCacheService.isNotFound(this, filename) || !getFileStreamPath(filename).exists())
		{
			return new Intent("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND").putExtras(request);
		}

		AudioCacheMap map = AudioCacheMap.read(this, filename);
		// Checked before registering, so a load called off during the read leaves the service's
		// maps as they were.
		if (task.isCancelled())
		{
			return null;
		}

		// read gives null for bad JSON or an unknown status name.
		if (map == null)
		{
			return new Intent("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.ERROR").putExtras(request);
		}
		AudioCacheService.registerMap(filename, map);
		return new Intent("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.LOADED").putExtras(request);
	}
}
