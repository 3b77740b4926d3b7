/*
 * Runs as a WorkerService background task: it looks up the map, returns null if the task was
 * called off (so the base class broadcasts its cancelled action), and otherwise answers with SAVED
 * or ERROR, each carrying the request's extras.
 */
package com.solnorel.asmaulhusna.id;

import android.content.Intent;
import android.os.AsyncTask;

/**
 * Writes the map registered under extra.FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends WorkerService
{
	public AudioCacheSaver()
	{
		// Id 1 is nonzero, so WorkerService calls startForeground with it on every start command.
		super(1, "com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.CANCELLED");
	}

	@Override
	Intent work(Intent request, AsyncTask<?, ?, ?> task)
	{
		String filename = request.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(filename);
		if (task.isCancelled())
		{
			return null;
		}

		// ERROR covers both a name with no registered map and a failed write.
		if (map != null && AudioCacheMap.write(this, filename, map))
		{
			return new Intent("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.SAVED").putExtras(request);
		}
		return new Intent("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.ERROR").putExtras(request);
	}
}
