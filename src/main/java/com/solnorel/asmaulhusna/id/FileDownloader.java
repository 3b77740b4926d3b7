/*
 * Runs inside WorkerService's background task. It first broadcasts DOWNLOADING, refuses an
 * existing target unless OVERWRITE is set, and checks the HTTP status and content type. It then
 * copies the body in 16384-byte chunks and sends throttled PROGRESS broadcasts. The answer is
 * DOWNLOADED, or ERROR with an ERROR_MESSAGE, or null when cancelled so the base class sends its
 * cancelled action.
 */
package com.solnorel.asmaulhusna.id;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH over HTTP. Every broadcast carries the request's
 * extras; no partial file is kept after an error or a cancel.
 */
public class FileDownloader extends WorkerService
{
	public FileDownloader()
	{
		super(0, "com.solnorel.asmaulhusna.id.FileDownloader.broadcast.CANCELLED");
	}

	@Override
	Intent work(Intent request, AsyncTask<?, ?, ?> task)
	{
		send(new Intent("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADING").putExtras(request));

		File file = new File(request.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH"));
		// The error answer is built first, so each failure only adds its message; success reuses
		// it by switching the action and keeps the extras.
		Intent answer = new Intent("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.ERROR").putExtras(request);
		if (file.exists() && !request.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.OVERWRITE", false))
		{
			return answer.putExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE", "File exists: " + file);
		}

		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.solnorel.asmaulhusna.id.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.solnorel.asmaulhusna.id.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased; for
			// example "Text/HTML; charset=utf-8" becomes "text/html".
			if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				throw new IOException("Unacceptable content type " + type);
			}

			// This is -1 when the server gives no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgressMillis = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				// The cancel flag is checked before each read, so a cancel stops the copy after at
				// most the chunk in hand; a read of -1 ends it normally.
				for (int count; !task.isCancelled() && (count = in.read(buffer)) >= 0; )
				{
					out.write(buffer, 0, count);
					done += count;
					// lastProgressMillis starts at 0, so the first chunk always sends PROGRESS;
					// after that at most one goes out per 250 ms.
					if (System.currentTimeMillis() - lastProgressMillis >= 250)
					{
						lastProgressMillis = System.currentTimeMillis();
						send(new Intent("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.PROGRESS").putExtras(request)
								.putExtra("com.solnorel.asmaulhusna.id.extra.PROGRESS_BYTES", done)
								.putExtra("com.solnorel.asmaulhusna.id.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				connection.disconnect();
			}

			if (!task.isCancelled())
			{
				return answer.setAction("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADED");
			}
		}
		catch (IOException e)
		{
			answer.putExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE", e.toString());
		}

		// Only a failure or a cancel gets here, since success returned above.
		file.delete();
		// A cancel wins over an error: null is returned even when the copy also failed.
		return task.isCancelled() ? null : answer;
	}
}
