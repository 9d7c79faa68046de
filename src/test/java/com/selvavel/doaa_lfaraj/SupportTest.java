/*
 * Robolectric tests that drive app classes the way the app uses them: RemoteInfoTask against a
 * loopback HTTP server, SetRingtoneService on packaged asset tracks, AudioListAdapter inside a
 * RecyclerView, and custom views inflated from the app's layouts. Listener callbacks append short
 * strings to calls, so each test checks the whole sequence and order of callbacks at once. JUnit
 * builds a fresh instance per test, so calls, info and server start empty each time, and the
 * @After hook shuts down whatever server serve started.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

	/**
	 * Stays null in tests that never call serve, which is why stopServer checks it first.
	 */
	private HttpServer server;
	/**
	 * Its toString gives "[a, b]", the form the assertions compare against.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The last ShoutcastInfo handed to onShoutcastInfo.
	 */
	private ShoutcastInfo info;

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 closes the listener at once, so no server outlives its test.
			server.stop(0);
		}
	}

	/** A loopback server answering /7.html with the status and body given. */
	private String serve(final int status, final String body) throws Exception {
		// Port 0 lets the OS pick a free port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is answered, while the returned URL points at "/;stream.mp3", so a
		// successful lookup shows the task derived the /7.html page from the stream's host and
		// port.
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not body.length(), so multi-byte text is not cut
			// short.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void lookUp(String streamUrl) throws Exception {
		RemoteInfoTask task = new RemoteInfoTask(new TrackLookup.Listener() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo result) {
				calls.add("info");
				info = result;
			}

			@Override
			public void onError(String html, int status) {
				calls.add("error " + status + " " + html);
			}
		});
		// execute runs the lookup on a background thread; get blocks up to 10 seconds and throws
		// TimeoutException past that.
		task.execute(streamUrl);
		task.get(10, TimeUnit.SECONDS);
		// Idling the main looper runs the listener callbacks posted there, so calls is filled
		// before any assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void remoteInfoTaskReadsTheStatusLineOfTheStreamServer() throws Exception {
		// The fields map in order to current, online, peak, max, unique listeners and bitrate; the
		// title keeps its own comma, so only the first six commas split fields.
		lookUp(serve(200, "<html><head></head><body>12,1,30,100,9,128,Artist - Song, live</body></html>"));
		assertEquals("[info]", calls.toString());
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(30, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getSongTitle());
	}

	@Test
	public void remoteInfoTaskReportsAnErrorStatusThenNoInfo() throws Exception {
		String stream = serve(404, "not here");
		lookUp(stream);
		// An error status gives onError with the status and the stream URL, and then
		// onShoutcastInfo still fires with the shared empty instance, which assertSame checks by
		// identity.
		assertEquals("[error 404 " + stream + ", info]", calls.toString());
		assertSame(ShoutcastInfo.empty(), info);
	}

	@Test
	public void remoteInfoTaskReportsAPageWithoutStatusLineAsBadHtml() throws Exception {
		String stream = serve(200, "<html><body>SHOUTcast Administrator</body></html>");
		lookUp(stream);
		// A 200 page with no comma status line is reported with status -1.
		assertEquals("[error -1 " + stream + ", info]", calls.toString());
		assertSame(ShoutcastInfo.empty(), info);
	}

	/**
	 * The track is the named asset under the Audio39911 assets folder, to be set as the
	 * notification sound.
	 */
	private Intent ringtoneIntent(Application app, String asset) {
		return new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(asset, AudioItem.TrackType.ASSET, "Tone", ""))
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio39911")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void setRingtoneServiceSetsAnAssetAsNotificationSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = ringtoneIntent(app, "track_01.mp3");
		// onHandleIntent is called directly, so the work runs synchronously on the test thread.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		// The setting holds the content URI of the MediaStore row the service inserted.
		String sound = Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		Cursor row = app.getContentResolver().query(Uri.parse(sound), new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null);
		assertTrue(row.moveToFirst());
		// The row must sit under the Notifications directory, keep the asset's file name and be
		// flagged IS_NOTIFICATION = 1.
		assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
		assertEquals("track_01.mp3 1", row.getString(1) + " " + row.getInt(2));
		byte[] copy = new byte[8192];
		// One read into 8192 bytes matching the asset's length holds only if the asset fits in
		// that buffer and one read returns all of it.
		assertEquals(app.getAssets().openFd("Audio39911/track_01.mp3").getLength(),
				app.getContentResolver().openInputStream(Uri.parse(sound)).read(copy));
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
		// The toast is the ringtone_set_done string formatted with the item title "Tone".
		assertEquals(app.getString(R.string.ringtone_set_done, "Tone"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setRingtoneServiceReportsAMissingTrack() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = ringtoneIntent(app, "missing.mp3");
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// An asset that does not exist ends with ERROR as the last broadcast.
		assertEquals(SetRingtoneService.ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void audioListAdapterShowsTracksAndReportsTapsAndContextMenus() {
		Playlist playlist = new Playlist();
		playlist.add(new AudioItem("a.mp3", AudioItem.TrackType.ASSET, "First", "One"));
		playlist.add(new AudioItem("b.mp3", AudioItem.TrackType.ASSET, "Second", ""));
		// Index 1 paused means the second row should be activated and its state icon selected.
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		AudioListAdapter.AudioRowListener rows = position -> calls.add("tap " + position);
		AudioListAdapter.AudioContextListener menus = (menu, position) -> calls.add("menu " + position);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new AudioListAdapter(activity, rows, menus, playlist, R.layout.audio_list_row_audio39911));
		activity.setContentView(list);
		// Idling lets the RecyclerView lay out, so its child views exist.
		shadowOf(Looper.getMainLooper()).idle();

		// Child index equals adapter position here only because the list is unscrolled and both
		// rows are shown.
		View second = list.getChildAt(1);
		assertEquals("Second", ((TextView) second.findViewById(R.id.audio_row_title)).getText().toString());
		assertTrue(second.isActivated() && !list.getChildAt(0).isActivated());
		assertTrue(second.findViewById(R.id.audio_row_state).isSelected());
		second.performClick();
		second.performLongClick();
		// A tap reaches the row listener and a long press the context listener, both with position
		// 1.
		assertEquals("[tap 1, menu 1]", calls.toString());
	}

	@Test
	public void customViewsWorkInTheAppsLayouts() {
		LayoutInflater inflater = LayoutInflater.from(Robolectric.setupActivity(MainActivity.class));
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.about_layout, null);

		// aspectAdjust="width": the width stays, the height follows the drawable's 200x100 ratio.
		AspectRatioImageView image = (AspectRatioImageView) root.findViewById(R.id.andromo_banner);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		image.setImageDrawable(drawable);
		image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(150, image.getMeasuredHeight());

		// tintColors is a state list: the selected (paused) colour once the view is selected.
		View tinted = inflater.inflate(R.layout.audio_list_row_audio39911, null).findViewById(R.id.audio_row_state);
		tinted.setSelected(true);
		assertEquals(new PorterDuffColorFilter(0xFFFFA000, PorterDuff.Mode.SRC_IN), ((TintableImageView) tinted).getColorFilter());

		// The panel lays its children out as the vertical LinearLayout it is.
		root = (ViewGroup) inflater.inflate(R.layout.music_controls, null);
		ViewGroup panel = (ViewGroup) root;
		// An unspecified height lets the panel take its full content height before layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		root.layout(0, 0, 300, root.getMeasuredHeight());
		// Touching edges mean the second child starts where the first ends, stacked vertically.
		assertEquals(panel.getChildAt(0).getBottom(), panel.getChildAt(1).getTop());
	}
}
