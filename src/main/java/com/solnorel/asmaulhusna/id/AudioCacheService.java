/*
 * Keeps the current audio cache map, a per-key record of stored flag, status, progress and file
 * path, and drives helper services that load, save, update and download its entries. Requests
 * arrive as start intents through onStartCommand or as direct calls through the bound interface.
 * Results come back as local broadcasts, which four inner receivers registered in onCreate turn
 * into map updates and AudioCache broadcasts. A static registry of maps by filename lets a map
 * outlive the service instance and be picked up again. While downloads are counted in
 * activeDownloads the service stays in the foreground; when the count reaches zero it saves any
 * change and leaves the foreground.
 */
package com.solnorel.asmaulhusna.id;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Registry of maps by cache filename, shared by every instance of the service; it stays null
	 * until registerMap first stores something, which is why findMap checks it for null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Optional outside listener; broadcastListener calls it after sending its own broadcast.
	 */
	private AudioCacheManager.StatusListener listener;

	LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager nm;
	private NotificationCompat.Builder nb;

	/**
	 * Name of the cache file that currentMap belongs to; it is the default filename for SAVE_CACHE
	 * and LOAD_CACHE, and the downloader receiver compares it with AUDIO_CACHE_FILENAME to decide
	 * whether an event belongs to this cache.
	 */
	String currentFileName = "";
	/**
	 * Filename of the load in flight, or "" when none; startLoad skips a request for this name,
	 * and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that
	 * name.
	 */
	private String loadingFileName;
	/**
	 * Filename of the save in flight, or "" when none; saver events for any other name are
	 * ignored.
	 */
	private String savingFileName;
	/**
	 * After each SAVED, CANCELLED or ERROR from the saver for savingFileName, a non-empty value
	 * here is passed to startLoad and then cleared.
	 */
	private String queuedFileName = "";

	/**
	 * Keys whose download is being followed; created lazily by trackDownload and set back to null
	 * whenever its last key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Downloads started by download() and not yet finished; each terminal event lowers it, values
	 * below zero are clamped to zero, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * hasChanged compares these two wall-clock stamps: a change at 2000 after a save at 1500
	 * reports a change, while a save at 2500 clears it.
	 */
	private long lastSavedMillis;
	private long lastChangeMillis;

	/**
	 * Installed on each map this service adopts, so file deletions the map performs itself are
	 * reported as DELETED on success or as an ERROR carrying the formatted message on failure.
	 */
	private AudioCacheMap.MapListener mapListener = (key, path, success) ->
	{
		if (success)
		{
			broadcastDeleted(key, path);
		}
		else
		{
			broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created when the instance is constructed; onCreate only replaces it when it is null or EMPTY
	 * and then attaches broadcastListener.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(mapListener);

	/**
	 * A null or empty filename is ignored, and a null map removes the entry, so registerMap("a",
	 * m) followed by registerMap("a", null) leaves no map for "a".
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (map != null)
			{
				cacheMaps.put(filename, map);
			}
			else
			{
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty filename, before the first registration, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap findMap(String filename)
	{
		AudioCacheMap map = null;

		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			map = cacheMaps.get(filename);
		}

		return map;
	}

	/**
	 * The filename must not be null, since its length is read unguarded; an empty name or a
	 * missing preference gives false.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		boolean notfound = false;
		int length = filename.length();
		if (length > 0)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				notfound = sharedPref.getBoolean("notfound_" + filename, false);
			}
		}
		return notfound;
	}

	/**
	 * Sets the flag that isNotFound reads, in the same private preferences file and under the same
	 * "notfound_" key; apply() writes it in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind hands out a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialize members
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Set up here, ahead of download and deleteCachedFile, both of which consult
		// NetworkChecker.isAvailable before acting.
		NetworkChecker.init(this);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On API 26 and later a notification needs a channel; "audio_cache" must match the id
		// passed to the builder in getNotificationBuilder, and it is kept quiet: low importance,
		// hidden on the lock screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			nm.createNotificationChannel(channel);
		}

		// Guarantees a writable map before the listener is attached, in case the field is null or
		// the shared EMPTY map.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
		{
			currentMap = new AudioCacheMap(mapListener);
		}

		// Status changes the map reports now stamp lastChangeMillis and are rebroadcast, which is
		// what makes hasChanged true.
		currentMap.statusListener = broadcastListener;

		// Each receiver is registered only when its field is null and is unregistered and nulled
		// in onDestroy; LocalBroadcastManager delivers only broadcasts sent inside this process.
		if (downloaderReceiver == null)
		{
			// Register for various downloader events
			IntentFilter filter = new IntentFilter("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			// Register for various saver events
			IntentFilter filter = new IntentFilter("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			broadcaster.registerReceiver(saverReceiver, filter);

			// No save can be in flight yet, so the in-flight name starts empty.
			savingFileName = "";
		}

		if (loaderReceiver == null)
		{
			// Register for various loader events
			IntentFilter filter = new IntentFilter("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			broadcaster.registerReceiver(loaderReceiver, filter);

			loadingFileName = "";
		}

		if (updaterReceiver == null)
		{
			// Register for various updater events
			IntentFilter filter = new IntentFilter("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// Assumes a non-null intent that carries an action; START_NOT_STICKY below keeps the
		// system from restarting the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.START"))
		{
			// Nothing needs to be done
		}
		else if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
			// An empty filename falls back to currentFileName; when both are empty startSave
			// receives an empty name and does nothing.
			if ((filename == null || filename.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}

			// With ONLY_IF_CHANGED set the save runs only when hasChanged is true; without it the
			// save always starts.
			if (!intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.ONLY_IF_CHANGED", false) ||
					hasChanged())
			{
				startSaveCurrent(filename);
			}
		}
		else if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					(currentFileName != null && currentFileName.length() > 0))
			{
				filename = currentFileName;
			}

			// startLoad ignores an empty name and a name that is already loading.
			startLoad(filename);
		}
		else if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.DOWNLOAD"))
		{
			// FROM_URI is the cache key; whether the download started is not reported back to the
			// sender.
			boolean shouldOverwrite = intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.OVERWRITE", false);
			download(intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI"),
					shouldOverwrite,
					intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY_INTENT"));

		}
		else if (action.equals("com.solnorel.asmaulhusna.id.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI"));
		}

		// If the process is killed the service is not recreated until it is started again
		// explicitly.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first so no helper event can touch currentMap after it is nulled
		// below.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before the listeners are cleared; startSave registers the map under
		// currentFileName, so the registry still holds it after this instance drops the reference.
		saveIfChanged();
		if (currentMap != null)
		{
			currentMap.statusListener = null;
			currentMap.mapListener = null;
		}

		currentMap = null;

		super.onDestroy();
	}

	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSave(currentFileName, currentMap);
		}
	}

	/**
	 * Unlike broadcastErrorFor, this error carries an empty FILE and no ERROR_MESSAGE.
	 */
	void broadcastUnknownError()
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	void broadcastErrorFor(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The key is the source URI and the path is where the file sits locally.
	 */
	void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", key);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", key);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stamping lastChangeMillis first makes every reported status change count as unsaved; the
	 * status travels as its enum name, and the outside listener hears of it only after the
	 * broadcast.
	 */
	private AudioCacheManager.StatusListener broadcastListener = (key, status) ->
	{
		lastChangeMillis = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.STATUS", status.name());
		intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILE", key);
		broadcaster.sendBroadcast(intent);

		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Strictly greater: equal stamps count as unchanged, and both start at zero, so a fresh
	 * instance reports no change.
	 */
	private boolean hasChanged()
	{
		return lastChangeMillis > lastSavedMillis;
	}

	void startSaveCurrent(String filename)
	{
		startSave(filename, currentMap);
	}

	/**
	 * Skips an empty name, a null map, or the name already being saved; the map is registered
	 * under the filename before the saver starts, so it can be looked up by that name through
	 * findMap.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFileName))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, map);
				intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", filename);
				savingFileName = filename;

				// ContextCompat picks startForegroundService on API 26 and later and startService
				// before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Unlike saving, loading starts as a plain background service; a request for the name already
	 * loading is dropped instead of restarting it.
	 */
	void startLoad(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", filename);
				loadingFileName = filename;

				startService(intent);

				// Starting the queued name directly means the saver receivers will not start it a
				// second time.
				if (filename.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * With no map registered under the filename, a fresh map is created, registered and loaded
	 * from disk. Otherwise the registered map is adopted and rewired to this service's listeners;
	 * when merge is true it first takes in the entries of the map being replaced. Example:
	 * switching from "a" to a registered "b" with merge true calls b.merge(mapOfA), then makes b
	 * current. currentFileName changes in both cases.
	 */
	void setCurrentFile(String filename, boolean merge)
	{
		AudioCacheMap existing = AudioCacheService.findMap(filename);
		if (existing == null)
		{
			currentMap = new AudioCacheMap(mapListener);

			currentMap.statusListener = broadcastListener;
			AudioCacheService.registerMap(filename, currentMap);
			startLoad(filename);
		}
		else
		{
			existing.mapListener = mapListener;
			existing.statusListener = broadcastListener;
			if (merge &&
					currentMap != null &&
					existing != currentMap)
			{
				existing.merge(currentMap);
			}
			currentMap = existing;
		}
		currentFileName = filename;
	}

	/**
	 * Passing null stops forwarding.
	 */
	public void setStatusListener(AudioCacheManager.StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * These accessors delegate to currentMap and fall back to an empty item, false or "" when it
	 * is null, as after onDestroy.
	 */
	public CacheItem getItem(String key)
	{
		if (currentMap != null)
		{
			return currentMap.getItem(key);
		}
		else
		{
			return CacheItem.empty();
		}
	}

	public void setStatus(String key, CacheItem.Status status)
	{
		if (currentMap != null)
		{
			currentMap.setStatus(key, status);
		}
	}

	public void setStored(String key, boolean value)
	{
		if (currentMap != null)
		{
			currentMap.setStored(key, value);
		}
	}

	public void setProgress(String key, int progress)
	{
		if (currentMap != null)
		{
			currentMap.setProgress(key, progress);
		}
	}

	public boolean hasEntry(String key)
	{
		if (currentMap != null)
		{
			return currentMap.hasEntry(key);
		}
		else
		{
			return false;
		}
	}

	public boolean isStored(String key)
	{
		if (currentMap != null)
		{
			return currentMap.isStored(key);
		}
		else
		{
			return false;
		}
	}

	public String getFilePath(String key)
	{
		if (currentMap != null)
		{
			return currentMap.getPath(key);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay, no PendingIntent.
	 */
	public boolean downloadSimple(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already downloading, already cached, or a download was started;
	 * false for a null map, an empty key, or no network. Example: a stored key whose file exists,
	 * with shouldOverwrite false, is set READY and answered with ALREADY_IN_CACHE even offline; if
	 * that file is gone, the request falls through to a new download.
	 */
	public boolean download(String key,
	                        boolean shouldOverwrite,
	                        boolean autoplay,
	                        PendingIntent autoplayIntent)
	{
		// Checked before the key itself, so a duplicate request returns true without starting a
		// second download.
		if (isDownloading(key))
		{
			return true;
		}

		if (currentMap == null || key == null || key.length() == 0)
		{
			return false;
		}

		if (!shouldOverwrite &&
				currentMap.isStored(key))
		{
			String path = currentMap.getPath(key);
			File file = new File(path);

			if (file.exists())
			{
				currentMap.setStatus(key, CacheItem.Status.READY);

				Intent intent = new Intent();
				intent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", key);
				intent.putExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH", path);
				broadcaster.sendBroadcast(intent);

				return true;
			}
		}

		if (NetworkChecker.isAvailable())
		{
			// The entry is marked QUEUED before any file work, so listeners see it at once.
			currentMap.setStatus(key, CacheItem.Status.QUEUED);

			File outDir = new File(currentMap.getDirectory());
			// Creates any missing parent directories; the result is not checked.
			outDir.mkdirs();

			// The new file name is stored in the entry so getPath on the next lines returns the
			// destination.
			String fileName = currentMap.createFileName(key);
			currentMap.setFileName(key, fileName);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", key);
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH", currentMap.getPath(key));
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY", autoplay);
			// Tags the download with its cache file, so its events still match this cache after
			// currentMap changes.
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.AUDIO_CACHE_FILENAME",
					currentFileName);
			intent.putExtra("com.solnorel.asmaulhusna.id.extra.TIMESTAMP", System.currentTimeMillis());

			if (autoplayIntent != null)
			{
				intent.putExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY_INTENT",
						autoplayIntent);
			}

			intent.putExtra("com.solnorel.asmaulhusna.id.extra.OVERWRITE", false);

			// A server answer typed text/html is to be rejected rather than saved as audio.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.solnorel.asmaulhusna.id.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(intent);
			// The count is raised and the service goes to the foreground only once a download is
			// started, so the requests that return early above leave neither behind.
			Notification status = getNotificationBuilder()
					.setContentText("")
					.build();

			activeDownloads++;
			// The same notification id is reused by the progress updates, which then replace this
			// notification.
			startForeground(R.id.audio_download_notification, status);
			// Makes isDownloading true for the key, so repeated requests return early until the
			// download ends.
			trackDownload(key);

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true whenever the entry is marked stored, even when the file is already gone or its
	 * deletion later fails; nothing is done offline, for an empty key, or without a map.
	 */
	public boolean deleteCachedFile(final String key)
	{
		boolean deletable = false;
		if (currentMap != null &&
				key != null && key.length() > 0 &&
				NetworkChecker.isAvailable())
		{
			if (currentMap.isStored(key))
			{
				deletable = true;

				final String path = currentMap.getPath(key);

				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						// Deletion runs in the background; the entry is cleared and set READY only
						// when the deleter reports success, otherwise an error is broadcast.
						FileDeleter deleter = new FileDeleter(success ->
						{
							if (success)
							{
								currentMap.setStored(key, false);
								currentMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorFor(key,
										getString(R.string.unable_to_delete_file, path));
							}
						});

						deleter.execute(path);
					}
					else
					{
						// The file is already missing, so the entry is reset at once without
						// broadcasting DELETED.
						currentMap.setStored(key, false);
						currentMap.setStatus(key, CacheItem.Status.READY);
					}
				}
			}
		}

		return deletable;
	}

	/**
	 * False for a null key or while no download is tracked.
	 */
	boolean isDownloading(String key)
	{
		return (pendingDownloads != null &&
				key != null &&
				pendingDownloads.contains(key));
	}

	/**
	 * Built once and reused, so each update only changes text and progress; setOnlyAlertOnce keeps
	 * those repeated updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (nb == null)
		{
			nb = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return nb;
	}

	/**
	 * A set, so adding a key that is already tracked has no effect.
	 */
	private void trackDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * LOADED has two modes. Without MERGE_AND_DELETE it is accepted only for currentFileName,
	 * whose registered map is adopted with merging. With it, a different file's map takes in the
	 * current map, becomes current under currentFileName, and the loaded file is deleted, flagged
	 * not found and dropped from the registry.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (!filename.equals(currentFileName))
						{
							AudioCacheMap incomingMap = findMap(filename);
							if (incomingMap != null)
							{
								incomingMap.mapListener = mapListener;
								incomingMap.statusListener = broadcastListener;
								// Merging the current map into the incoming one keeps entries
								// already present here.
								if (incomingMap != currentMap &&
										currentMap != null)
								{
									incomingMap.merge(currentMap);
								}
								currentMap = incomingMap;
								// The merged map now also answers to currentFileName, so later
								// saves write it under the current name.
								registerMap(currentFileName, currentMap);

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									// The result of the deletion is ignored
									FileDeleter deleter = new FileDeleter(success ->
									{
									});
									deleter.execute(path);
								}
								// Flags the source file so isNotFound reports it from now on.
								markNotFound(AudioCacheService.this, filename);
								AudioCacheService.registerMap(filename, null);
								// Forces hasChanged so the merged contents are saved by the next
								// saveIfChanged.
								lastChangeMillis = System.currentTimeMillis();

								broadcastLoaded(filename);
							}
						}
					}
					else
					{
						if (filename.equals(currentFileName))
						{
							// The loader's map is expected under this name; if it differs from
							// currentMap, the current entries are merged into it first.
							setCurrentFile(filename, true);

							if (filename.equals(queuedFileName))
							{
								queuedFileName = "";
							}

							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);

							// Cleared only here; the merge-and-delete branch leaves
							// loadingFileName as it was.
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Only the load in flight is reported as cancelled.
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				if (filename != null &&
						filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);

					loadingFileName = "";
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.MERGE_AND_DELETE", false);
				// In merge-and-delete mode a missing file is flagged and not reported; otherwise
				// it is an unknown error for the load in flight.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null &&
						filename.equals(loadingFileName))
				{
					broadcastUnknownError();

					loadingFileName = "";
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored.
				if (!mergeAndDelete &&
						filename != null &&
						filename.equals(loadingFileName))
				{
					broadcastUnknownError();

					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Every saver result is ignored unless it names savingFileName; each one clears that name and
	 * then starts any queued load. Only SAVED updates lastSavedMillis, so after a cancel or an
	 * error the map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					lastSavedMillis = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);

						queuedFileName = "";
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);

						queuedFileName = "";
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName))
				{
					broadcastUnknownError();

					savingFileName = "";

					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						startLoad(queuedFileName);

						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * An event is accepted when its AUDIO_CACHE_FILENAME equals currentFileName or when the
	 * current map already has the key; currentMap is non-null here because receivers are
	 * unregistered before onDestroy nulls it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.AUDIO_CACHE_FILENAME");
			boolean myCache = cacheFilename != null &&
					cacheFilename.equals(currentFileName);
			if ("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (myCache || currentMap.hasEntry(key))
					{
						String path = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH");
						currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);

						// Tracks the key even for a download this instance did not start;
						// activeDownloads is not raised here.
						trackDownload(key);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH", path);
						broadcaster.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (myCache || currentMap.hasEntry(key))
					{
						String path = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH");
						currentMap.setStored(key, true);
						currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Decided before the key leaves pendingDownloads, because after removal
						// isDownloading would return false.
						boolean unlock = myCache || isDownloading(key);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Stopping the foreground with true also removes the download
						// notification, but only after the last counted download ends and any
						// change has been handed to the saver.
						if (unlock)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// A download for another cache file is passed to AudioCacheUpdater with every
					// original extra plus KEY and PATH; its outcome returns through
					// AudioCacheUpdaterReceiver. If the key was also released above, the updater's
					// SAVED finds it no longer pending and only rebroadcasts DOWNLOADED.
					if (!myCache)
					{
						String path = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH");
						// The cache filename, key and path must all be non-empty, or no update is
						// started.
						if ((cacheFilename != null && !cacheFilename.isEmpty()) &&
								(key != null && !key.isEmpty()) &&
								(path != null && !path.isEmpty()))
						{
							Intent updateIntent = new Intent("com.solnorel.asmaulhusna.id.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.solnorel.asmaulhusna.id.extra.AUDIO_CACHE_FILENAME",
									cacheFilename);
							updateIntent.putExtra("com.solnorel.asmaulhusna.id.extra.KEY", key);
							updateIntent.putExtra("com.solnorel.asmaulhusna.id.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (myCache || currentMap.hasEntry(key))
					{
						long progress = intent.getLongExtra("com.solnorel.asmaulhusna.id.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.solnorel.asmaulhusna.id.extra.TOTAL_BYTES", 0);

						// Keeps only the last path segment, trying '/' first and '\\' only when
						// there is no '/': "/files/audio/x.mp3" becomes "x.mp3", and a path with
						// neither separator is used whole.
						String filename = "";
						String path = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH");
						if (path != null)
						{
							filename = path;
							int index = filename.lastIndexOf('/');
							if (index < 0)
							{
								index = filename.lastIndexOf('\\');
							}

							if (index >= 0)
							{
								filename = filename.substring(index + 1);
							}
						}

						Notification status = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) total, (int) progress, false)
								.build();

						// Reuses the startForeground id, so the foreground notification itself
						// shows the progress.
						nm.notify(R.id.audio_download_notification, status);
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (myCache || currentMap.hasEntry(key))
					{
						// The entry is marked CANCELLED even when the download is not counted
						// here; the count is lowered only for this cache or a tracked key.
						currentMap.setStatus(key, CacheItem.Status.CANCELLED);

						if (myCache || isDownloading(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (myCache || currentMap.hasEntry(key))
					{
						currentMap.setStatus(key, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE");
						// A message, when present, goes out with the key; otherwise a generic
						// error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							broadcastErrorFor(key, errorMessage);
						}
						else
						{
							broadcastUnknownError();
						}

						if (myCache || isDownloading(key))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Outcomes of AudioCacheUpdater runs, matched by KEY rather than by cache file. SAVED fires
	 * any autoplay intent and broadcasts DOWNLOADED; every outcome for a key still pending
	 * releases it and lowers the download count, with the same save and stopForeground at zero.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// A key already released by the downloader receiver is only rebroadcast, so
					// the count is not lowered twice for it.
					if (isDownloading(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isDownloading(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if ("com.solnorel.asmaulhusna.id.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.solnorel.asmaulhusna.id.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isDownloading(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
