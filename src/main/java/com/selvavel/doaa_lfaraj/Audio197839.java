package com.selvavel.doaa_lfaraj;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio197839 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioRowListener, AudioListAdapter.AudioContextListener {
	/**
	 * Key in the activity's private preferences. saveListPosition writes this key and the two
	 * below, while refreshList reads back only the list index to restore the scroll position.
	 */
	final static String EXTRA_LIST_INDEX = "listIndex";
	final static String EXTRA_PLAYER_STATE = "playerState";
	final static String EXTRA_TRACK_INDEX = "currentTrack";
	/**
	 * Set as the path of every Playlist this activity builds, both the one built from resources
	 * and the template handed to the manager before expanding.
	 */
	final static String PLAYLIST_KEY = "Audio197839/playlist_344754_270287_197839";
	/**
	 * File name sent with every LOAD, SAVE and EXPAND request, so all three manager actions work
	 * on the same stored playlist.
	 */
	final static String PLAYLIST_FILENAME = "Audio197839_playlist.json";
	/**
	 * Passed to cacheService.switchFile as soon as the cache service connects, so cache records
	 * are kept in a file for this screen.
	 */
	final static String CACHE_FILENAME = "Audio197839_cache.dat";
	// Request codes for setting a track as a sound; also used as permission request codes
	private static final int SOUND_REQUEST_RINGTONE = 1;
	private static final int SOUND_REQUEST_NOTIFICATION = 2;
	private static final int SOUND_REQUEST_ALARM = 3;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled or started in
	 * onPrepareDialog. They are a separate numbering from the sound request codes, even where the
	 * values coincide.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * or drop the pending sound request.
	 */
	private final static int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
	/**
	 * Seed value for the five feature flags below. Since it is true, the ringtone, notification,
	 * alarm and share entries are offered unless a flag is changed.
	 */
	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
	/**
	 * -1 means not yet resolved. onCreate fills it once, and the share actions use it to name the
	 * app when there is no track text.
	 */
	int appNameResId = -1;
	/**
	 * The sound type (a SOUND_REQUEST_* value) and the track position are held here while the user
	 * goes through permission screens. -1 in either field means no request is pending.
	 */
	private int pendingSoundRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a quick series of mode changes replaces the text shown
	 * instead of queuing several toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tint pair for the control bar, recomputed by applyThemeColors. Play, pause, skip and time
	 * text use activeTint, and the shuffle and repeat indicators use inactiveTint when their mode
	 * is off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called. Together they stop onStart from binding twice and tell onStop whether
	 * an unbind is needed.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Last text put in the track title, even when the view was not found. It is saved in the
	 * instance state and re-applied in onCreate.
	 */
	private String statusText;
	/**
	 * Holds the return value of bindService for the cache service, so a failed bind leaves it
	 * false and the next onStart tries again.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheStatusTask cacheTask;
	private boolean ringtoneEnabled = defaultEnabled;
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
	/**
	 * Phase of the pause blink. The blinker shows the elapsed time when this is true and hides it
	 * when false, then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread. Lookup callbacks post dialog work to it so
	 * that dialogs are touched only on that thread.
	 */
	private final Handler handler = new Handler();
	private int initialRotation = -1;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog. It is reset to 0 for each new lookup result.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. showTrackInfoFields fills them, and they are saved and
	 * restored across recreation so a dialog that was open can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being looked up. Non-null means a lookup is in progress; it is
	 * saved as a Parcelable and restored so that the progress dialog can restart the lookup.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * URL compared in isNewStreamUrl: a live item whose URL equals it gets empty stream info
	 * instead of a remote lookup. It is saved under the key LastBad7Html.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the track arrays need the playlist manager to build the list. This enables the
	 * refresh action, loading in onCreate and onRestart, and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoStartPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again on the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action found in onCreateOptionsMenu. It stays null when the refresh entry was
	 * removed, and showRefreshProgress then only records progressPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh entry stays. It is saved with the
	 * instance state so a recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private AudioService audioService;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * View references found lazily. onStop clears seekBar and trackTitleView so that the next use
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigator with the style key material; the answer drives whether
		// an up navigation target exists.
		return parentNavigator.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	// UI handling
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio197839_activity_title);
		// The control bar is inflated from a stub. With View.NO_ID the inflated view keeps the id
		// from its own layout instead of taking one from the stub; if nothing is inflated the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The fields may already be set, so each is looked up only when still null. Both buttons
		// share this activity as click listener, and onClick dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout manager is kept in a field because saveListPosition reads the first fully
		// visible row from it and refreshList scrolls it back.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved only once per instance; -1 marks the unresolved state.
		if (appNameResId == -1) {
			appNameResId = AppNames.getAppNameResId(this);
		}
		boolean restoringLookup = false;
		// Restores the track info dialog state, the title text and the menu flags saved by
		// onSaveInstanceState. The keys must match those written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item marks restoringLookup, which makes the load request below ask
			// for a max age of 0 instead of one day.
			if (trackInfoItem != null) {
				restoringLookup = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title is re-applied before the service connects, so the last status text stays
			// visible during recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// autoStartPending is true only on a fresh create, not on recreation from saved state. It
		// makes the first track start at most once, either from refreshList or from
		// onServiceConnected.
		autoStartPending = savedInstanceState == null;
		// Takes this path only when the manager is neither loading nor expanding. Otherwise the
		// result of the running work will arrive by broadcast and nothing new is started.
		if (!Audio197839_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable arrays go through the asynchronous manager. Others are built here at once
			// from the four resource arrays and shown immediately by refreshList.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio197839_track_types, R.array.Audio197839_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds: 0 while track info is showing or a lookup is being
				// restored, else 24*60*60*1000 = 86,400,000, one day. The answer comes back as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
				loadPlaylist(showingTrackInfo || restoringLookup ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = PLAYLIST_KEY;
				Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio197839_track_files, R.array.Audio197839_track_titles, R.array.Audio197839_track_descriptions, R.array.Audio197839_track_types);
				// Modes come from the saved preferences through getShuffleMode and getRepeatMode,
				// so a rebuilt list keeps the user's last choice.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				// Shows the list now. If the service is already bound and this is a fresh create,
				// refreshList may also start the first track.
				refreshList();
			}
		} else {
			// On a fresh create the flags are computed here. After recreation the restored values
			// stand, since the manager is still busy with the earlier request.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio197839_track_types, R.array.Audio197839_track_files);
			}
			// While an expansion runs, the spinner is requested. It is shown only once the menu
			// item exists, through progressPending.
			if (Audio197839_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stores the display rotation at creation in initialRotation.
			initialRotation = display.getRotation();
		}
		// -1 means no toolbar swatch yet, so the tints are taken from the toolbar theme.
		applyThemeColors(-1);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Read again on every start, so a change made on another screen is picked up when the user
		// returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already asked. The START action carries player type 0,
		// and BIND_AUTO_CREATE creates the service if needed; the result arrives in
		// playerConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.selvavel.doaa_lfaraj.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start and set back to null in onStop, so the null
		// checks pair every registration with exactly one unregistration.
		if (audioReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, serviceFilter);
			}
		}
		// Listens for the outcome of SetRingtoneService, which setTrackAsSound starts.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		// Listens for the manager's load, save, expand and error results. These results drive
		// playlist replacement in PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// onStop does not clear audioService, so after a restart this can draw from the earlier
		// service reference before the new connection arrives. On a first start it only disables
		// the seek bar.
		refreshPlaybackUi();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded on return. An EXPANDED status expands again,
		// SAVED loads the stored file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resetInterstitialState();
			PlaylistStatus status = Audio197839_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are stored on every pause, so refreshList can
		// restore the scroll even after the process is recreated.
		saveListPosition();
		retainingInstance = false;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is handed to the manager for saving unless it is already saving or
		// expanding. Starting a second request there would compete with the running one.
		if (playlistExpandable) {
			if (Audio197839_PlaylistManager.isSavingOrExpanding(this)) {
				// Don't mess with it - something is already going on
			} else {
				savePlaylist();
			}
		}
		// The cache status pass is cancelled so that its result is not applied to a stopped
		// activity.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still pending is dropped too. bindRequested is cleared together with serviceBound
		// so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unregistering and nulling each receiver lets onStart register a fresh one next time.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these makes the next refreshPlaybackUi or setTrackTitle look them up again and
		// re-set the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Also clears progressPending, so a spinner requested while stopped is not shown later.
		hideRefreshProgress();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running track lookup is cancelled; its callback must not show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		// Dropping the reference here ends every service call path that checks audioService for
		// null.
		audioService = null;
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a lookup is running, and onCreate uses it to detect a
		// lookup to restore.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onToolbarSwatchReady(int colorTextTitle, final int colorTextHeader) {
		// -1 means the swatch has no color, so the control bar keeps its background.
		if (colorTextTitle != -1) {
			toolbarColor = colorTextTitle;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorTextHeader);
	}


	private void applyThemeColors(int colorTextHeader) {
		// With -1 the active tint is the toolbar theme's secondary text color; if the theme
		// attribute is missing, the previous tint is kept.
		if (colorTextHeader == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
			}
		} else {
			activeTint = colorTextHeader;
		}
		// The inactive tint defaults to the active one and is dimmed only when a toolbar theme
		// exists, so without a theme both indicators look active.
		inactiveTint = activeTint;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeTint);
		}
		TextView progressText = (TextView) findViewById(R.id.time_current);
		if (progressText != null) {
			progressText.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them by mode later.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(activeTint);
		}
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share entry is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only for expandable playlists, and its reference is kept for the
		// spinner. A spinner requested before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The permission request code is the SOUND_REQUEST_* type passed by requestSetSound, which
		// maps the answer back to a sound type. Only the first result is checked because a single
		// permission is requested.
		switch (requestCode) {
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		case SOUND_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SOUND_REQUEST_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SOUND_REQUEST_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		// Pending state is cleared after every result, including codes handled by super, so a
		// stale request cannot fire later.
		pendingSoundRequest = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the permission is checked again directly. If granted and a
		// request is still pending, requestSetSound continues, which may in turn ask for storage
		// permission.
		if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingSoundRequest != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingSoundRequest, pendingTrackIndex);
				}
			} else {
				pendingSoundRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Share text priority: the service's now-playing text (unless it is the no_track
		// placeholder) plus the URI of a remote item; else the local current item; else the app
		// name.
		case R.id.share:
			StringBuilder shareText = new StringBuilder();
			Intent intent;
			// This branch uses the service's track even when the service is playing a different
			// playlist from this screen.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText.append(getString(R.string.listening_to, title));
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText.append(' ');
					}
					shareText.append(currentItem.uri);
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText.append(getNowPlayingText(currentItem));
				}
			}
			if (shareText.length() == 0) {
				shareText.append(getString(R.string.listening_to, AppNames.getName(this, appNameResId)));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
			startActivity(intent);
			handled = true;
			break;
		// Stopping goes through a service intent rather than a direct call, so the service handles
		// it like any other transport action.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// The scroll position is saved first, so refreshList can return to it once the expanded
		// list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu are applied only when a local playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// This entry always reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat entries mirror the stored modes from preferences, not the
		// live service state.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = modeSubMenu.findItem(modeId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu modeSubMenu = repeatModeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
				// An unknown mode falls through to OFF, so one entry is always checked.
				default:
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				MenuItem mi = modeSubMenu.findItem(modeId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		// The info view is inflated with each dialog creation and kept in trackInfoView, which
		// onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb = adb.setCancelable(true);
			adb = adb.setView(trackInfoView);
			// Both OK and cancel clear showingTrackInfo, so a closed dialog is not rebuilt after
			// recreation.
			adb = adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			});
			adb = adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = adb.create();
			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog, so the next showDialog creates
			// it anew and onPrepareDialog starts a fresh lookup.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
		}
		return dialog;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills the dialog only while showingTrackInfo is set. Each section (artist, album,
			// year, stream, description) shows its heading, rule and text only when its text is
			// non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title shows the track_has_no_title placeholder instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so that it runs after layout, when the
						// content height is known. It is reached only when a description is shown.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Preparing the progress dialog is what starts a lookup. This also runs when the
			// managed dialog is re-shown after recreation, so the restored trackInfoItem restarts
			// its lookup.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Three lookup paths: live streams query the remote URL, asset items read an asset
				// file descriptor, and other items are read from their URI. Each path stores its
				// task in infoTask so it can be cancelled.
				if (audioItem.source.isLiveStream()) {
					// A live item gets a remote lookup only when its URL differs from
					// lastBadStreamUrl.
					// A null URL or a repeat of that URL shows empty stream info instead.
					if (isNewStreamUrl(audioItem.uri)) {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio197839_TrackLookupHandler(this, audioItem));
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					TrackInfoCallback trackInfoCallback = new Audio197839_TrackInfoHandler(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						infoTask = assetInfoTask;
						try {
							String fileName = audioItem.uri;
							// Asset names are relative to the playlist folder when one is set; for
							// example folder audio and uri a.mp3 open audio/a.mp3.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								fileName = playlist.folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetInfoTask.execute(afd);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio197839_TrackInfoErrorTask(this, audioItem));
							}
						}
					} else {
						LocalTrackInfoTask localInfoTask = new LocalTrackInfoTask(trackInfoCallback);
						infoTask = localInfoTask;
						localInfoTask.execute(audioItem.uri);
					}
				}
			} else {
				// A null item posts the failure task, so a prepared progress dialog is always
				// followed by some outcome.
				if (handler != null) {
					handler.post(new Audio197839_TrackInfoFailureTask(this));
				}
			}
		}
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			// When the service holds this playlist the rewind action goes to the service.
			// Otherwise only the local position moves and the rows are redrawn, with no playback.
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist. The service then plays this list even if it held another.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			// Same split as previous: the service skips when it holds this list, otherwise the
			// local playlist advances as a manual step.
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between sequential and shuffle, showing a toast naming the new state.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
		}
	}


	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as an adapter's no-position value, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}


	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id the track position;
		// onContextItemSelected decodes both. Entries appear only for a valid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type, and
			// notification and alarm entries need only their flags.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 marks entries not
		// built there and goes straight to super.
		int index = menuItem.getItemId();
		boolean handled = true;
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		// Groups 1 to 4 and 6 are the entries added in onCreateTrackContextMenu. The remaining groups
		// act on cache and playback for the same position.
		switch (menuItem.getGroupId()) {
		case 1:
			// Each sound type checks the write-settings permission first. Without it the request
			// is parked and the system screen is offered, and onActivityResult resumes it.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSetSound(SOUND_REQUEST_RINGTONE, index);
				} else {
					requestWriteSettings(SOUND_REQUEST_RINGTONE, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSetSound(SOUND_REQUEST_NOTIFICATION, index);
				} else {
					requestWriteSettings(SOUND_REQUEST_NOTIFICATION, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSetSound(SOUND_REQUEST_ALARM, index);
				} else {
					requestWriteSettings(SOUND_REQUEST_ALARM, index);
				}
			}
			break;
		// The share text is built from the chosen row's item, not from whatever is currently
		// playing.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				StringBuilder shareText = new StringBuilder();
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						shareText.append(getNowPlayingText(item));
						if (shareText.length() == 0) {
							String appName = AppNames.getName(this, appNameResId);
							shareText.append(getString(R.string.listening_to, appName));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Records the item and shows the progress dialog; onPrepareDialog then starts the lookup
		// for it.
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					trackInfoItem = item;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		// Groups 11 and 12 queue a download with and without autoplay. The bound cache service is
		// called directly, or a DOWNLOAD intent starts it when not bound. Live streams and
		// non-downloadable items are skipped.
		case 11:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item.uri, false, true);
					} else {
						Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
						intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(item.uri, false, false);
					} else {
						Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
						intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the entry does nothing.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 14:
			playTrackAt(index);
			break;
		case 15:
			playTrackAt(index);
			break;
		// Pause and stop act only when the service holds this playlist and the row is playable.
		// The position is checked but the service pauses or stops whatever it is playing.
		case 16:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Resets a track's stored progress to 0. If the service holds this playlist the player
		// also seeks to 0; otherwise only the cache record changes. Rows are redrawn only when
		// something changed.
		case 18:
			if (playlist != null && audioService != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					changed = true;
				} else {
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy through the bound service, or through a DELETE intent to the
		// cache service when not bound.
		case 19:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					} else {
						Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		// Unknown groups are not handled here and pass to super.
		default:
			handled = false;
			break;
		}
		return handled || super.onContextItemSelected(menuItem);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	// Other methods
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist takes the mode and is reshuffled only when switching to SHUFFLE;
		// going back to sequential leaves the current order in place.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// The service's playlist gets the same mode. It is shuffled separately only when it does
		// not share its tracks with the local list, so the same tracks are not shuffled twice
		// here.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Persisted under PLAYLIST_MODE, which getShuffleMode reads first, so the choice outlives
		// the activity and the service. commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the indicator button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service and local playlists both take the mode, then it is persisted under
		// REPEAT_MODE for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private boolean canWriteSettings() {
		boolean haveSetSoundPermission = false;
		// From Android 6.0 (API 23) changing system sounds needs the user-granted write-settings
		// permission; older versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				haveSetSoundPermission = true;
			}
		} else {
			haveSetSoundPermission = true;
		}
		return haveSetSoundPermission;
	}


	private void requestWriteSettings(final int type, int trackIndex) {
		// Pending state is stored before the dialog so that onActivityResult knows what to resume
		// when the user returns from the settings screen.
		pendingSoundRequest = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system screen for this package's write-settings permission; the
					// result returns to onActivityResult with REQUEST_CODE_MODIFY_SYSTEM_SETTINGS.
					intent.setData(Uri.parse("package:com.selvavel.doaa_lfaraj"));
					startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
					break;
				// Cancel and any other button drop the pending request.
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingSoundRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	private void requestSetSound(final int type, int trackIndex) {
		pendingSoundRequest = type;
		pendingTrackIndex = trackIndex;
		// Writing the sound file needs external storage permission. When the system asks for a
		// rationale a confirm dialog explains first; otherwise the request goes out directly with
		// the sound type as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case Dialog.BUTTON_POSITIVE:
							// The request code is the pending sound type set above, so
							// onRequestPermissionsResult maps the answer back to that type.
							ActivityCompat.requestPermissions(Audio197839.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundRequest);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingSoundRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// With storage permission already granted the sound is set at once and the pending
			// state is cleared.
			switch (type) {
			case SOUND_REQUEST_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SOUND_REQUEST_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SOUND_REQUEST_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundRequest = -1;
			pendingTrackIndex = -1;
		}
	}


	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
		// without telephony, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and then only its text changes, so each
			// call replaces what is showing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder = builder.setMessage(message);
		builder = builder.setPositiveButton(android.R.string.ok, positiveListener);
		// One listener serves both buttons; it tells them apart by the whichButton value,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder = builder.setNegativeButton(android.R.string.cancel, positiveListener);
		builder = builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}


	private void setTrackAsSound(int trackIndex, int type) {
		// Order of checks: mounted external storage, a playlist, a valid position, not a live
		// stream, and for ringtones a phone. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the RingtoneManager type go to
							// SetRingtoneService, which reports back through the RINGTONE_SET and
							// ERROR broadcasts.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	private String getSoundTypeName(int type) {
		String typeName;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}


	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first completely visible row; NO_POSITION, for example with an empty list,
			// is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(EXTRA_LIST_INDEX, firstVisible);
					// Playback state and current index are written only when a playlist exists;
					// the list index is always written.
					if (playlist != null) {
						editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void updatePlayPauseButtons(boolean playing) {
		// A true flag is lowered to false when the service is on another playlist, so this screen
		// shows play for its own list. Exactly one of the two buttons is visible afterwards.
		if (playing) {
			playing = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist as this screen, whatever its playback
		// state; several handlers use it to decide between service actions and local moves.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}


	private void playTrackAt(int index) {
		// The local position moves first, so the playlist handed to the service below already
		// points at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, not the playlist; with no adapter or no item, nothing
		// is sent to the service.
		AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			// Play action with the chosen index; autoplay is switched off and startIndex reset
			// before sending.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes refreshPlaybackUi set the title again from the
			// service.
			trackTitleView = null;
			// When the connection has dropped, the same intent is used to bind again; otherwise
			// the controls are redrawn right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}


	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as row and context listener, and
			// later only pointed at the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio197839));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Scrolls back to the row stored by saveListPosition, or to 0 when nothing was
				// stored.
				int value = settings.getInt(EXTRA_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(value);
				}
			}
			// Auto-start runs at most once, on a fresh create, and only with both playlist and
			// service ready. It plays track 0 if the service is stopped, or paused on a different
			// list; a service paused on this list is left paused.
			if (autoStartPending && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				autoStartPending = false;
			}
		}
	}


	@Override
	protected void onUserLeaveHint() {
	}


	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the field. It is
		// enabled only while the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so progress values are positions in the
					// same unit the service reports.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int posn = audioService.getCurrentPosition();
					// A position of -1 means none is known; the bar and time text then show 0 and
					// 0:00.
					if (posn != -1) {
						seekBar.setProgress(posn);
						setCurrentTimeText(TimeFormat.format(posn));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// While playing, progressUpdater is posted after 1000 ms and reposts itself
					// each second until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}


					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}


					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player, and only when the service holds this
						// list; code calls to setProgress pass fromUser false and do not loop
						// back.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				// The play/pause buttons follow the service's playing flag here.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}


	private String getNowPlayingText(AudioItem item) {
		// Builds title plus an optional bracket of artist, album and year in that order. For
		// example title Song, artist A, no album, year 2001 gives Song (A, 2001).
		StringBuilder nowPlaying = new StringBuilder();
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean showArtist = false;
				boolean showAlbum = false;
				boolean showYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					showArtist = true;
				}
				if (album != null && album.length() > 0) {
					showAlbum = true;
				}
				if (year != null && year.length() > 0) {
					showYear = true;
				}
				nowPlaying.append(title);
				if (showArtist || showAlbum || showYear) {
					nowPlaying.append(" (");
					if (showArtist) {
						nowPlaying.append(artist);
						if (showAlbum) {
							nowPlaying.append(", ").append(album);
						}
						if (showYear) {
							nowPlaying.append(", ").append(year);
						}
					} else {
						if (showAlbum) {
							nowPlaying.append(album);
							if (showYear) {
								nowPlaying.append(", ").append(year);
							}
						} else {
							if (showYear) {
								nowPlaying.append(year);
							}
						}
					}
					nowPlaying.append(')');
				}
				// Remote items add their URI after the text, which lets shared text carry a link.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying.append(' ');
					}
					nowPlaying.append(item.uri);
				}
			} else {
				// Without a title the URI alone is used; the result is always wrapped in the
				// listening_to string.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying.append(item.uri);
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying.toString());
	}


	private void showTrackInfoFields(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		// Null info or the shared empty instance (compared by identity) gives a plain title and an
		// empty stream section, which onPrepareDialog then hides.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				// The song title reported by the stream is appended after a blank line below the
				// item title.
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// Stream section lines: online or offline, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line.
			StringBuilder shoutcast = new StringBuilder();
			if (shoutcastInfo.online != 0) {
				shoutcast.append(getString(R.string.metadata_status_online));
			} else {
				shoutcast.append(getString(R.string.metadata_status_offline));
			}
			shoutcast.append(lineSeparator);
			shoutcast.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
			shoutcast.append(lineSeparator);
			shoutcast.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
			shoutcast.append(lineSeparator);
			shoutcast.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
			shoutcast.append(lineSeparator);
			shoutcast.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
			trackInfoShoutcast = shoutcast.toString();
		}
		// Artist, album and year are always cleared here, so those dialog sections stay hidden;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}


	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		// Called by lookup callbacks. The lookup state is cleared at once, and the dialog work is
		// posted to the main thread.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first. showingTrackInfo must be true before
					// showDialog because onPrepareDialog fills the view only when it is set.
					removeDialog(DIALOG_PROGRESS);
					showTrackInfoFields(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}


	/**
	 * Lets lookup helpers mark the lookup as finished without showing a dialog.
	 */
	void clearTrackInfoRequest() {
		infoTask = null;
		trackInfoItem = null;
	}


	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Sequential restores the plain icon with the inactive tint. Shuffle only switches to the
		// active tint and keeps the current icon.
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK swaps to the single-repeat icon; ALL_TRACKS uses the normal repeat icon; both
		// get the active tint, while OFF gets the inactive one.
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (repeatMode) {
			default:
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	private void expandPlaylist() {
		// Publishes a playlist template (path, modes, owner) through the manager's static slot,
		// then sends EXPAND with the four resource array ids. The manager saves after expanding
		// and answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio197839_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = PLAYLIST_KEY;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio197839_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio197839_track_files);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio197839_track_titles);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio197839_track_descriptions);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio197839_track_types);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until the expanded or error broadcast calls hideRefreshProgress, or
		// until onStop.
		showRefreshProgress();
	}


	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * If the refresh menu item does not exist yet, the request is kept in progressPending.
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Replaces the refresh icon with an indeterminate progress view and clears the pending
			// request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}


	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// A null action view brings back the normal refresh icon; progressPending is cleared
			// in any case.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}


	private void savePlaylist() {
		Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.SAVE", null, this, Audio197839_PlaylistManager.class);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes through the manager's static slot, which must be set before the SAVE
		// intent is handled.
		Audio197839_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void loadPlaylist(long maxAge) {
		// The max age in milliseconds goes with the LOAD request. The manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
		Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.LOAD", null, this, Audio197839_PlaylistManager.class);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	private void updateModeIndicators() {
		// Redraws both indicators from the stored modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	private void startBlinking() {
		// Starts blinking the elapsed time; used when the service reports or is found in the
		// paused state.
		if (blinker != null) {
			blinker.start();
		}
	}


	private void stopBlinking() {
		// Stopping also forces the time back to visible, so a blink never leaves it hidden; this
		// happens only once the time view has been found.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Sets the bar to 0 and the elapsed time to 0:00, used when playback stops.
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	// Moves the current position of a freshly loaded playlist to the track the service is on, then hands it to the service
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds the activity's current playlist object, the index
				// matching below is skipped.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service list that is not the same playlist is left alone and the new list
					// is not handed over.
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}
					// The service list's own index is trusted when its item is the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newList.indexOf(audioItem);
							if (index == -1) {
								index = newList.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) leaves the new list's position unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, then becomes the service's
				// playlist.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}


	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// The stored name wins, with SEQUENTIAL as default; the playlist, then the service, are
		// consulted only when no preferences object is returned.
		SharedPreferences settings = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Same lookup as getShuffleMode, under REPEAT_MODE with OFF as default.
		SharedPreferences settings = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	private boolean isNewStreamUrl(String url) {
		// Null and the last bad URL both count as not new, so no remote lookup is started for
		// them.
		if (url == null || url.equals(lastBadStreamUrl)) {
			return false;
		} else {
			return true;
		}
	}


	private boolean isCachedFile(String uri) {
		// True only when the cache service is bound, the URI is non-empty and the file at its
		// cache path exists on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}


	// Broadcast Receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Registered in onStart and unregistered and nulled in onStop; a null field means the receiver
	 * is not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Service broadcasts are ignored unless the service holds this playlist, so another
			// list's playback never changes these controls.
			if (isCurrentPlaylistPlaying()) {
				if ("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.STATE");
					// The state name is parsed back to the enum. Each state sets the buttons and
					// blinking, and Stopped also resets the bar and clears the title unless it
					// already shows no_track.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Preparing shows the new track's title and the pause button, and zeroes
						// the bar before any position arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing runs a full refresh, which also restarts the once-per-second
					// progress updates.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the list can mark the current
					// track's state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position broadcasts move the bar and time text only when the seek bar is
						// known.
						int posn = intent.getIntExtra("com.selvavel.doaa_lfaraj.extra.SEEK_POSITION", 0);
						seekBar.setProgress(posn);
						setCurrentTimeText(TimeFormat.format(posn));
					}
				} else if ("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. When the service is stopped,
					// other text is cleared unless the title already shows no_track.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selvavel.doaa_lfaraj.broadcast.ERROR".equals(action)) {
					// A playback error message replaces the track title.
					String errorMessage = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no list or
				// holds the same one as the current local list.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio197839_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved back through the manager right away.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused service on this list starts the blink again after the list is
					// swapped.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expansion, which saves it when
				// done.
				expandPlaylist();
			} else if ("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded list, but without saving here, since EXPAND was sent
				// with SAVE_AFTER_EXPANDING. The spinner is hidden even when no list came back.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedList = Audio197839_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; other error statuses change
				// nothing here.
				String statusName = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference, so playTrackAt can
			// bind again using it.
			serviceBound = false;
		}


		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is taken from the reference the binder holds.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused service starts the blink at once, since no state broadcast will come for a
			// state that already holds.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// An empty service gets this playlist without autoplay. When the service already holds
			// the same playlist, the activity adopts the service's instance so that both share one
			// position and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// This runs when the playlist was ready before the service connected. The
				// fresh-start playback then happens here instead of in refreshList, with its checks.
				if (autoStartPending) {
					// Same check as in refreshList: play track 0 if the service is stopped, or if
					// it is paused on another list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoStartPending = false;
				}
			}
			// Indicators are redrawn now that the service's state is known.
			updateModeIndicators();
		}
	};

	// Toggles the elapsed time text on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the elapsed time between visible and invisible; timeVisible says what
			// the next run shows.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag and cacheStore; cacheService keeps its reference.
			cacheBound = false;
			cacheStore = null;
		}


		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Points the cache service at this screen's data file before any cache calls are made.
			cacheService.switchFile(CACHE_FILENAME);
		}
	};


	/**
	 * Background pass that reconciles cache records with the playlist and the player, and returns
	 * a Boolean telling onPostExecute whether the rows need redrawing.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * All data is read through this activity reference, so the pass uses the same playlist and
		 * service fields as the screen.
		 */
		Audio197839 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean uiUpdateNeeded = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Both flags come from CachePreferences: one turns on the file-exists check, the
				// other the resuming of queued downloads.
				boolean checkFiles = CachePreferences.isCacheEnabled();
				boolean resumeDownloads = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean playlistSame = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, AudioItem.none stands in as the current
					// item, so no row matches as current.
					AudioItem currentItem = playlistSame ? owner.audioService.getCurrentItem() : AudioItem.none();
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A record marked downloaded is reset unless file checking is on
								// and the file exists on disk.
								if (cacheItem.downloaded && !(checkFiles && owner.isCachedFile(uri))) {
									owner.cacheService.setItemDownloaded(uri, false);
									uiUpdateNeeded = true;
								}
								CacheItem.Status cacheState = cacheItem.status;
								// Queued downloads are restarted when auto-download is on, for
								// downloadable non-live items only.
								if (resumeDownloads && cacheState == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										owner.cacheService.download(item.uri, false, false);
									}
								} else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!playlistSame || !isCurrentItem)) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									uiUpdateNeeded = true;
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playlistSame && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										uiUpdateNeeded = true;
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										uiUpdateNeeded = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									uiUpdateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flags are checked against the files.
					int size = owner.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).downloaded && !(checkFiles && owner.isCachedFile(uri))) {
								owner.cacheService.setItemDownloaded(uri, false);
								uiUpdateNeeded = true;
							}
						}
					}
				}
			} else {
				uiUpdateNeeded = false;
			}
			// The flag is boxed because this raw AsyncTask passes results as Object.
			return new Boolean(uiUpdateNeeded);
		}


		@Override
		protected void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean) result;
			// Rows are redrawn on the main thread, unless the task was cancelled or nothing
			// changed.
			if (!isCancelled() && updateNeeded && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}


		@Override
		protected void onCancelled() {
		}
	}


	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs once per second while playing. It stops rescheduling when playback stops or
			// when seekBar is null after onStop.
			if (audioService != null) {
				if (seekBar != null) {
					int posn = audioService.getCurrentPosition();
					// A position of -1 is passed to the bar as is, and the time text shows 0:00.
					if (posn != -1) {
						seekBar.setProgress(posn);
						setCurrentTimeText(TimeFormat.format(posn));
					} else {
						seekBar.setProgress(posn);
						setCurrentTimeText("0:00");
					}
					// The loop ends when playback stops; the Playing broadcast restarts it through
					// refreshPlaybackUi.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
