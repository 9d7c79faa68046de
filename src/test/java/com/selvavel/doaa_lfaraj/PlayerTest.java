/*
 * Drives the app's audio services under Robolectric by sending them start-command intents and
 * checking their playback state, notification text and broadcasts. Each test gets a created
 * service from start, which installs a three-track playlist through the service's binder. command
 * then delivers one action and idles the main looper, so preparation and any callbacks posted to
 * the looper run before the test asserts. setUp makes every media source report the same duration,
 * which keeps positions and completion timing exact, and broadcasts filters the application's
 * recorded broadcasts by action and pulls one extra out of each.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static final String P = "com.selvavel.doaa_lfaraj.";
	private static final String BELL = "http://127.0.0.1/bell.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Every data source reports a 5000 ms duration and no preparation delay, so preparation
		// finishes on the next looper idle and a track completes after 5000 ms of idled time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	/** An asset track of the app's own, a remote file and a second asset track. */
	private static Playlist playlist() {
		Playlist playlist = new Playlist();
		playlist.id = "Audio39911/playlist";
		playlist.folder = "Audio39911";
		playlist.add(new AudioItem("track_01.mp3", AudioItem.TrackType.ASSET, "Part 1", ""));
		playlist.add(new AudioItem(BELL, AudioItem.TrackType.REMOTE, "Bell", ""));
		playlist.add(new AudioItem("track_02.mp3", AudioItem.TrackType.ASSET, "Part 2", ""));
		return playlist;
	}

	private static <T extends AudioService> T start(Class<T> type) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		T service = controller.get();
		// The playlist is set on the object the binder's serviceRef returns, so setup goes through
		// the binding path rather than calling the service directly.
		AudioService bound = (AudioService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
		bound.setPlaylist(playlist());
		return service;
	}

	private static void command(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
		// An index below zero means no TRACK_INDEX extra is sent, which is how commands such as
		// PAUSE or SKIP are issued.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// Idling runs posted work, such as prepared callbacks and state broadcasts, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String notificationText(AudioService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The tests expect this text in the form "<title> (<state>)".
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private List<String> broadcasts(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + "broadcast." + action).equals(intent.getAction())) {
				// With no extra name only the count matters, so an empty string is recorded;
				// otherwise the extra is turned into a string, giving "null" when it is absent.
				values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
			}
		}
		return values;
	}

	@Test
	public void soundboardCommandsPlayRestartPauseMoveAndStop() {
		SoundboardService board = start(SoundboardService.class);
		String sb = P + "soundboard.action.";

		// Sent without command so that the Preparing state can be seen before the looper is idled.
		board.onStartCommand(new Intent(sb + "PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
		assertEquals(AudioService.PlaybackState.Preparing, board.getPlaybackState());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.PlaybackState.Playing, board.getPlaybackState());
		assertEquals("Part 1 (Playing)", notificationText(board));

		// Idling 1500 ms of looper time moves the shadow player's position by the same amount, so
		// the position is exactly 1500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1500, board.getCurrentPosition());
		// PLAY with the index of the track already playing restarts it from 0 rather than carrying
		// on.
		command(board, sb + "PLAY", 0);
		assertEquals(0, board.getCurrentPosition());
		assertTrue(board.isPlaying());

		command(board, sb + "PAUSE", -1);
		assertTrue(board.isPaused());
		// PAUSE_IF_PLAYING while paused and PLAY_IF_PAUSED while paused each act only in their
		// matching state.
		command(board, sb + "PAUSE_IF_PLAYING", -1);
		assertTrue(board.isPaused());
		command(board, sb + "PLAY_IF_PAUSED", -1);
		assertTrue(board.isPlaying());
		command(board, sb + "PAUSE_IF_PLAYING", -1);
		assertTrue(board.isPaused());

		// SKIP moves from index 0 to the remote track at index 1 and starts it even though the
		// player was paused.
		command(board, sb + "SKIP", -1);
		assertEquals(BELL, board.getCurrentItem().uri);
		assertTrue(board.isPlaying());
		assertEquals("Bell (Playing)", notificationText(board));
		command(board, sb + "REWIND", -1);
		assertEquals("Part 1", board.getNowPlayingText());

		// URL plays the intent's data URI; with no title given, its last path segment is shown.
		board.onStartCommand(new Intent(sb + "URL", Uri.parse("http://127.0.0.1/gong.ogg")), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("gong.ogg (Playing)", notificationText(board));

		// An unknown action and a null intent are both ignored, leaving playback running.
		command(board, sb + "UNKNOWN", -1);
		board.onStartCommand(null, 0, 1);
		assertTrue(board.isPlaying());
		command(board, sb + "STOP", -1);
		assertTrue(board.isStopped());
		assertFalse(board.hasTrack());
		assertTrue(shadowOf(board).isForegroundStopped());
	}

	@Test
	public void audioServiceCommandsBroadcastWhatTheScreensRead() {
		AudioService audio = start(AudioService.class);

		command(audio, audio.getPlayAction(), 1);
		// Playing index 1 broadcasts Preparing and then Playing, one title change and one track
		// change, and marks the service as streaming.
		assertEquals("[Preparing, Playing]", broadcasts("STATE_CHANGED", "STATE").toString());
		assertEquals("[Bell]", broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals(1, broadcasts("TRACK_CHANGED", null).size());
		assertEquals("[1, 1]", broadcasts("STATE_CHANGED", "PLAYER_TYPE").toString());
		assertTrue(audio.isStreaming());
		assertEquals(5000, audio.getDuration());

		// The seek completes on the looper, so an idle is needed before the new position is read
		// or broadcast as SEEK_POSITION.
		audio.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, audio.getCurrentPosition());
		assertTrue(broadcasts("POSITION_CHANGED", "SEEK_POSITION").contains("2000"));

		command(audio, audio.getPauseAction(), -1);
		assertEquals("Bell (Paused)", notificationText(audio));
		// PLAY for the paused current track resumes from 2000 ms instead of restarting.
		command(audio, audio.getPlayAction(), 1);
		assertTrue(audio.isPlaying());
		assertEquals(2000, audio.getCurrentPosition());
		command(audio, audio.getSkipAction(), -1);
		assertEquals("Part 2", audio.getNowPlayingText());
		assertFalse(audio.isStreaming());
		command(audio, audio.getRewindAction(), -1);
		assertEquals("Bell", audio.getNowPlayingText());
		command(audio, audio.getStopAction(), -1);
		// After STOP there is no position, reported as -1, and the last state broadcast is
		// Stopped.
		assertEquals(-1, audio.getCurrentPosition());
		assertEquals("Stopped", broadcasts("STATE_CHANGED", "STATE").get(broadcasts("STATE_CHANGED", "STATE").size() - 1));
	}

	@Test
	public void playsOnlyOnceTheFocusIsGrantedAndResumesAfterAPassingLoss() {
		AudioService audio = start(AudioService.class);
		AudioManager audioManager = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);

		// A refused focus request means PLAY does nothing: the service stays stopped with no track
		// loaded.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		command(audio, audio.getPlayAction(), 0);
		assertTrue(audio.isStopped());
		assertFalse(audio.hasTrack());

		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		command(audio, audio.getPlayAction(), 0);
		assertTrue(audio.isPlaying());

		// A transient loss pauses and the next gain resumes; after a permanent loss, a later gain
		// leaves playback paused.
		audio.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(audio.isPaused());
		audio.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(audio.isPlaying());
		audio.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		audio.focusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(audio.isPaused());
	}

	@Test
	public void completionMovesOnByRepeatMode() {
		AudioService audio = start(AudioService.class);
		Playlist playlist = audio.getPlaylist();

		audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		command(audio, audio.getPlayAction(), 2);
		// With 5000 ms tracks, 5500 ms covers one completion of track 2 and 500 ms into its
		// repeat, so the position is under 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(audio.isPlaying());
		assertTrue(audio.getCurrentPosition() < 1000);

		audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last index, 2, to 0 on the next completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(audio.isPlaying());

		audio.setRepeatMode(Playlist.RepeatMode.OFF);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		// With repeat off, completion advances from 0 to 1; skipping to the last track and letting
		// it finish stops playback and sets the index to -1.
		assertEquals(1, playlist.getCurrentIndex());
		command(audio, audio.getSkipAction(), -1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertTrue(audio.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatFailsToPrepareStopsWithAnError() {
		AudioService audio = start(AudioService.class);
		// The test relies on preparation of this appended track, at index 3, failing; the service
		// then stops, broadcasts one error made from audio_error_playing and the title, and clears
		// the current item.
		audio.getPlaylist().add(new AudioItem("missing.mp3", AudioItem.TrackType.ASSET, "Lost", ""));

		command(audio, audio.getPlayAction(), 3);
		assertTrue(audio.isStopped());
		assertEquals("[" + app.getString(R.string.audio_error_playing, "Lost") + "]",
				broadcasts("ERROR", "ERROR_MESSAGE").toString());
		assertNull(audio.getCurrentItem());
	}
}
