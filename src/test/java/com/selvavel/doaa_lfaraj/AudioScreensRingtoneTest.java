/*
 * Walks each screen's long-press menu for setting a track as a system sound, through each
 * permission step. The write-settings switch is toggled through the app-ops shadow, and the
 * context menu is read and clicked through its dialog adapter. Confirmation dialogs are checked
 * and accepted, and outcomes are checked as toasts, started services and the stored ringtone
 * setting. The last test feeds a list to the screen through its playlist manager service, by
 * reflection and broadcasts.
 */
package com.selvavel.doaa_lfaraj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Setting a track as ringtone, notification or alarm sound, and the playlist manager's broadcasts,
 * on the four audio screens, each opened from the launcher.
 */
public class AudioScreensRingtoneTest extends AudioScreensBase {

	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public AudioScreensRingtoneTest(int row, String name) {
		super(row, name);
	}

	/** The system's "modify system settings" switch for this app. */
	private void allowWriteSettings(boolean allowed) {
		// MODE_ERRORED turns the switch off; Settings.System.canWrite follows this mode, as the
		// first test's assertion shows.
		shadowOf((AppOpsManager) rig.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), rig.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String title(int index) {
		// Resolves the array by name, for example Audio39911_track_titles for row 0, and returns
		// the title that the done toast will quote.
		return rig.app.getResources().getStringArray(rig.app.getResources().getIdentifier(name + "_track_titles", "array", rig.app.getPackageName()))[index];
	}

	/** Scrolls to a row and long-presses it, as a user does; returns the groups of its context menu, in order. */
	private String longPress(Activity screen, int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(index);
		// Idling 50 ms lets the list lay out the scrolled-to row, so its view holder exists before
		// the long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
		android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			// Each adapter item is a MenuItem, and their group ids are joined in menu order, for
			// example "61234".
			groups.append(((MenuItem) items.getItem(i)).getGroupId());
		}
		return groups.toString();
	}

	/** Picks the context-menu entry (through the real menu dialog) of the given group (1 ringtone, 2 notification, 3 alarm). */
	private void pick(String groups, int group) {
		// '0' + group is the code of that digit, so indexOf finds the group's position; for
		// example, group 1 in "61234" is entry 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(groups.indexOf('0' + group));
		rig.run();
	}

	/** The latest support AlertDialog: checks its message, then presses its OK button. */
	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message must match exactly before OK is pressed, so a wrong dialog fails here rather
		// than later.
		assertEquals(rig.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.run();
	}

	@Test
	public void setsATrackAsRingtoneAfterTheSettingsAndStoragePermissions() {
		allowWriteSettings(false);
		Activity screen = open();
		assertFalse(Settings.System.canWrite(screen));
		String groups = longPress(screen, 1);
		// With a phone radio every group appears, including the ringtone group 1.
		assertEquals("61234", groups);
		pick(groups, 1);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The settings screen is asked for this package only, through a package: URI.
		assertEquals("package:com.selvavel.doaa_lfaraj", settings.intent.getDataString());

		allowWriteSettings(true);
		shadowOf(rig.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// The switch is on by the time the settings screen returns, so the screen moves on despite
		// RESULT_CANCELED. The rationale flag makes it explain the storage request first.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		rig.run();
		confirm(R.string.file_save_permission_request);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(rig.app).grantPermissions(STORAGE);
		// Granting the permission in the shadow and in the result callback lets the screen go
		// ahead with the storage write.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		String done = rig.app.getString(R.string.ringtone_set_done, title(1));
		assertTrue(rig.until(() -> done.equals(ShadowToast.getTextOfLatestToast())));
		// Only the done toast appears along the whole path, and the system ringtone then points
		// into the media store.
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(Settings.System.getString(rig.app.getContentResolver(), Settings.System.RINGTONE).startsWith("content://media/"));
	}

	@Test
	public void refusedPermissionsStartNoService() {
		allowWriteSettings(false);
		Activity screen = open();
		pick(longPress(screen, 0), 2);
		confirm(R.string.write_settings_permission_request);
		// Back from the settings screen with the switch still off: the request is dropped.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		rig.run();
		// No storage request follows when the switch stayed off.
		assertNull(shadowOf(screen).getLastRequestedPermission());

		allowWriteSettings(true);
		pick(longPress(screen, 0), 3);
		// No rationale flag is set here, so the alarm entry (group 3) asks for storage at once,
		// with no confirmation dialog.
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		rig.run();
		// A denied request must start no SetRingtoneService and show no toast.
		assertFalse(rig.services.containsKey(SetRingtoneService.class.getName()));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutAPhoneRadioTheRingtoneEntryIsLeftOut() {
		Activity screen = open();
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone radio the ringtone group 1 drops out of the menu.
		assertEquals("6234", longPress(screen, 0));
	}

	/**
	 * The shipped list is not expandable: stopping and restarting the screen neither saves
	 * nor reloads it through its playlist manager. A list the manager loads is still taken up by the
	 * screen (shown, handed to the player, saved back); a live stream in it cannot become a sound.
	 */
	@Test
	public void theScreenTakesUpAListItsPlaylistManagerLoads() throws Exception {
		// Counts the save broadcasts of this screen's playlist manager, starting before the screen
		// opens.
		AtomicInteger saves = rig.count("com.selvavel.doaa_lfaraj." + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		Activity screen = open();
		// The manager class is named after the screen's class in MainActivity.SCREENS, with the
		// suffix _PlaylistManager.
		Class<?> manager = Class.forName(MainActivity.SCREENS[row].getName() + "_PlaylistManager");
		controller.pause().stop();
		rig.run();
		controller.restart().start().resume();
		rig.run();
		assertFalse(rig.services.containsKey(manager.getName()));

		// The built list keeps the player's playlist id and its shipped items, and adds a live
		// stream as the last item, at index 3.
		Playlist.Builder builder = new Playlist.Builder(rig.app);
		builder.path = rig.audio.getPlaylist().id;
		builder.items.addAll(rig.audio.getPlaylist().sequentialItems);
		builder.items.add(new AudioItem("http://media.invalid/live", AudioItem.TrackType.STREAM, "Live", ""));
		// setCurrentPlaylist is static, hence the null receiver. The SAVE request then writes this
		// list to test.json, which the first counted save confirms.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
		String action = "com.selvavel.doaa_lfaraj." + name + ".PlaylistManager.action.";
		String file = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME";
		rig.app.startService(new Intent(action + "SAVE", null, rig.app, manager).putExtra(file, "test.json"));
		assertTrue(rig.until(() -> saves.get() == 1));
		rig.app.startService(new Intent(action + "LOAD", null, rig.app, manager).putExtra(file, "test.json"));
		// PLAYLIST_LOADED: the screen shows the list, hands it to the player and has it saved again.
		assertTrue(rig.until(() -> saves.get() == 2));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The list now holds 4 items, both on screen and in the player: the 3 shipped tracks plus
		// the stream.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals(4, rig.audio.getPlaylist().size());

		// Storage is granted up front, so picking the alarm entry on the stream row reaches the
		// live-stream check and stops there with a toast.
		shadowOf(rig.app).grantPermissions(STORAGE);
		pick(longPress(screen, 3), 3);
		assertEquals(rig.app.getString(R.string.unable_to_set_live_stream, rig.app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(rig.services.containsKey(SetRingtoneService.class.getName()));
	}
}
