/*
 * Drives AudioCacheService under Robolectric. setUp creates the service, starts it with the START
 * action and records each local AudioCache broadcast in order. The worker services it asks for are
 * taken from the app's started-service queue and run by hand through play. Tests wait by polling
 * the main looper with waitFor, because worker answers come from background threads and are
 * delivered on the main thread. A local HTTP server from serve gives downloads real bodies,
 * content types and status codes, and a latch holds the /slow response open until a test or
 * tearDown releases it.
 */
package com.solnorel.asmaulhusna.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The service as Android runs it: started by intents, bound, and answered by the services it
 * starts, which the tests start in Android's place.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String KEY = "http://audio.test/one.mp3";
	private static final String OTHER_KEY = "http://audio.test/two.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts are kept in arrival order; broadcast returns the first one with a given action,
	 * so loops that expect a fresh one clear the list first.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * The latch is released once; after that every /slow response is sent in full without waiting.
	 */
	private final CountDownLatch slowAnswer = new CountDownLatch(1);
	/**
	 * It is set on a server thread and read on the test thread, hence volatile; it holds the
	 * Accept header of the latest request.
	 */
	private volatile String acceptHeader;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.STATUS_CHANGE",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.DELETED",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.SAVED",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.LOADED",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.DOWNLOADED",
				"com.solnorel.asmaulhusna.id.AudioCache.broadcast.ALREADY_IN_CACHE"})
		{
			filter.addAction(action);
		}
		// An intent matches only if each of its categories is in the filter, so DEFAULT lets
		// answers that carry it get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

		// The START intent given here is the one that startCommand in setUp delivers.
		controller = Robolectric.buildService(AudioCacheService.class, command("com.solnorel.asmaulhusna.id.AudioCache.action.START"));
		service = controller.create().startCommand(0, 1).get();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Releasing the latch before stopping means no /slow handler thread stays blocked on
		// await.
		if (server != null)
		{
			slowAnswer.countDown();
			server.stop(0);
		}
	}

	private Intent command(String action)
	{
		return new Intent(app, AudioCacheService.class).setAction(action);
	}

	private void start(Intent intent)
	{
		// Start id 2 follows the 1 used in setUp; the same controller keeps the same service
		// instance.
		controller.withIntent(intent).startCommand(0, 2);
	}

	private static void waitFor(BooleanSupplier condition)
	{
		// The limit is ten seconds, after which the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}
			// Idling the main looper delivers posted work such as AsyncTask results and local
			// broadcasts, and the sleep gives background threads time to run.
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	private Intent broadcast(String action)
	{
		for (Intent intent : broadcasts)
		{
			if (action.equals(intent.getAction()))
			{
				return intent;
			}
		}
		return null;
	}

	private Intent awaitBroadcast(String action)
	{
		waitFor(() -> broadcast(action) != null);
		return broadcast(action);
	}

	/**
	 * Android's part: takes the next service start that asks for cls, skipping the others.
	 */
	private Intent startedService(Class<? extends Service> cls)
	{
		// A one-element array lets the lambda store what it finds, since a lambda can only capture
		// effectively final locals.
		Intent[] found = new Intent[1];
		waitFor(() ->
		{
			// Each getNextStartedService call removes one start from the queue, so starts for
			// other classes are dropped for good; the loop stops at the first match and leaves
			// later starts for the next call.
			for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedService()) != null; )
			{
				if (next.getComponent().getClassName().equals(cls.getName()))
				{
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private <T extends Service> ServiceController<T> play(Class<T> cls)
	{
		// The recorded start intent, with its extras, becomes the worker's request, and create
		// plus startCommand run it as Android would.
		ServiceController<T> started = Robolectric.buildService(cls, startedService(cls));
		started.create().startCommand(0, 1);
		return started;
	}

	/**
	 * Makes key a stored item whose file exists.
	 */
	private File storedFile(String key, String fileName) throws Exception
	{
		service.currentMap.setFileName(key, fileName);
		service.setStored(key, true);
		File file = new File(service.getFilePath(key));
		// The cache folder may not exist yet, so its parents are made before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "audio".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Writes a cache file that holds KEY, stored as one.mp3.
	 */
	private void writeCacheFile(String filename)
	{
		AudioCacheMap map = new AudioCacheMap(null);
		// A map of its own is used here, so none of the service's registered maps take part.
		map.setFileName(KEY, "one.mp3");
		map.setStored(KEY, true);
		assertTrue(AudioCacheMap.write(app, filename, map));
	}

	/**
	 * Serves each path's own name as its body: /page* as text/html, /missing* as 404, /slow* in
	 * two halves with a wait between them.
	 */
	private String serve() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back into the returned base
		// URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a /slow exchange block on the latch without holding up other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(StandardCharsets.UTF_8);
			boolean slow = path.startsWith("/slow");
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// For /slow the declared length is twice the body, so the client keeps reading until
			// the second half comes after the latch is released; for example /slow.mp3 is 9 bytes
			// and is declared as 18.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 2 * body.length : body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
				if (slow)
				{
					out.flush();
					slowAnswer.await();
					out.write(body);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private Intent download(String uri)
	{
		return command("com.solnorel.asmaulhusna.id.AudioCache.action.DOWNLOAD")
				.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", uri);
	}

	@Test
	public void boundClientGetsTheServiceAndHearsStatusChanges()
	{
		Intent bindIntent = new Intent(app, AudioCacheService.class);
		// Robolectric makes no real binding, so the binder from the service's own onBind is
		// registered for bindService to hand back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(bindIntent));
		AudioCacheManager[] bound = new AudioCacheManager[1];
		app.bindService(bindIntent, new ServiceConnection()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The cast is unchecked because the type argument is erased; assertSame below
				// checks what getService returns.
				bound[0] = ((ServiceBinder<AudioCacheManager>) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// waitFor idles the main looper until the connection callback has run.
		waitFor(() -> bound[0] != null);
		assertSame(service, bound[0]);

		List<String> heard = new ArrayList<>();
		bound[0].setStatusListener((key, status) -> heard.add(key + " " + status));
		bound[0].setStatus(KEY, CacheItem.Status.QUEUED);
		// The assert runs at once, so it passes only if the listener is called within setStatus.
		assertEquals(List.of(KEY + " QUEUED"), heard);
	}

	@Test
	public void itemStateFollowsTheBoundCalls()
	{
		// An unknown key has no entry but still reads as a default item with READY status.
		assertFalse(service.hasEntry(KEY));
		assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);

		service.setStatus(KEY, CacheItem.Status.QUEUED);
		// The STATUS_CHANGE broadcast carries the key as extra.FILE and the status by its name.
		Intent change = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.solnorel.asmaulhusna.id.extra.STATUS"));
		assertEquals(KEY, change.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILE"));
		assertTrue(service.hasEntry(KEY));
		assertFalse(service.isStored(KEY));
		// No file name has been given yet, so the path is empty.
		assertEquals("", service.getFilePath(KEY));

		service.setStored(KEY, true);
		service.setProgress(KEY, 40);
		CacheItem item = service.getItem(KEY);
		assertTrue(service.isStored(KEY));
		assertEquals(40, item.progress);
		// setStored and setProgress leave the status as it was.
		assertEquals(CacheItem.Status.QUEUED, item.status);
		assertFalse(service.hasEntry(OTHER_KEY));
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
	{
		File file = storedFile(KEY, "one.mp3");
		start(command("com.solnorel.asmaulhusna.id.AudioCache.action.DELETE")
				.putExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI", KEY));
		Intent deleted = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DELETED");
		assertFalse(file.exists());
		assertEquals(KEY, deleted.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH"));
		assertFalse(service.isStored(KEY));

		// A folder that holds a file can't be deleted
		File folder = storedFile(OTHER_KEY, "folder");
		// The file is swapped for a folder at the same path, which then gets a child.
		folder.delete();
		assertTrue(new File(folder, "inside").mkdirs());
		// deleteCachedFile returns true even though the deletion fails later; the failure comes as
		// an ERROR broadcast and the item stays stored.
		assertTrue(service.deleteCachedFile(OTHER_KEY));
		Intent error = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR");
		assertEquals(OTHER_KEY, error.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				error.getStringExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE"));
		assertTrue(service.isStored(OTHER_KEY));
	}

	@Test
	public void mapNamesFilesReplacesStoredFilesAndMerges() throws Exception
	{
		AudioCacheMap map = service.currentMap;
		String first = map.createFileName(KEY);
		assertTrue(first.endsWith(".mp3"));
		File taken = new File(map.getDirectory(), first);
		taken.getParentFile().mkdirs();
		// With the first name taken on disk, the next call has to move on to a higher number.
		assertTrue(taken.createNewFile());
		String second = map.createFileName(KEY);
		assertNotEquals(first, second);
		assertTrue(second.endsWith(".mp3"));

		// Another name for a stored file deletes the old file and tells the service
		File old = storedFile(OTHER_KEY, "old.mp3");
		// Renaming a stored item starts a FileDeleter whose result comes back on the main looper;
		// the service hears it as mapListener and broadcasts DELETED.
		map.setFileName(OTHER_KEY, "new.mp3");
		Intent deleted = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DELETED");
		assertEquals(old.getPath(), deleted.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH"));
		assertFalse(old.exists());
		// stored was cleared inside setFileName, before the deletion ran.
		assertFalse(map.isStored(OTHER_KEY));
		assertTrue(map.getPath(OTHER_KEY).endsWith("new.mp3"));

		// Merge: the stored entry stays, otherwise the other map's entry is taken
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(OTHER_KEY, CacheItem.Status.DOWNLOADING);
		other.setStatus("http://audio.test/three.mp3", CacheItem.Status.QUEUED);
		AudioCacheMap mine = new AudioCacheMap(null);
		mine.setFileName(KEY, "one.mp3");
		mine.setStored(KEY, true);
		// other's KEY entry is not stored, so mine keeps its stored one.mp3 entry; OTHER_KEY and
		// three.mp3 are new to mine and are taken.
		other.setFileName(KEY, "elsewhere.mp3");
		mine.merge(other);
		assertTrue(mine.getPath(KEY).endsWith("one.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADING, mine.getItem(OTHER_KEY).status);
		assertTrue(mine.hasEntry("http://audio.test/three.mp3"));
	}

	@Test
	public void saveCacheWritesTheMapAndSkipsAnUnchangedOne()
	{
		service.setStatus(KEY, CacheItem.Status.READY);
		service.setStored(KEY, true);
		start(command("com.solnorel.asmaulhusna.id.AudioCache.action.SAVE_CACHE")
				.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", "saved.json"));
		// The saver is run by hand, and its answer reaches the test as the service's AudioCache
		// SAVED broadcast.
		play(AudioCacheSaver.class);
		Intent saved = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.SAVED");
		assertEquals("saved.json", saved.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME"));
		assertTrue(AudioCacheMap.read(app, "saved.json").isStored(KEY));

		start(command("com.solnorel.asmaulhusna.id.AudioCache.action.SAVE_CACHE")
				.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", "saved.json")
				.putExtra("com.solnorel.asmaulhusna.id.extra.ONLY_IF_CHANGED", true));
		// Nothing changed since the save, so with ONLY_IF_CHANGED no saver is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void setCurrentFileLoadsItsEntriesBesideNewOnesOrReportsAMissingFile()
	{
		writeCacheFile("load.json");
		service.setCurrentFile("load.json", false);
		// This entry is set before the loader answers and must survive the load, so the loaded map
		// is joined with the current one rather than replacing it.
		service.setStatus(OTHER_KEY, CacheItem.Status.QUEUED);
		play(AudioCacheLoader.class);
		Intent loaded = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.LOADED");
		assertEquals("load.json", loaded.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME"));
		assertTrue(service.isStored(KEY));
		assertTrue(service.getFilePath(KEY).endsWith("one.mp3"));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(OTHER_KEY).status);

		// With no such file the loader answers FILE_NOT_FOUND, which the service reports as ERROR.
		service.setCurrentFile("missing.json", false);
		play(AudioCacheLoader.class);
		awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR");
	}

	@Test
	public void mergeAndDeleteJoinsTheFileAndForgetsIt()
	{
		writeCacheFile("received.json");
		service.setStatus(OTHER_KEY, CacheItem.Status.QUEUED);

		// The loader is started directly here rather than through the service, with
		// MERGE_AND_DELETE set.
		Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
				.putExtra("com.solnorel.asmaulhusna.id.extra.FILENAME", "received.json")
				.putExtra("com.solnorel.asmaulhusna.id.extra.MERGE_AND_DELETE", true))
				.create().startCommand(0, 1);
		awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.LOADED");
		// The file is removed only after LOADED, so the test waits until it is gone.
		waitFor(() -> !app.getFileStreamPath("received.json").exists());
		assertTrue(service.isStored(KEY));
		assertTrue(service.hasEntry(OTHER_KEY));
		// The name is now known as not found, so a later load answers FILE_NOT_FOUND before it
		// touches the disk.
		assertTrue(AudioCacheService.isNotFound(app, "received.json"));
	}

	@Test
	public void destroySavesAChangedCache()
	{
		service.setCurrentFile("destroyed.json", false);
		service.setStatus(KEY, CacheItem.Status.QUEUED);
		// Destroying the service is what starts the saver for its changed map.
		controller.destroy();
		play(AudioCacheSaver.class);
		waitFor(() -> app.getFileStreamPath("destroyed.json").exists());
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "destroyed.json").getItem(KEY).status);
	}

	@Test
	public void downloadsFetchFilesThenLeaveTheForegroundAndSave() throws Exception
	{
		String base = serve();
		service.setCurrentFile("downloads.json", false);
		PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		start(download(base + "/one.mp3")
				.putExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY", true)
				.putExtra("com.solnorel.asmaulhusna.id.extra.AUTOPLAY_INTENT", autoplay));
		// A second download is queued while the first is pending; each needs its own
		// FileDownloader start.
		assertTrue(service.downloadSimple(base + "/two.mp3"));

		play(FileDownloader.class);
		waitFor(() -> service.isStored(base + "/one.mp3"));
		// The service asks for audio through the Accept header.
		assertEquals("audio/*", acceptHeader);
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification);
		assertEquals(new File(service.getFilePath(base + "/one.mp3")).getName(),
				progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The maximum is 8 because the body of /one.mp3 is its 8-byte path.
		assertEquals(8, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// AUTOPLAY starts the given PendingIntent's activity once the file is stored.
		assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
		// One download still pending keeps the service in the foreground.
		assertFalse(shadowOf(service).isForegroundStopped());

		play(FileDownloader.class);
		waitFor(() -> service.isStored(base + "/two.mp3"));
		for (String name : new String[] {"one", "two"})
		{
			String key = base + "/" + name + ".mp3";
			assertEquals("/" + name + ".mp3", new String(Files.readAllBytes(new File(service.getFilePath(key)).toPath()), StandardCharsets.UTF_8));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
		}
		assertNotNull(broadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DOWNLOADED"));
		// The foreground ends only after the last download.
		assertTrue(shadowOf(service).isForegroundStopped());
		// With the downloads done, the service saves its current file.
		assertEquals("downloads.json", startedService(AudioCacheSaver.class).getStringExtra("com.solnorel.asmaulhusna.id.extra.FILENAME"));
	}

	@Test
	public void refusedOrFailedDownloadsEndInErrorsAndNoNetworkStartsNothing() throws Exception
	{
		String base = serve();
		// page.mp3 is refused for its text/html type and missing.mp3 fails with HTTP 404;
		// broadcasts is cleared so each round finds its own ERROR.
		for (String uri : new String[] {base + "/page.mp3", base + "/missing.mp3"})
		{
			broadcasts.clear();
			start(download(uri));
			play(FileDownloader.class);
			Intent error = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra("com.solnorel.asmaulhusna.id.extra.FILE"));
			assertFalse(error.getStringExtra("com.solnorel.asmaulhusna.id.extra.ERROR_MESSAGE").isEmpty());
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());

		// With no active network, NetworkChecker.isAvailable is false, so downloadSimple refuses
		// without starting a worker.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadSimple(base + "/one.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelledDownloadKeepsNoFile() throws Exception
	{
		String uri = serve() + "/slow.mp3";
		start(download(uri));
		ServiceController<FileDownloader> downloader = play(FileDownloader.class);
		File file = new File(service.getFilePath(uri));
		// A non-empty file shows that the first half has arrived and the copy loop is waiting for
		// the rest.
		waitFor(() -> file.length() > 0);
		// Destroying the downloader cancels its task; releasing the latch lets the blocked read
		// return so the loop can see the cancel.
		downloader.destroy();
		slowAnswer.countDown();
		waitFor(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(file.exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void storedFileIsAlreadyInCacheWithoutForeground() throws Exception
	{
		File file = storedFile(KEY, "one.mp3");
		start(download(KEY));
		Intent already = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.ALREADY_IN_CACHE");
		assertEquals(file.getPath(), already.getStringExtra("com.solnorel.asmaulhusna.id.extra.TO_PATH"));
		// The status stays READY because a stored file needs no download and no worker.
		assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnEarlierCacheFileIsRecordedByTheUpdater() throws Exception
	{
		String uri = serve() + "/one.mp3";
		service.setCurrentFile("earlier.json", false);
		start(download(uri));
		String path = service.getFilePath(uri);
		Intent request = startedService(FileDownloader.class);
		// Switching files while the download is pending makes the finished download belong to
		// earlier.json, which the updater records.
		service.setCurrentFile("later.json", false);

		// The recorded request runs only now, after the switch.
		Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
		play(AudioCacheUpdater.class);
		Intent downloaded = awaitBroadcast("com.solnorel.asmaulhusna.id.AudioCache.broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra("com.solnorel.asmaulhusna.id.extra.FROM_URI"));
		AudioCacheMap earlier = AudioCacheMap.read(app, "earlier.json");
		assertTrue(earlier.isStored(uri));
		assertEquals(path, earlier.getPath(uri));
		// The later file's map never receives the download.
		assertFalse(service.isStored(uri));
	}
}
