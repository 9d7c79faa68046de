/*
 * Tests the playlist manager services that expand, save and load playlists, by calling
 * onHandleIntent directly and reading the broadcasts and the status each manager records. setUp
 * starts a loopback HTTP server with an M3U playlist, a PLS playlist and a slow endpoint that
 * holds its answer until released, so that expansion makes real fetches and can be cancelled while
 * a request is open. The Manager subclass answers getStringArray from the static arrays each test
 * fills in, so the sources the expand action reads by resource id point at that server. Action and
 * broadcast names carry each manager's own prefix, while extras share one prefix.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PM = "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.";
	private static final String EXTRA = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.";
	/** Stand-in string-array ids: the manager only takes ids, and the test arrays hold the loopback port. */
	private static final int FILES = 1, TITLES = 2, DESCS = 3, TYPES = 4;
	/**
	 * Row id minus one holds the array for resource id; each expanding test assigns it before
	 * sending the intent.
	 */
	private static String[][] arrays;

	/** The manager as the app runs it, reading its four arrays from these test arrays. */
	public static class Manager extends Audio39911_PlaylistManager {
		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// Keeps the real assets, metrics and configuration so that only getStringArray
			// changes: ids 1 to 4 map to rows 0 to 3.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return arrays[id - 1];
				}
			};
		}
	}

	private HttpServer server;
	private String url;
	/**
	 * slowRequested shows that the fetch has reached the server; slowRelease holds the answer
	 * until the test or tearDown lets it go.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private Application app;
	private Manager manager;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The blank line and the relative entry check that empty lines are skipped and that a
		// relative path resolves against the playlist's URL, giving url + "/sub/two.mp3".
		serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://media.invalid/one.mp3\n\nsub/two.mp3\n");
		serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://media.invalid/three.mp3\nTitle1=Three\n");
		server.createContext("/slow.m3u", exchange -> {
			slowRequested.countDown();
			try {
				// Waits at most 10 seconds, so a handler that is never released still ends.
				slowRelease.await(10, TimeUnit.SECONDS);
				byte[] body = "http://media.invalid/late.mp3\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (Exception e) {
				// The client went away: the expansion was cancelled.
			}
			exchange.close();
		});
		server.start();
		// Port 0 lets the system choose a free port, and the base URL is built from the one
		// actually bound.
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.setupService(Manager.class);
	}

	@After
	public void tearDown() {
		// Releasing first lets a held slow handler finish before the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	private void serve(String path, String text) {
		server.createContext(path, exchange -> {
			byte[] body = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private static Playlist template(String id) {
		// The four free-form fields are set so that the tests can check they survive expansion,
		// saving and loading.
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.path = id;
		builder.name = "Radio";
		Playlist playlist = builder.build();
		playlist.metadata = "m";
		playlist.options = "o";
		playlist.settings = "s";
		playlist.attributes = "a";
		return playlist;
	}

	private static Intent intent(String action, String fileName) {
		return new Intent(action).putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandIntent(String fileName) {
		// Passing the four array ids and asking to save afterwards makes one call produce both an
		// expanded and a saved broadcast.
		return intent(PM + "action.EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", FILES)
				.putExtra(EXTRA + "TITLES_RES_ID", TITLES).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCS)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Intent broadcast(int fromEnd) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// A fromEnd of 0 is the last broadcast, and 1 is the one before it.
		return sent.get(sent.size() - 1 - fromEnd);
	}

	@Test
	public void expandFetchesRemotePlaylistsThenSavesAndLoadsTheResult() {
		// Rows follow the ids: files, titles, descriptions, types. The asset row keeps its entry,
		// while each playlist row is fetched and replaced by the tracks it lists.
		arrays = new String[][] {
				{"intro.mp3", url + "/radio.m3u", url + "/radio.pls"},
				{"Intro", "Radio M3U", "Radio PLS"},
				{"first", "m3u", "pls"},
				{"asset", "playlist", "playlist"}};
		Audio39911_PlaylistManager.setCurrentPlaylist(template("Audio39911/playlist_1"));
		manager.onHandleIntent(expandIntent("Audio39911_playlist.json"));

		// Expansion broadcasts PLAYLIST_EXPANDED with the template's id, and saving then
		// broadcasts PLAYLIST_SAVED last.
		assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcast(1).getAction());
		assertEquals("Audio39911/playlist_1", broadcast(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio39911_PlaylistManager.readStatus(app));

		// The current playlist is cleared first, so the assertions below show that LOAD rebuilt it
		// from the file.
		Audio39911_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(intent(PM + "action.LOAD", "Audio39911_playlist.json"));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio39911_PlaylistManager.readStatus(app));
		Playlist p = Audio39911_PlaylistManager.getCurrentPlaylist();
		// One asset, two M3U entries and one PLS entry give 4 items; the PLS track takes its row's
		// title, and the folder and name come from the template.
		assertEquals(4, p.size());
		assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).source);
		assertEquals("http://media.invalid/one.mp3", p.getUri(1));
		assertEquals(url + "/sub/two.mp3", p.getUri(2));
		assertEquals("http://media.invalid/three.mp3", p.getUri(3));
		assertEquals(AudioItem.TrackType.REMOTE, p.getItem(3).source);
		assertEquals("Radio PLS", p.getItem(3).title);
		assertEquals("Audio39911", p.folder);
		assertEquals("Radio", p.name);
		assertEquals("m o s a", p.metadata + " " + p.options + " " + p.settings + " " + p.attributes);
	}

	@Test
	public void failedFetchIsAnExpandingError() {
		// No context serves this path, so the fetch fails and the expansion ends in an ERROR
		// broadcast.
		arrays = new String[][] {{url + "/missing.m3u"}, {"x"}, {"x"}, {"playlist"}};
		Audio39911_PlaylistManager.setCurrentPlaylist(template("Audio39911/playlist_1"));
		manager.onHandleIntent(expandIntent(""));
		assertEquals(PM + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveThenLoadKeepsEveryFieldAndOldOrMissingFilesAreNotLoaded() throws Exception {
		Playlist playlist = template("Audio39911/playlist_2");
		playlist.add(new AudioItem("song.mp3", AudioItem.TrackType.LOCAL, "Song", "About"));
		playlist.getItem(0).artist = "Artist";
		playlist.getItem(0).year = "1999";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.ownerClassName = "Owner";
		Audio39911_PlaylistManager.setCurrentPlaylist(playlist);
		manager.onHandleIntent(intent(PM + "action.SAVE", "saved.json"));
		assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

		manager.onHandleIntent(intent(PM + "action.LOAD", "saved.json"));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio39911_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object, equal to the saved one in identity and tracks.
		assertTrue(loaded != playlist && loaded.isSameAs(playlist) && loaded.hasSameTracks(playlist));
		assertEquals("Artist 1999 About", loaded.getItem(0).artist + " " + loaded.getItem(0).year + " " + loaded.getItem(0).description);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Owner", loaded.ownerClassName);

		// The sleep makes the saved file older than the 1 ms MAX_AGE below, so loading reports
		// STALE.
		Thread.sleep(5);
		manager.onHandleIntent(intent(PM + "action.LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// A file that was never saved is reported as NOT_FOUND, and that status is also recorded.
		manager.onHandleIntent(intent(PM + "action.LOAD", "absent.json"));
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio39911_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		arrays = new String[][] {{url + "/slow.m3u"}, {"x"}, {"x"}, {"playlist"}};
		Audio39911_PlaylistManager.setCurrentPlaylist(template("Audio39911/playlist_3"));
		// Expansion runs on its own thread because it blocks on the slow endpoint; the test waits
		// until the request arrives before checking isExpanding.
		Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent("")));
		worker.start();
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
		assertTrue(Audio39911_PlaylistManager.isExpanding(app));

		// CANCEL comes through onStartCommand while the worker is still inside onHandleIntent, and
		// the expansion ends with CANCELLED_EXPANDING carrying the playlist id.
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
		worker.join(10000);
		assertEquals(PM + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals("Audio39911/playlist_3", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	/** The other three managers answer their own screens' action and broadcast names. */
	@Test
	public void otherManagersSaveAndLoadUnderTheirScreensNames() {
		checkSaveThenLoad("Audio197839", Audio197839_PlaylistManager::setCurrentPlaylist,
				Robolectric.setupService(Audio197839_PlaylistManager.class)::onHandleIntent);
		assertEquals(PlaylistStatus.FRESH, Audio197839_PlaylistManager.readStatus(app));
		checkSaveThenLoad("Audio197841", Audio197841_PlaylistManager::setCurrentPlaylist,
				Robolectric.setupService(Audio197841_PlaylistManager.class)::onHandleIntent);
		assertEquals(PlaylistStatus.FRESH, Audio197841_PlaylistManager.readStatus(app));
		checkSaveThenLoad("Audio197842", Audio197842_PlaylistManager::setCurrentPlaylist,
				Robolectric.setupService(Audio197842_PlaylistManager.class)::onHandleIntent);
		assertEquals(PlaylistStatus.FRESH, Audio197842_PlaylistManager.readStatus(app));
	}

	private void checkSaveThenLoad(String screen, Consumer<Playlist> setCurrent, Consumer<Intent> handler) {
		// Builds this screen's prefix; the FILENAME extra is expected back on the loaded
		// broadcast.
		String pm = "com.selvavel.doaa_lfaraj." + screen + ".PlaylistManager.";
		setCurrent.accept(template(screen + "/p"));
		handler.accept(intent(pm + "action.SAVE", screen + "_playlist.json"));
		assertEquals(pm + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		handler.accept(intent(pm + "action.LOAD", screen + "_playlist.json"));
		assertEquals(pm + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(screen + "_playlist.json", lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
	}
}
