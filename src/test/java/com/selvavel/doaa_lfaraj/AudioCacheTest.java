/*
 * Drives AudioCacheService through its intent commands and its bound API against a local HTTP
 * server. A receiver registered in setUp records every cache broadcast. pump hands intents the
 * services start to one instance per class and delivers main-thread work, and await pumps until
 * enough broadcasts of an action have arrived. Each test then inspects broadcasts, statuses and
 * files on disk.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix shared by the cache's action, broadcast and extra names, e.g. P +
	 * AudioCache.action.DOWNLOAD.
	 */
	private static final String P = "com.selvavel.doaa_lfaraj.";
	/**
	 * Distinct bodies let byte comparisons show that each URL landed in its own cache file.
	 */
	private static final byte[] SONG = "ID3 first song".getBytes();
	private static final byte[] TUNE = "OggS second tune".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private HttpServer server;
	private String base;
	/**
	 * Written on server threads and read by the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// The cache needs mounted external storage, which StorageHelper checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system choose a free port, which is read back for base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/song.mp3", "audio/mpeg", SONG);
		serve("/tune.ogg", "audio/ogg", TUNE);
		serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		// Streams 200 chunks of 1 KB, 50 ms apart, so a download stays in progress for about ten
		// seconds; the exception from a client that disconnects on cancel is ignored.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 sends the body chunked, with no declared length.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception closedByClient) {
			}
		});
		// A pool lets the slow response run without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED",
				"STATUS_CHANGE", "SAVED", "LOADED" }) {
			// One receiver collects every cache broadcast in arrival order, which all and await
			// then filter.
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		cache = freshCacheService();
	}

	@After
	public void tearDown() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		server.stop(0);
	}

	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			// Records the Accept header of the latest request, so tests can check what the
			// downloader asks for.
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private AudioCacheService freshCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	private void command(String action, String extra, String value) {
		// Delivers the command straight to onStartCommand; the extra key is P + extra. plus the
		// given name, e.g. extra.FROM_URI.
		cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
	}

	/** Runs the services started so far on one instance per class, then delivers what is posted to the main thread. */
	private void pump() throws InterruptedException {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			if (!services.containsKey(name)) {
				// Any started class other than FileDownloader or AudioCacheSaver is taken to be
				// AudioCacheLoader.
				services.put(name, name.equals(FileDownloader.class.getName())
						? Robolectric.buildService(FileDownloader.class).create()
						: name.equals(AudioCacheSaver.class.getName())
								? Robolectric.buildService(AudioCacheSaver.class).create()
								: Robolectric.buildService(AudioCacheLoader.class).create());
			}
			services.get(name).get().onStartCommand(started, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	private List<Intent> all(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
				found.add(intent);
			}
		}
		return found;
	}

	/** Waits (at most 10 s) until count broadcasts of the action arrived; returns the last one. */
	private Intent await(String action, int count) throws InterruptedException {
		// assertEquals demands the exact count, so surplus broadcasts of the action fail the test
		// too.
		for (long end = System.currentTimeMillis() + 10000; all(action).size() < count
				&& System.currentTimeMillis() < end;) {
			pump();
		}
		assertEquals(action, count, all(action).size());
		return all(action).get(count - 1);
	}

	private List<String> statusChanges(String url) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : all("STATUS_CHANGE")) {
			// Only status changes whose FILE extra is this URL count, because one test downloads
			// several files.
			if (url.equals(intent.getStringExtra(P + "extra.FILE"))) {
				statuses.add(intent.getStringExtra(P + "extra.STATUS"));
			}
		}
		return statuses;
	}

	@Test
	public void downloadFetchesEachFileIntoTheCacheAndThenFindsItThere() throws Exception {
		String song = base + "/song.mp3", tune = base + "/tune.ogg";
		command("DOWNLOAD", "FROM_URI", song);
		command("DOWNLOAD", "FROM_URI", tune);
		// Both downloads were queued before any pumping, so two DOWNLOADED broadcasts are awaited
		// together.
		await("DOWNLOADED", 2);
		assertEquals(2, all("DOWNLOADING").size());
		// The downloader asks only for audio in its Accept header.
		assertEquals("audio/*", acceptHeader);
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
		assertArrayEquals(TUNE, Files.readAllBytes(new File(cache.getFilePath(tune)).toPath()));
		assertTrue(cache.getFilePath(tune).startsWith(cache.getCachePath()));
		assertTrue(cache.isCached(song));
		// The status order is exact: no other change may appear for this URL.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(song));

		// A second request for a cached file is answered from the cache: ALREADY_IN_CACHE names
		// its path, the status stays READY and no new download happens.
		command("DOWNLOAD", "FROM_URI", song);
		Intent already = await("ALREADY_IN_CACHE", 1);
		assertEquals(cache.getFilePath(song), already.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getStatus(song));
		assertEquals(2, all("DOWNLOADED").size());
	}

	@Test
	public void aUrlAnsweringHtmlIsRefusedAndLeavesNoFile() throws Exception {
		String page = base + "/page.mp3";
		command("DOWNLOAD", "FROM_URI", page);
		Intent error = await("ERROR", 1);
		// The FILE extra of the ERROR broadcast must mention the content type the server sent.
		assertTrue(error.getStringExtra(P + "extra.FILE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getFilePath(page)).exists());
		// Neither the file nor its .part partial file may remain.
		assertFalse(new File(cache.getFilePath(page) + ".part").exists());
		// No DOWNLOADING broadcast means the content type is refused before the download is
		// announced.
		assertTrue(all("DOWNLOADING").isEmpty());
	}

	@Test
	public void savedCacheComesBackInAFreshServiceWhichDeletesTheFile() throws Exception {
		String song = base + "/song.mp3";
		command("DOWNLOAD", "FROM_URI", song);
		await("DOWNLOADED", 1);
		String path = cache.getFilePath(song);
		// The cache state is saved under a file name; the service is then destroyed and replaced
		// by a fresh one that starts empty.
		command("SAVE_CACHE", "FILENAME", "test_cache.dat");
		await("SAVED", 1);
		services.remove(AudioCacheService.class.getName()).destroy();

		cache = freshCacheService();
		assertFalse(cache.hasItem(song));
		command("LOAD_CACHE", "FILENAME", "test_cache.dat");
		assertEquals("test_cache.dat", await("LOADED", 1).getStringExtra(P + "extra.FILENAME"));
		assertTrue(cache.isCached(song));
		// Loading restores the same cached path, which the DELETE below must remove.
		assertEquals(path, cache.getFilePath(song));

		command("DELETE", "FROM_URI", song);
		Intent deleted = await("DELETED", 1);
		assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(song));
		// After deletion the item is no longer cached, yet its status reads READY.
		assertEquals(CacheItem.Status.READY, cache.getStatus(song));
	}

	/** A file not written yet loads as an empty cache; one that holds no cache is an error. */
	@Test
	public void loadingAMissingCacheFileGivesAnEmptyCacheAndAnUnreadableOneAnError() throws Exception {
		command("LOAD_CACHE", "FILENAME", "no_such_cache.dat");
		assertEquals("no_such_cache.dat", await("LOADED", 1).getStringExtra(P + "extra.FILENAME"));
		// A file that exists but holds other text gives ERROR instead of LOADED.
		Files.write(app.getFileStreamPath("bad_cache.dat").toPath(), "not a cache".getBytes());
		command("LOAD_CACHE", "FILENAME", "bad_cache.dat");
		await("ERROR", 1);
		// LOADED stays at one, so the bad file produced no second load.
		assertEquals(1, all("LOADED").size());
	}

	@Test
	public void boundCancelStopsASlowDownloadAndTellsTheListener() throws Exception {
		@SuppressWarnings("unchecked")
		AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).serviceRef.get();
		List<CacheItem.Status> heard = new ArrayList<CacheItem.Status>();
		// The listener sees each status change directly, besides the broadcasts.
		bound.setListener((key, status) -> heard.add(status));
		String slow = base + "/slow.mp3";
		bound.download(slow, false, false);
		// Cancel is sent only once the download is under way, so it stops a running transfer.
		await("DOWNLOADING", 1);
		bound.cancelDownload(slow);
		// Pumps until the cancel takes effect or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; bound.getStatus(slow) != CacheItem.Status.CANCELLED
				&& System.currentTimeMillis() < end;) {
			pump();
		}
		assertEquals(CacheItem.Status.CANCELLED, bound.getStatus(slow));
		assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.CANCELLED), heard);
		// One more pump delivers the CANCELLED broadcast that may still be queued.
		pump();
		assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statusChanges(slow));
		// Cancelling leaves neither the final file nor the partial .part file.
		assertFalse(new File(bound.getFilePath(slow)).exists());
		assertFalse(new File(bound.getFilePath(slow) + ".part").exists());
	}
}
