/*
 * Drives the player controls of each audio screen end to end. A test opens the screen through the
 * rig, taps rows, buttons, menu items or the seek bar, and runs the rig so the player service
 * reacts. It then checks both the service state (rig.audio) and what the screen shows. launch and
 * plays wait through rig.until rather than assuming playback starts at once, and click always runs
 * the rig after a tap, so every assertion sees the settled result.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The player controls of the four audio screens, each screen opened from the launcher as a user
 * opens it.
 */
public class AudioScreensControlsTest extends AudioScreensBase {

	public AudioScreensControlsTest(int row, String name) {
		super(row, name);
	}

	/** Opens the screen of a launcher row by tapping it, and lets it start track 0. */
	private ActivityController<? extends Activity> launch(int row) {
		ActivityController<? extends Activity> controller = rig.open(row);
		assertTrue(rig.until(() -> rig.audio.isPlaying()));
		return controller;
	}

	private Activity open(int row) {
		return launch(row).get();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Running the rig after each tap lets the service handle the command before the caller
		// asserts on it.
		rig.run();
	}

	/** The row's playing/paused mark: "playing", "paused" (selected) or "hidden". */
	private static String mark(RecyclerView list, int position) {
		View mark = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.audio_row_state);
		// A hidden mark wins over selection. VISIBLE and selected gives "paused", VISIBLE and not
		// selected gives "playing", and anything else gives "hidden".
		return mark.getVisibility() != View.VISIBLE ? "hidden" : mark.isSelected() ? "paused" : "playing";
	}

	private boolean plays(String uri) {
		// Both conditions must hold at once, so a service still playing the previous track does
		// not count.
		return rig.until(() -> rig.audio.isPlaying() && uri.equals(rig.audio.getCurrentItem().uri));
	}

	private void idle(long ms) {
		// Advances the main looper's clock, running the screen's timed updates that fall due
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String prefs(String key) {
		// Reads the preferences file the screen keeps under its activity name; the result is null
		// when the key was never written.
		return rig.app.getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void tappingARowPlaysItAndTheButtonsDriveTheService() {
		Activity screen = open(row);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Row 1 holds track_02.mp3. Only the playing row shows its mark, so row 0, which played
		// before, must now read "hidden".
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(plays("track_02.mp3"));
		assertEquals("hidden playing", mark(list, 0) + " " + mark(list, 1));
		click(screen, R.id.pause);
		assertTrue(rig.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("paused", mark(list, 1));
		click(screen, R.id.play);
		assertTrue(plays("track_02.mp3"));
		assertEquals("playing", mark(list, 1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Next and previous step the service from track_02 to track_03 and back again.
		click(screen, R.id.next);
		assertTrue(plays("track_03.mp3"));
		click(screen, R.id.prev);
		assertTrue(plays("track_02.mp3"));
	}

	@Test
	public void seekBarAndTimeFollowPlaybackBlinkWhilePausedAndSeekWhenDragged() {
		Activity screen = open(row);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		TextView time = (TextView) screen.findViewById(R.id.time_current);
		// The test tracks are 5000 ms long, so the bar's maximum is 5000 and the total reads
		// "0:05".
		assertEquals(5000, seekBar.getMax());
		assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		idle(2000);
		int progress = seekBar.getProgress();
		// After 2000 ms of playback the bar must have moved at least that far and trail the
		// service position by less than a second.
		assertTrue(progress >= 2000 && rig.audio.getCurrentPosition() - progress < 1000);
		assertEquals(TimeFormat.format(progress), time.getText().toString());

		click(screen, R.id.pause);
		// While paused the current time blinks: it is hidden 500 ms after the pause and shown
		// again 500 ms later, with the bar at the paused position.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(rig.audio.getCurrentPosition(), seekBar.getProgress());

		// Calling the listener with fromUser true acts as a drag to 4000 ms; the service must seek
		// there and the label must read "0:04".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		rig.run();
		assertEquals(4000, rig.audio.getCurrentPosition());
		assertEquals("0:04", time.getText().toString());
		// Once playback resumes the blinking stops, so the time is still visible after another 500
		// ms.
		click(screen, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	/** While the service plays another screen's list, previous and next only move this list. */
	@Test
	public void nextAndPreviousOnlyMoveTheListWhileTheServicePlaysAnotherList() {
		ActivityController<? extends Activity> controller = launch(row);
		controller.pause().stop();
		// (row + 1) % 4 picks the next screen, wrapping row 3 round to row 0. Tapping that
		// screen's first row moves the service onto its list.
		Activity other = launch((row + 1) % 4).get();
		((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		rig.run();
		Playlist otherList = rig.audio.getPlaylist();
		// Back on the first screen, two taps of next move its highlighted row from 0 to 2. The
		// row's mark stays hidden because the service still plays the other list.
		Activity screen = controller.restart().resume().get();
		rig.run();
		click(screen, R.id.next);
		click(screen, R.id.next);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isActivated());
		assertEquals("hidden", mark(list, 2));
		click(screen, R.id.prev);
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
		// An identity check: the service keeps the same Playlist object, still at index 0, and is
		// still playing.
		assertTrue(rig.audio.getPlaylist() == otherList);
		assertEquals(0, otherList.getCurrentIndex());
		assertTrue(rig.audio.isPlaying());
	}

	/** A fresh launch leaves the playback it finds: this list at its current track, or another screen's list. */
	@Test
	public void aFreshLaunchLeavesWhatTheServicePlays() {
		Activity screen = open(row);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
		assertTrue(plays("track_03.mp3"));
		Playlist playing = rig.audio.getPlaylist();
		// Opening the same row again, and then the next screen, must neither restart track_03 nor
		// swap the Playlist instance.
		rig.open(row);
		assertTrue(plays("track_03.mp3"));
		rig.open((row + 1) % 4);
		assertTrue(plays("track_03.mp3"));
		assertTrue(rig.audio.getPlaylist() == playing);
	}

	@Test
	public void shuffleAndRepeatButtonsToastAndAreRestoredOnReopen() {
		ActivityController<? extends Activity> controller = launch(row);
		Activity screen = controller.get();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// Kept for comparison: turning shuffle on must change the icon's colour filter.
		ColorFilter off = shuffle.getColorFilter();
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		// The repeat button cycles ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK. Each step
		// shows its own toast and is stored both in the preferences and in the service.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF", "ONE_TRACK" };
		for (int i = 0; i < modes.length; i++) {
			click(screen, R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], prefs("REPEAT_MODE"));
			assertEquals(modes[i], rig.audio.getRepeatMode().name());
		}
		// The app starts again: a new player service and a new screen from the launcher.
		controller.pause().stop().destroy();
		// A new AppRig brings a new service, so the modes read back below must come from what was
		// stored in the preferences.
		rig = new AppRig();
		screen = open(row);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getRepeatMode());
		// The shuffle button toggles, so one more tap turns shuffle off again.
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
	}

	/** The options submenus set the modes without a toast, and check the current ones. */
	@Test
	public void optionsSubmenusSetTheModesWithoutToast() {
		Activity screen = open(row);
		int toasts = ShadowToast.shownToastCount();
		Playlist playlist = rig.audio.getPlaylist();
		// Shuffled until track 1 moves, the rows show the new order at once and a tap plays what they show.
		for (int i = 0; i < 50 && playlist.getItem(0).uri.equals("track_01.mp3"); i++) {
			shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
			rig.run();
		}
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < 3; i++) {
			TextView title = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.audio_row_title);
			assertEquals(playlist.getItem(i).title, title.getText().toString());
		}
		// Row 0 must play the playlist's item 0 in its shuffled order, not the first asset.
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertTrue(plays(playlist.getItem(0).uri));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Menu choices show no toast, so the count taken before the shuffles must be unchanged.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getRepeatMode());
		// A fresh MenuBuilder, filled by the screen's own create and prepare calls, shows which
		// submenu entries the screen checks.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getRepeatMode());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void optionsMenuSharesStopsAndGoesToCurrentTrackWithoutRefresh() {
		Activity screen = open(row);
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// These screens create no refresh item, so findItem returns null.
		assertNull(menu.findItem(R.id.refresh));
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text wraps the service's now-playing text in the listening_to string.
		assertEquals(screen.getString(R.string.listening_to, rig.audio.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.stop);
		rig.run();
		assertTrue(rig.audio.isStopped());
		// After stop, no row shows a mark.
		assertEquals("hidden", mark((RecyclerView) screen.findViewById(R.id.recycler), 0));
		// Without a track in the player, the list's current track is shared.
		shadowOf(screen).clickMenuItem(R.id.share);
		String title = rig.audio.getPlaylist().getItem(0).title;
		assertEquals(screen.getString(R.string.listening_to, title),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Play after stop starts the list again from track_01.
		click(screen, R.id.play);
		assertTrue(plays("track_01.mp3"));
	}

	/** Up goes back to the launcher and closes the screen. */
	@Test
	public void upReturnsToTheLauncher() {
		Activity screen = open(row);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
