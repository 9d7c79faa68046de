/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to AudioService for playback
 * and to AudioCacheService for cached files, and shows service broadcasts in a seek bar, play and
 * pause buttons, a track title and shuffle and repeat indicators. onStart binds both services and
 * registers the receivers, and onStop saves an expandable playlist, unbinds and unregisters, so
 * the service fields only hold values between those calls. An expandable playlist arrives
 * asynchronously: Audio39911_PlaylistManager broadcasts back, and the list is read through its
 * static getCurrentPlaylist and handed on to the service. Context menus set ringtones through a
 * permission round trip and open track info dialogs fed by background tasks.
 */
package com.selvavel.doaa_lfaraj;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Serves as its own click listener and as the row and context listener of AudioListAdapter, so
 * taps on list rows come back through onTrackSelected and long presses through
 * onCreateTrackContextMenu. Most state lives in fields shared by the lifecycle callbacks, the
 * receivers and the dialog callbacks, all of which run on the main thread.
 */
public class Audio39911 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioRowListener, AudioListAdapter.AudioContextListener {
    /**
     * Static, so every instance of this activity shares one navigator. It is used only by
     * isParentReachable, which passes it the style name "material".
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    private static boolean firstLaunch = true;
    /**
     * The list shown in the RecyclerView. It can become the very instance the service plays
     * (onServiceConnected assigns the service's list to it when the two match), and then index or
     * shuffle changes made here act on the service's list directly.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private AudioService audioService;
    /**
     * serviceBinding is set just before bindService and serviceBound once the connection arrives.
     * onStop unbinds when either flag is set, because a bind that is still in flight still holds
     * the connection and must be released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reached through bindService from onStart and playTrackAt. On connect it stores the service,
     * then matches the service's list against the local one so that both sides show and play the
     * same list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder that wraps an AudioService in serviceRef,
            // otherwise this cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen binds starts the blinker at once,
            // so the current time flashes just as it does after a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // There are three cases. If the service has no list or an empty one, it takes ours
            // with autoplay off. If its list matches ours, we adopt the service's instance and
            // give it to the adapter, so rows show the service's current index and state. If the
            // lists differ, the service is left alone on its own list.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(sp)) {
                    playlist = sp;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                // needsRefresh is true only on a fresh launch, so the first bind after that starts
                // track 0 once, as refreshPlaylistView does: only when the service is stopped or
                // paused on a different list. That method clears the same flag, so whichever runs
                // first wins.
                if (needsRefresh) {
                    // && binds tighter than ||, so this reads as stopped, or paused on a different
                    // list. For example: stopped plays track 0; paused on this same list does
                    // nothing; paused on another list plays track 0 of this one; playing does
                    // nothing.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsRefresh = false;
                }
            }
            // The indicators are redrawn from the saved preferences, since the views may have been
            // built before any service or playlist existed.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and other methods check
            // audioService rather than serviceBound.
            serviceBound = false;
        }
    };
    private int toolbarColor;
    int appNameResId = -1;
    /**
     * -1 means no ringtone request is in flight. pendingRequestCode holds the context-menu group
     * (1 to 3) and pendingTrackIndex holds the track index. Both must
     * survive the round trip through the permission dialog or the write-settings screen, and every
     * path that ends the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. All four start true and nothing shown here changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Refreshed from PodcastPreferences in each onStart. The intents sent to the service pass a
     * player type of 0 on their own.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the toast on screen instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Starting color for the control icons until applyThemeColors assigns one. That method runs in
     * onCreate and again when the toolbar swatch arrives, but from the theme it only assigns when
     * a toolbar theme attribute resolves.
     */
    private int iconColor = -1 ^ (1<<29);
    private int inactiveColor = -1 ^ (1<<29);
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Each run flips currentTimeView between visible and invisible, and blinkOn holds the
     * visibility the next run will set. BlinkController is started when playback pauses and
     * stopped on play, stop and prepare. Those callers set the view visible again after stopping
     * it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper. The track info callbacks use it to show and remove dialogs outside the callback
     * that triggered them.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar once and then reposts itself after 1000 ms for as long as the service
     * reports isPlaying, so the chain ends on its own when playback stops. A position of -1 shows
     * as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    /**
     * Fields that fill the track info dialog (id 2). They are written by showTrackInfo, read by
     * onPrepareDialog and saved in onSaveInstanceState, so the dialog can be rebuilt with the same
     * text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean cacheBound;
    /**
     * Binds the cache service and points it at a cache file named for this activity, so each
     * activity of this kind keeps its own cache records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("Audio39911_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is dropped together with the binding, so nothing keeps a store that
            // belongs to a service that has gone away.
            cacheStore = null;
        }
    };
    private AudioCacheStore cacheStore;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The display rotation recorded in onCreate; -1 remains when no display is available.
     */
    private int displayRotation = -1;
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * The last text shown in the track title. setTrackTitle records it even when the view is
     * missing, and it is saved and restored, so a recreated screen shows the same title before any
     * broadcast arrives.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo, clearTrackInfoRequest, a cancel or a failed asset open clears it. It is saved
     * as a Parcelable, so the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch: RemoteInfoTask for live streams, AssetInfoTask for asset tracks and
     * LocalTrackInfoTask otherwise. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a track URI in isNewStreamUrl. It is saved across recreation.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the track resources describe a list that Audio39911_PlaylistManager has to load or
     * expand. It turns on the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate had no saved state. It is cleared after the first attempt to start
     * track 0, whether by refreshPlaylistView or by onServiceConnected.
     */
    private boolean needsRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * shows the progress once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for an expandable
     * playlist and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onSaveInstanceState uses it to decide whether to record the dialog's scroll
     * position.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop go to the service as
     * intents; prev and next go to the service only when it holds this list; shuffle and repeat
     * cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local list to the service, which replaces whatever it
                    // was playing. It then asks it to start at the list's current index, or at 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next become service rewind and skip
                // actions. Otherwise they only move the local selection, and the adapter redraws
                // to show it without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
                // toasts the new mode.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls, then restores saved state, then obtains the playlist in one of three
     * ways: ask the manager to load an expandable list, build a fixed list from resources, or wait
     * for a manager that is already busy. The service binding itself happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio39911_activity_title);

        // The controls come from a ViewStub. A null inflate result hides the stub, and every later
        // lookup of the control views tolerates a missing view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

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

        // The adapter is not set here; refreshPlaylistView attaches it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppNames.getAppNameResId(this);
        }

        // Marks a restore that still has a track info fetch or dialog pending. It chooses a
        // maximum playlist age of 0 below instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key has to match the one written in onSaveInstanceState, or the stream URL is
            // lost on recreation.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Only a fresh launch allows the automatic start of track 0. A rotation or other
        // recreation never starts playback again.
        needsRefresh = savedInstanceState == null;

        // If the manager is not already loading or expanding, an expandable list is requested with
        // a maximum age of one day, or 0 while track info is shown or being restored. A fixed list
        // is built here from the resource arrays.
        if (!Audio39911_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39911_track_types, R.array.Audio39911_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio39911/playlist_344754_270287_39911";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio39911_track_files, R.array.Audio39911_track_titles, R.array.Audio39911_track_descriptions, R.array.Audio39911_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // audioService is still null at this point in a new instance, so
                // refreshPlaylistView only attaches and scrolls the list. Starting track 0 is left
                // to onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, the result will arrive by broadcast. A fresh launch works out
            // expandability again from resources, while a restore keeps the values from the
            // bundle. A running expansion shows the refresh progress, which may be deferred until
            // the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio39911_track_types, R.array.Audio39911_track_files);
            }
            if (Audio39911_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme right away. The swatch color arrives later
        // through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMillisecs. The
     * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.LOAD", null, this, Audio39911_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio39911_playlist.json");
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Places a playlist shell with this screen's path, modes and owner class in the manager's
     * static slot, then starts an expansion from the resource arrays and asks for the result to be
     * saved. It ends with PLAYLIST_EXPANDED or ERROR, both of which hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39911_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio39911/playlist_344754_270287_39911";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio39911_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39911_track_files);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39911_track_titles);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39911_track_descriptions);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39911_track_types);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio39911_playlist.json");
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager reads the list from its static slot, so setCurrentPlaylist has to come before
     * startService. Saving the list that is current now also replaces any shell left there by
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.SAVE", null, this, Audio39911_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio39911_playlist.json");
        Audio39911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playback
     * state and current track, in this activity's private preferences. refreshPlaylistView scrolls
     * back to listIndex. commit writes synchronously, so the values are on disk before the screen
     * pauses.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels a pending info fetch and clears the track and service references, so no callback or
     * later code reaches an activity that is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, including before a
     * refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, both service connections are released and every receiver is unregistered.
     * Clearing trackTitleView makes the next updateSeekBar reload the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio39911_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Binds the audio service unless a bind is already done or in flight, binds the cache service,
     * and registers receivers for service state, ringtone results and playlist manager results.
     * Each receiver is registered only when its field is null, so repeated starts never register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0. playTrackAt later binds
            // with its play intent when no binding exists.
            Intent intent = new Intent("com.selvavel.doaa_lfaraj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService accepted the request, before the connection
            // arrives. onStop uses it to decide whether to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes audioService is null on a first start, so this call only
        // disables the seek bar. onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Runs only after onStop. For an expandable list it reads the manager's saved status: EXPANDED
     * expands again and SAVED reloads with a one-day maximum age. Any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitialState();
            PlaylistStatus status = Audio39911_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Share is pinned to the action bar with its icon or removed entirely. The refresh item exists
     * only for expandable playlists, and a progress request that came before the menu existed is
     * shown now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes. An unknown repeat
     * mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode option
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem check = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        // Set the repeat mode option
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem check = subMenu.findItem(itemId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text when a
     * track is loaded, otherwise from the current local item, and falls back to the app name.
     * Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String now = "";
                // When the service has a track, its now-playing text is used unless it is empty or
                // equals the no_track string, and the URI of a remote item is appended after a
                // space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        now = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (now.length() > 0) {
                            now += " ";
                        }
                        now += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        now = getListeningText(ai);
                    }
                }
                if (now.length() == 0) {
                    now = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, now);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Records the scroll position first so the expanded list can scroll back to it, then
            // starts a new expansion.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the share text for one item: the title, followed by the artist, album and year that
     * are present in parentheses, then the URI for remote items, all passed into the listening_to
     * string. For example, title "T" with artist "A" and year "Y" gives "T (A, Y)". An item
     * without a title uses its URI alone.
     */
    private String getListeningText(AudioItem ai) {
        String now = "";
        if (ai != null) {
            String name = ai.title;
            if (name != null && name.length() > 0) {
                now = name;
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                if (includeArtist || includeAlbum || includeYear) {
                    now += " (";
                    if (includeArtist) {
                        now += artist;
                        if (includeAlbum) {
                            now += ", " + album;
                        }
                        if (includeYear) {
                            now += ", " + year;
                        }
                    } else if (includeAlbum) {
                        now += album;
                        if (includeYear) {
                            now += ", " + year;
                        }
                    } else if (includeYear) {
                        now += year;
                    }
                    now += ")";
                }
                if (ai.isRemote()) {
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += ai.uri;
                }
            } else {
                String path = ai.uri;
                if (path != null && path.length() > 0) {
                    now = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, now);
    }

    /**
     * Saves the fetch item, stream URL, dialog flag, track info text, progress flags and title.
     * The dialog's scroll offset is read from the view only while the dialog is showing; otherwise
     * the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    /**
     * Each entry carries the track index as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share. Info
     * is added only for a non-null item, and ringtone only on a device with phone hardware.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem ai = playlist.getItem(index);
                int titleId = R.string.audio_context_menu_title;
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(titleId);
                }
                if (ringtoneEnabled) {
                    if (isCellularPhone()) {
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action. Groups 1 to 3 first make
     * sure system settings can be written, then go through the storage permission. Other groups
     * share, fetch info, download, cancel, play, pause, stop, rewind or delete a cached file. An
     * unknown group returns the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String now = getListeningText(ai);
                                if (now.length() == 0) {
                                    now = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, now);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Setting pendingTrackItem before showDialog matters, because onPrepareDialog for
                // id 3 reads it to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            pendingTrackItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download goes straight to the bound cache service, or otherwise as a start
                // intent. Group 11 asks for autoplay and group 12 does not, and live streams and
                // items that are not downloadable are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true);
                            } else {
                                Intent intent;
                                intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable() && !ai.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, false);
                            } else {
                                Intent intent;
                                intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(index);
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    break;
                }
                // Pause and stop act only when the service holds this list and the chosen row is
                // its current track. A context menu on any other row does nothing.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewinds a track to 0. For the service's current track it seeks to 0 and clears
                // the cached progress. For any other track only the cached progress is reset, and
                // only when the cache service is bound. The list redraws only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent intent;
                                intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Returning here skips setting handled, so only the known groups count as handled
                // by this activity.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is an indeterminate
     * progress dialog shown while the info is fetched. Both are managed dialogs, so the framework
     * brings them back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a new fetch. Without a running task
                // the cancel leaves the state as it is.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it fills the info sections, and for id
     * 3 it starts the fetch of the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section hides its heading, divider line and text when its field is
            // null or empty, so an item without an album shows no album block at all. A missing
            // title shows the track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading, line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out the description text; scrolling earlier would have no content
                            // height to scroll within.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem ai = pendingTrackItem;
                if (ai.source.isLiveStream()) {
                    // Live-stream info is fetched only when the URI differs from lastBadStreamUrl. For
                    // that one URI the dialog opens with an empty result and no network request.
                    if (isNewStreamUrl(ai.uri)) {
                        TrackLookup.Listener listener = new TrackLookupHandler(this, ai);
                        metadataTask = new RemoteInfoTask(listener);
                        metadataTask.execute(ai.uri);
                    } else {
                        showTrackInfo(ai, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoCallback listener = new TrackInfoHandler(this, ai);
                    // Asset tracks are opened through the asset manager, relative to the playlist
                    // folder when one is set. For example, folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3". An IOException shows the info dialog with title and description.
                    if (ai.isAsset()) {
                        metadataTask = new AssetInfoTask(listener);
                        try {
                            String fileName = ai.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, ai));
                            }
                        }
                    } else {
                        metadataTask = new LocalTrackInfoTask(listener);
                        metadataTask.execute(ai.uri);
                    }
                }
            } else if (handler != null) {
                // Dialog 3 can be recreated with no pending item, for example after a restore that
                // lost it. It is then dismissed right after preparation, with a toast.
                handler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Ends a fetch and shows its result. The fetch state is cleared at once, and the dialog work
     * is posted to the handler so it runs after the calling callback returns. The posted code
     * removes the progress dialog, fills the info fields and opens dialog 2 with the scroll offset
     * reset to 0.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo result) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or the exact object returned by ShoutcastInfo.empty(), shows
                    // only the item's own title and an empty stream section.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        String trackTitle;
                        // An online value of 0 shows the offline text; any other value shows
                        // online.
                        String online = result.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        // A song title from the stream is added below the item title after a blank
                        // line. For example, item "T" with song "S" gives "T", an empty line, then
                        // "S".
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = ai.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackTitle = ai.title;
                        }
                        trackInfoTitle = trackTitle;
                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // with the platform line separator.
                        trackInfoShoutcast = online + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied so that values from an earlier track are
                    // never shown; the dialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Clears the same fetch state that showTrackInfo clears, without showing or removing any
     * dialog.
     */
    void clearTrackInfoRequest() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Reads the saved shuffle mode from the shared "AudioActivity" preference file, with
     * SEQUENTIAL as the default. The stored name must match a ShuffleMode constant, because
     * valueOf throws IllegalArgumentException for any other name. The fallbacks below apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    /**
     * Applies the mode to the local list and to the service's list, redraws the indicator, saves
     * it and toasts msg when one is given. Turning shuffle on reshuffles the local list. Turning
     * it off changes only the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode desiredMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = desiredMode;
            if (desiredMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = desiredMode;
            if (desiredMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list or
                // its tracks differ from the local ones. A list with the same tracks is left in
                // its current order.
                if (playlist == null || !sp.hasSameTracks(playlist)) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIndicator(desiredMode);
        SharedPreferences sharedPref = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", desiredMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the drawable and dims it with inactiveColor. SHUFFLE
     * keeps the drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in iconColor and
     * ALL_TRACKS shows the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    icon.setColorFilter(accent);
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as getShuffleMode but for REPEAT_MODE, with OFF as the default. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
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

    /**
     * The service gets the mode through its setter and the local list through its field, so each
     * side keeps a copy. The mode is then saved so it survives restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode desiredMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(desiredMode);
        }
        if (playlist != null) {
            playlist.repeatMode = desiredMode;
        }
        updateRepeatIndicator(desiredMode);
        SharedPreferences sharedPref = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", desiredMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service plays a different object, it adopts the new list only if that
                // list matches its own; otherwise it keeps its list and nothing changes. The
                // service's current index is trusted only while it still points at the item the
                // service is playing. Otherwise the item is looked up in the new list, first as an
                // item and then by URI. For example, if the playing track moved from row 3 to row
                // 5, the new list is set to index 5.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows of the new list show the service's
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Attaches the adapter with this screen's row layout on first use and swaps the list on later
     * calls, then scrolls to the row saved by savePlaylistState. It is called from onCreate for
     * fixed lists and from the manager receiver for loaded or expanded lists.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio39911));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The time views are looked up lazily and cached. When the layout has no such view the text is
     * dropped without error.
     */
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

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this list, so a service playing some other list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds a list matching this one. The list may be playing, paused or
     * stopped; only the list itself is compared.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The same click listener gets both buttons and decides by the which argument. Cancelling with
     * back goes to cancelListener, so every way out of the dialog reaches one of the two.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the local current index, then takes the item from the adapter. When the adapter is
     * missing or returns no item, nothing is sent. Otherwise the service gets the list and a play
     * intent for index. With no binding, the same intent is used to bind, and onServiceConnected
     * then updates the seek bar. Clearing trackTitleView makes updateSeekBar reload the title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups that requestRingtonePermission passed to
        // requestPermissions. They map to the RingtoneManager constants TYPE_RINGTONE (1),
        // TYPE_NOTIFICATION (2) and TYPE_ALARM (4). pendingTrackIndex holds the track index
        // here. An empty grantResults array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, so a result for an unrelated request also clears a pending
        // ringtone request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the permission is checked again
     * instead. If it was granted and the request is still pending, the storage permission step
     * follows. Otherwise the request is dropped. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives the display name of a RingtoneManager type for error messages. Only the three types
     * passed by this activity are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream and that a ringtone is not being set on a device
     * without phone hardware. Each failure shows its own toast. On success SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean yes = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            yes = Settings.System.canWrite(this);
        }
        return yes;
    }

    /**
     * A device without phone hardware reports PHONE_TYPE_NONE and gives false. When no
     * TelephonyManager is available the answer is true.
     */
    private boolean isCellularPhone() {
        boolean yes = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            yes = type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            yes = true;
        }
        return yes;
    }

    /**
     * menuGroup is the context-menu group (1 ringtone, 2 notification,
     * 3 alarm) and trackIndex is the playlist index of the track. They are stored as
     * pendingRequestCode and pendingTrackIndex, so pendingTrackIndex holds a track
     * index, not a RingtoneManager type. The request code passed to requestPermissions is the
     * group number, and onRequestPermissionsResult maps it back to a type.
     */
    private void requestRingtonePermission(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = trackIndex;
        // If storage access is already granted, the ringtone is set at once and the pending
        // request cleared. Otherwise the request goes to the system, after a rationale dialog when
        // one is due, and onRequestPermissionsResult finishes it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestCode still holds menuGroup here, unless another
                                // request replaced it while the rationale dialog was open.
                                ActivityCompat.requestPermissions(Audio39911.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            // A group outside 1 to 3 sets nothing but still clears the pending request.
            switch (menuGroup) {
                case 1: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending group and index, then asks the user before opening the system
     * write-settings screen for this package. The pending pair survives that screen, and
     * onActivityResult with code 50 continues from it. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selvavel.doaa_lfaraj"));
                        Audio39911.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops it. It is enabled only while
     * the service holds this list. With a loaded track it shows the duration and position, each -1
     * shown as 0, and starts progressUpdater when playing. Without a track, progress goes to 0.
     * The title is reloaded only when trackTitleView was cleared.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service. The changes made by
                        // progressUpdater and the broadcasts come in with fromUser false, so they
                        // never send a seek back.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A swatch color of -1 leaves the controls background as it is. The text color goes to
     * applyThemeColors, which treats -1 the same way and falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() { return parentNavigator.isReachable(this, "material"); }

    // A swatch text color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int swatchTextColor) {
        // When the toolbar theme attribute does not resolve, iconColor keeps its previous value.
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context helperContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
                int toolbarTextSecondaryColor = ThemeUtils.getSecondaryTextColor(helperContext);
                iconColor = toolbarTextSecondaryColor;
            }
        } else {
            iconColor = swatchTextColor;
        }
        // inactiveColor is iconColor dimmed through the toolbar theme, or iconColor unchanged when
        // no theme resolves. The shuffle and repeat icons start dimmed here, and their update
        // methods recolor the active modes.
        inactiveColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context helperContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(helperContext, iconColor);
        }

        ImageView listening = (ImageView) findViewById(R.id.play);
        if (listening != null) {
            listening.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        listening = (ImageView) findViewById(R.id.pause);
        if (listening != null) {
            listening.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(iconColor);
        }
        nowPlaying = (TextView) findViewById(R.id.time_current);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(iconColor);
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. Downloaded flags are cleared
     * for files that are gone, queued downloads are started and play states are matched to the
     * service. The Boolean result says whether any record changed, and onPostExecute redraws the
     * list only then and only when not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean startQueued = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service holds this list, ai is the service's current item;
                    // otherwise it is the placeholder from AudioItem.none(). Only a track matching
                    // ai counts as current.
                    boolean cachedMatchesService = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem ai = cachedMatchesService ? audioService.getCurrentItem() : AudioItem.none();
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem current = playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            boolean isCurrent = current.isSameTrack(ai);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                // A downloaded record is kept only while caching is enabled and
                                // its file exists. With caching disabled, every downloaded record
                                // is marked not downloaded.
                                if (item.downloaded) {
                                    boolean keep = false;
                                    if (cacheEnabled) {
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                // Queued items start downloading when auto-download is enabled,
                                // provided they are downloadable and not live streams. A record
                                // still marked playing or streaming for a track that is not the
                                // service's current one is reset to STOPPED.
                                CacheItem.Status status = item.status;
                                if (startQueued && status == CacheItem.Status.QUEUED) {
                                    if (current.isDownloadable()) {
                                        if (!current.source.isLiveStream()) {
                                            audioCacheService.download(current.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!cachedMatchesService || !isCurrent) {
                                        audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the record as it is.
                            if (cachedMatchesService && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem current = playlist.getItem(i);
                        if (current != null) {
                            String uri = current.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean keep = false;
                                    if (cacheEnabled) {
                                        if (audioCacheService != null && uri != null && uri.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(uri));
                                            if (file.exists()) {
                                                keep = true;
                                            }
                                        }
                                    }
                                    if (!keep) {
                                        audioCacheService.setItemDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this list, so events from another list
     * never change this screen. State changes update the seek bar, buttons, blinker and title,
     * then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylist = isServicePlayingPlaylist();
            if (isPlaylist) {
                if ("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.STATE");
                    // The STATE extra must name a PlaybackState constant; valueOf throws for a
                    // missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Stopped resets the position to "0:00", shows play, stops blinking with
                        // the time left visible and clears the title unless it already shows the
                        // no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        // Preparing shows the new track's title and the pause button before
                        // playback starts, and resets the position so the previous track's time is
                        // not left on screen.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.selvavel.doaa_lfaraj.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A real text that arrives while
                    // the service is stopped blanks the title instead, unless the title already
                    // shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.selvavel.doaa_lfaraj.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Takes the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the list
     * from the manager's static slot with the saved modes, sync it to the service and redraw.
     * PLAYLIST_NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list or
                // one that matches the old local list, and in that case the service is given the
                // new list below as well.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio39911_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again straight away; an expanded list is not, since
                    // its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service that is paused on this list starts the blinker, just as a Paused
                    // broadcast would.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio39911_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when no expanded list came back, so the refresh
                // spinner never stays on after the broadcast.
                hideRefreshProgress();
            } else if ("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * When the menu item does not exist yet, progressPending defers the spinner until
     * onCreateOptionsMenu finds the refresh item. The flag is saved, so a deferred spinner also
     * survives recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the deferred flag too, so a progress request made before the menu existed is not
     * shown after the work has already finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }
        progressPending = false;
    }

}
