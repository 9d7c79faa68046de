/*
 * Covers the long-press entries for track info and share on each screen, with the screens' managed
 * dialogs running the framework's own code through the ManagedDialogs shadow. Track tags come from
 * ShadowMediaMetadataRetriever, registered per asset by tagAsset or per URL. Live-stream details
 * come from a loopback HttpServer whose /7.html handler counts requests and can be held back by
 * the answer latch. Tests append tracks with addTrack, open info with trackInfo (progress dialog,
 * then info dialog), read fields with text, and tearDown stops every server.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Long-press on a track of each audio screen: track info, share, and what survives a rotation.
 */
@Config(shadows = AudioScreensTrackInfoTest.ManagedDialogs.class)
public class AudioScreensTrackInfoTest extends AudioScreensBase {

	/**
	 * The screens show their dialogs as managed dialogs (showDialog / removeDialog). Robolectric's
	 * ShadowActivity keeps its own simplified map for them (no onPrepareDialog on a second show, no
	 * dismiss on removeDialog, nothing saved across a recreate); this shadow lets the framework's own
	 * code run instead, as on a device.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The Direct reflector calls Activity's real showDialog and removeDialog, bypassing
			// ShadowActivity's versions of them.
			return reflector(Direct.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Direct.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Direct {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, Bundle args);

			@org.robolectric.util.reflector.Direct
			void removeDialog(int id);
		}
	}

	/**
	 * Every server started by statusServer, kept so tearDown can stop them after each test.
	 */
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/**
	 * Counts hits on /7.html across all servers, so a test can tell whether the status page was
	 * asked for again.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * A latch of 0 lets the handler answer at once. The handler reads this field per request, so
	 * setting a latch of 1 holds each answer until countDown or until the 5 second wait runs out.
	 */
	private CountDownLatch answer = new CountDownLatch(0);

	public AudioScreensTrackInfoTest(int row, String name) {
		super(row, name);
	}

	/**
	 * Both the keys tagAsset registers and the keys the screen's own reads produce are built from
	 * the asset's start offset, so they match.
	 */
	@Before
	public void setUp() {
		// An asset reaches the retriever as a file descriptor of the app package: its offset there names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/** Tags the asset track_0N.mp3 of this screen carries. */
	private void tagAsset(int track, String artist, String album, String year) throws IOException {
		// Opens the same asset the screen plays, for example Audio39911/track_02.mp3 for track 2,
		// to learn its offset and length.
		AssetFileDescriptor afd = rig.app.getAssets().openFd(name + "/track_0" + track + ".mp3");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Adds a track to the playlist the screen shares with its service, as a loaded playlist would hold it. */
	private void addTrack(Activity screen, AudioItem.TrackType type, String uri, String title) {
		// The service's playlist is changed in place, and notifying the adapter makes the list
		// show it, so the new track sits at position 3 after the three shipped ones.
		rig.audio.getPlaylist().add(new AudioItem(uri, type, title, title + " notes"));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.getAdapter().notifyDataSetChanged();
		assertEquals(4, list.getAdapter().getItemCount());
	}

	/** A loopback server answering /7.html (once `answer` opens) with that status and page; returns the stream URL. */
	private String statusServer(int status, String page) throws IOException {
		// Port 0 picks a free port. The returned URL ends in /stream while only /7.html is served,
		// so any info taken from the page shows the screen reached it through the stream's host
		// and port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached thread pool keeps a request held by the latch from blocking a second one, as in
		// the rotation test.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			byte[] body = page.getBytes("UTF-8");
			// The declared length matches the UTF-8 bytes written, so the whole page is sent with
			// the chosen status.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void tearDown() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	private void longPress(Activity screen, int position, int entry) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Idling before and after the scroll lets pending layout finish, so the row's view holder
		// exists when it is long-pressed.
		shadowOf(Looper.getMainLooper()).idle();
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = screen.getString(entry);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			// Entries are matched by their text, so menu order does not matter; a missing entry
			// fails with the wanted title.
			if (wanted.equals(entries.getAdapter().getItem(i).toString())) {
				entries.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + wanted);
	}

	/** Picks "Track info" on the row: the progress dialog shows, then the info dialog. */
	private Dialog trackInfo(Activity screen, int position) {
		longPress(screen, position, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must be up right after the pick, and it must be gone once the info
		// dialog shows.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Dialog info = infoDialog();
		assertFalse(progress.isShowing());
		return info;
	}

	private Dialog infoDialog() {
		// Waits for a showing dialog that has the info layout's title field, which the progress
		// dialog lacks.
		assertTrue(rig.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a field of the info dialog, or null when the field is hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, which is how the tests check that a tag is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Entry of the screen's R.array.<screen>_track_<kind> array. */
	private String track(Activity screen, String kind, int position) {
		// Looks the array up by name, for example Audio39911_track_descriptions, so each screen's
		// own strings are used.
		int array = screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName());
		return screen.getResources().getStringArray(array)[position];
	}

	@Test
	public void trackInfoShowsTheAssetTrackTags() throws IOException {
		// Position 1 plays track_02.mp3, so the tags on asset 2 are what its info dialog must
		// show.
		tagAsset(2, "Artist Two", "Album Two", "2002");
		Activity screen = open();
		Dialog info = trackInfo(screen, 1);
		assertEquals(track(screen, "titles", 1), text(info, R.id.title_text));
		assertEquals("Artist Two", text(info, R.id.artist_text));
		assertEquals("Album Two", text(info, R.id.album_text));
		assertEquals("2002", text(info, R.id.year_text));
		assertEquals(track(screen, "descriptions", 1), text(info, R.id.description_text));
		// An asset track has no stream status, so that field is hidden.
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackWithoutTagsShowsOnlyTitleAndDescription() throws IOException {
		tagAsset(2, "Artist Two", "Album Two", "2002");
		Activity screen = open();
		// The tags of the track shown before do not carry over.
		Dialog first = trackInfo(screen, 1);
		((android.support.v7.app.AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Position 2 is track_03.mp3, which has no tags, so artist, album and year must be hidden
		// rather than keep track 2's values.
		Dialog info = trackInfo(screen, 2);
		assertEquals(track(screen, "titles", 2), text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
		assertNull(text(info, R.id.year_text));
		assertEquals(track(screen, "descriptions", 2), text(info, R.id.description_text));
	}

	@Test
	public void remoteFileTagsAreReadFromItsUrl() throws IOException {
		// The file URL reuses the server's address with a different path. Its tags are registered
		// under that exact URL, and /7.html answers 404.
		String url = statusServer(404, "").replace("/stream", "/talk.mp3");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		Activity screen = open();
		addTrack(screen, AudioItem.TrackType.REMOTE, url, "Talk");
		Dialog info = trackInfo(screen, 3);
		assertEquals("Talk", text(info, R.id.title_text));
		assertEquals("Remote Artist", text(info, R.id.artist_text));
		assertNull(text(info, R.id.album_text));
	}

	@Test
	public void liveStreamInfoComesFromTheServerStatusPage() throws IOException {
		// The expected text reads the fields as listeners 5, peak 10, maximum 100, unique 4 and
		// bitrate 128. It appends the seventh field, Evening Prayer, to the track title after a
		// blank line.
		String stream = statusServer(200, "<html><body>5,1,10,100,4,128,Evening Prayer</body></html>");
		Activity screen = open();
		addTrack(screen, AudioItem.TrackType.STREAM, stream, "Radio");
		Dialog info = trackInfo(screen, 3);
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Evening Prayer", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Radio notes", text(info, R.id.description_text));
	}

	/** A status page without a status line: one info dialog with the stream title, and the page is not asked for again. */
	@Test
	public void unreadableStatusPageShowsTheStreamTitleOnlyAndIsRemembered() throws IOException {
		String stream = statusServer(200, "down");
		Activity screen = open();
		addTrack(screen, AudioItem.TrackType.STREAM, stream, "Radio");
		Dialog info = trackInfo(screen, 3);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.findViewById(R.id.title_text) != null).count());
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Radio notes", text(info, R.id.description_text));
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Radio", text(trackInfo(screen, 3), R.id.title_text));
		// The second lookup shows the title again without a new request, so the counter stays at
		// 1.
		assertEquals(1, requests.get());
	}

	@Test
	public void trackWhoseAssetIsMissingShowsTitleAndDescription() {
		Activity screen = open();
		// An ASSET track whose file is absent still gets an info dialog: the tags stay hidden, but
		// the title and the added notes show.
		addTrack(screen, AudioItem.TrackType.ASSET, "missing.mp3", "Lost");
		Dialog info = trackInfo(screen, 3);
		assertEquals("Lost", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("Lost notes", text(info, R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningTextOfTheTrack() {
		Activity screen = open();
		longPress(screen, 1, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The share text is the listening text followed by the title from the screen's titles
		// array.
		assertEquals("Listening to " + track(screen, "titles", 1), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rotationKeepsListPositionTrackAndTheOpenInfoDialog() throws IOException {
		// A screen that shows one row at a time, so that the list has a position to keep.
		RuntimeEnvironment.setQualifiers("w320dp-h300dp");
		tagAsset(3, "Artist Three", "Album Three", "2003");
		Activity screen = open();
		// Track info on position 2 leaves both the open info dialog and the scroll position at row
		// 2, ready for the recreate.
		trackInfo(screen, 2);
		controller.recreate();
		rig.run();
		Activity recreated = controller.get();
		Dialog info = infoDialog();
		// The dialog must be rebuilt for the new activity instance, not left tied to the destroyed
		// one.
		assertSame(recreated, info.getOwnerActivity());
		assertEquals(track(screen, "titles", 2), text(info, R.id.title_text));
		assertEquals("Artist Three", text(info, R.id.artist_text));
		assertEquals("Album Three", text(info, R.id.album_text));
		assertEquals("2003", text(info, R.id.year_text));
		assertEquals(track(screen, "descriptions", 2), text(info, R.id.description_text));
		RecyclerView list = (RecyclerView) recreated.findViewById(R.id.recycler);
		// Row 2 stays the first fully visible row, while the service keeps playing track_01 and
		// row 0 stays marked as current.
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		assertTrue(rig.audio.isPlaying());
		assertEquals("track_01.mp3", rig.audio.getCurrentItem().uri);
		list.scrollToPosition(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
	}

	@Test
	public void rotationDuringTheLookupAsksAgainAndShowsTheResult() throws IOException {
		// Set before the server starts, so every /7.html request waits until countDown.
		answer = new CountDownLatch(1);
		String stream = statusServer(200, "<body>7,1,9,50,6,64,Night</body>");
		Activity screen = open();
		addTrack(screen, AudioItem.TrackType.STREAM, stream, "Radio");
		longPress(screen, 3, R.string.audio_context_menu_track_info);
		// The first request is blocked inside the handler when the recreate happens.
		assertTrue(rig.until(() -> requests.get() == 1));
		controller.recreate();
		rig.run();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertSame(controller.get(), progress.getOwnerActivity());
		// The recreated screen asks again, so a second request arrives before any answer has been
		// sent.
		assertTrue(rig.until(() -> requests.get() == 2));
		// Releasing the latch lets the waiting handlers answer, and the info dialog that results
		// must belong to the recreated activity.
		answer.countDown();
		Dialog info = infoDialog();
		assertSame(controller.get(), info.getOwnerActivity());
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
	}
}
