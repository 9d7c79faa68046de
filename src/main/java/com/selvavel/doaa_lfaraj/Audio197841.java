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
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click listener for the player buttons, its own row listener for track
 * taps and its own context listener for long presses, so the adapter built in setupPlaylistAdapter
 * is given this object for all three roles.
 */
@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class Audio197841 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioRowListener, AudioListAdapter.AudioContextListener
{
    // Static, so every instance shares one navigator; it is used only by isParentReachable to
    // decide whether up navigation has a parent to go to.
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    // Group id of the track info entry in the long-press menu. It differs from groups 1 to 4
    // (ringtone, notification, alarm, share), because onContextItemSelected switches on the group
    // id, not the item id.
    private static final int CONTEXT_DETAIL_INFO = 6;

    // Ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each id and
    // onPrepareDialog fills it or starts the lookup behind it.
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request code for the system write-settings screen. onActivityResult matches it and then
    // resumes the ringtone action held in pendingRequestCode and pendingTrackIndex.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // File name handed to the playlist manager for every load, expand and save request from this
    // screen.
    private static final String PLAYLIST_FILENAME = "Audio197841_playlist.json";
    // Cache file the cache service is switched to as soon as the cache binding connects.
    private static final String CACHE_FILENAME = "Audio197841_cache.dat";

    // Named preferences file that holds only the shuffle and repeat modes. The list index and
    // player state go to getPreferences instead, which is a separate file private to this
    // activity.
    private static final String PREFERENCES_FILE_KEY = "com.selvavel.doaa_lfaraj.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    // Written by savePlaylistState to the activity's own preferences; setupPlaylistAdapter reads
    // the list index back to restore the scroll position.
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // Bundle keys for the round trip between onSaveInstanceState and onCreate, so the track info
    // dialog, the refresh spinner and the status text survive recreation.
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    // Key under which lastBadStreamUrl is saved and restored.
    private static final String SAVED_STATE_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    // Key for progressPending, which replays the refresh spinner once the recreated options menu
    // exists.
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

    // Set in onServiceConnected and cleared in onDestroy; it is not cleared on unbind, so the code
    // tests it for null rather than relying on serviceBound.
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    // The list this screen shows. It may be replaced by a loaded or expanded playlist, or by the
    // service's own instance when both hold the same content.
    private Playlist playlist;
    // True only for a fresh create with no saved state. Whichever runs first with both a playlist
    // and a bound service, setupPlaylistAdapter or onServiceConnected, does the auto-start check
    // and clears it, so the check happens once.
    private boolean startupPending;
    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType streamType = PlayerType.STREAM;

    // -1 means the name resource has not been looked up yet; onCreate fills it, and the share
    // actions use it for the fallback text.
    int appNameResId = -1;

    private int toolbarColor;
    // Starting tints for controls and indicators until applyTheme replaces them with theme or
    // toolbar colours.
    private int iconTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    // The playlist's list view; its adapter, once set, is an AudioListAdapter, which playTrack and
    // onServiceConnected cast to.
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Mirrors the last text passed to setTrackTitle, even when no title view exists. It is saved
    // across recreation and compared with the no_track string by the service receiver.
    private String statusText;

    // Set when the refresh spinner is requested before the options menu has a refresh item;
    // onCreateOptionsMenu sees it and shows the spinner then.
    private boolean progressPending;
    // Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
    // expandable.
    private boolean refreshNeeded;
    // True when the track resources describe a list that must be expanded by the playlist manager
    // rather than built in place; it controls loading in onCreate, reloading in onRestart and
    // saving in onStop.
    private boolean playlistExpandable;
    // Set while the activity hands over state for a configuration change and cleared again in
    // onPause.
    private boolean retainingInstance;
    // Blink phase for the current-time label: each blink tick shows or hides the label according
    // to this flag and then flips it.
    private boolean statusVisible = false;
    // serviceBound is true between onServiceConnected and unbinding; serviceStarting is true from
    // the bindService call until onStop, which stops onStart and playTrack from binding a second
    // time while a bind is in flight.
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Created lazily and reused by showToast, so each new message updates the same toast rather
    // than creating a new one.
    private Toast toast = null;

    // Which track context menu actions are offered
    private boolean ringtoneEnabled = true;
    // Each flag is checked twice: when the long-press menu is built and again when its item is
    // chosen.
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    // When true the share item is forced onto the action bar with an icon; when false it is
    // removed from the menu.
    private boolean shareOnActionBar = true;

    // Each receiver is created and registered in onStart and unregistered and nulled in onStop;
    // the null check in onStart is what prevents a second registration.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The ringtone action and track index waiting on a permission dialog or the settings screen;
    // -1 in either means nothing is pending. Every accept, decline, cancel and result path resets
    // both to -1.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static boolean autoStartEnabled = true;

    // Display rotation captured once in onCreate.
    private int rotation = -1;

    // The refresh menu item, or null when the menu is not built yet or has no refresh item; the
    // spinner helpers check it before touching the action view.
    private MenuItem refreshItem;

    private AudioCacheStore cacheStore;
    private AudioCacheService cacheService;
    // True from the bindService call onward, because onStart stores its return value; onStop
    // unbinds only when it is set.
    private boolean cacheBound;

    // Track whose info is being fetched. It is saved as a parcelable, and onCreate treats a
    // non-null value as a lookup still in progress.
    AudioItem pendingTrackInfoItem;
    // The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it;
    // showTrackInfo and clearTrackInfoRequest reset it.
    TrackInfoTask trackInfoTask;

    // Connection to AudioService that reconciles playlists on connect; it is bound in onStart and
    // also by playTrack when no binding exists yet.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service hands itself out through the binder's serviceRef, which is read once
            // here and kept in audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar now that the service can report position and duration; before
            // binding, updateSeekBar only disables it.
            updateSeekBar();
            // A service that was already paused when the screen binds starts the time label
            // blinking, the same as a Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // Three cases: an empty service takes this list; a service holding equal content is
            // shared and the service's instance replaces the local one; a service playing another
            // list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has nothing queued, so it adopts this activity's list.
                    // isAutoplayEnabled() is false for this screen, so autoplay is turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(isAutoplayEnabled());
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Taking the service's instance means index and state changes made by either
                    // side show up in the other, and the adapter is switched to that same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(isAutoplayEnabled());
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-start requested in onCreate could not run until the service existed. It
                // runs here once, only if the service is stopped or paused on another playlist,
                // and is then cleared.
                if (startupPending)
                {
                    // && binds tighter than ||, so this reads stopped, or paused on a different
                    // playlist; a service playing, or paused on this same list, is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    startupPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service, because the
            // stored modes are what setShuffleMode and setRepeatMode persist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // callers that test audioService for null can still reach it.
            serviceBound = false;
        }
    };

    // Connection to AudioCacheService, bound in onStart alongside the audio service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Pointing the cache service at this screen's cache file must happen before any lookup
            // by URI, because hasItem and getItem read the entries of the file selected here.
            cacheService.switchFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheStore is cleared, but cacheService keeps its last reference; code that uses it
            // checks only for null.
            cacheStore = null;
        }
    };

    // Tick for the paused-state blink: each run flips the current-time label between visible and
    // invisible, driven by statusVisible.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (statusVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    // Updates the seek bar and time label once and reposts itself one second later while the
    // service is playing, so the loop ends by itself on pause or stop, or when onStop clears
    // progressBar.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                final int position;

                if (progressBar != null)
                {
                    position = audioService.getCurrentPosition();
                    // -1 is the service's value for an unknown position; the label then falls back
                    // to 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Each call that finds playback active schedules exactly one more run 1000 ms
                    // later.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000 /*milliseconds*/);
                }
            }
        }
    };

    // Created on the thread that constructs the activity, so posted work such as showTrackInfo's
    // dialog code runs on that thread.
    private final Handler handler = new Handler();

    // Stream URL compared by isNewStreamUrl; when a live item's URI equals it, the remote lookup
    // is skipped. volatile makes a write from any thread visible to the UI thread.
    volatile String lastBadStreamUrl;

    // Background pass that brings cache entries in line with the playlist and with what the
    // service is doing, returning whether the list rows need redrawing. activity must be set
    // before execute, because doInBackground reads it without a null check.
    final class CacheSyncTask extends AsyncTask
    {
        Audio197841 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true whenever any cache entry is changed, so onPostExecute redraws only when
            // something changed.
            boolean doUpdate = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache preferences are read once before the loop, so a change during the
                // pass takes effect on the next pass.
                boolean checkAutoDelete = CachePreferences.isCacheEnabled();
                boolean checkAutoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioItem currentTrack = AudioItem.none();

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    // Only when the service is playing this playlist is its current item used;
                    // otherwise currentTrack stays AudioItem.none() and no row counts as current.
                    boolean serviceIsCurrent = activity.playlist.isSameAs(servicePlaylist);
                    if (serviceIsCurrent)
                        currentTrack = activity.audioService.getCurrentItem();
                    int i, n = activity.playlist.size();
                    // The loop also tests isCancelled, so cancel(true) from onStop ends the pass
                    // after the current item.
                    for (i=0; i<n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry keeps its flag only when auto-delete
                                    // checking is on and its file exists. Example: with caching
                                    // disabled, checkAutoDelete is false, so every downloaded
                                    // entry has its flag cleared.
                                    boolean cleanUp = checkAutoDelete && hasCleanableFile(activity, uri);
                                    if (!cleanUp)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        doUpdate = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are started only when auto-download is on, and
                                // only for items that are downloadable and not live streams; this
                                // download call passes false for autoplay.
                                if (checkAutoDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    if (!serviceIsCurrent || !isCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves the status as set above.
                            if (serviceIsCurrent && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.Status.STREAMING);
                                        doUpdate = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        doUpdate = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int i, n = activity.playlist.size();
                    for (i=0; i<n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean cleanUp = checkAutoDelete && hasCleanableFile(activity, uri);
                                    if (!cleanUp)
                                    {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        doUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The task is a raw AsyncTask, so the flag travels to onPostExecute as a boxed Boolean
            // inside an Object.
            return new Boolean(doUpdate);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean doUpdate = (Boolean)result;
            // A cancelled task, an unchanged cache or a missing list view all skip the redraw.
            if (!isCancelled() && doUpdate && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheSyncTask;

    // Always false for this screen; onServiceConnected passes it to the service whenever the
    // service takes this playlist.
    private static boolean isAutoplayEnabled()
    {
        return false;
    }

    // Shows the spinner in place of the refresh item, or, if the menu has not been built yet, sets
    // progressPending so onCreateOptionsMenu calls this again once the item exists.
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    // Restores the normal refresh icon and clears progressPending, so a rebuilt menu does not
    // bring the spinner back.
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    // Starts the LOAD action on the playlist manager with the saved file name and an age limit in
    // milliseconds; callers pass one day or zero. PlaylistManagerReceiver handles the
    // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts registered in onStart.
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.LOAD",
                null, this, Audio197841_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
    Extra fields used by onCreateDialog() and onPrepareDialog()
    to show TrackInfo details
    */
    boolean showingTrackInfo;
    // Root view of the track info dialog, set by onCreateDialog; onPrepareDialog fills it and
    // onSaveInstanceState reads its scroll position.
    private View trackInfoView;
    // Texts shown by the track info dialog; onPrepareDialog hides any section whose text is null
    // or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Vertical scroll of the info dialog's scroll view; saved in onSaveInstanceState and reapplied
    // after layout in onPrepareDialog.
    int trackInfoScrollY;

    // Builds the share text for an item. Example: title T, artist A, album B, year Y gives T (A,
    // B, Y); with only year Y it gives T (Y); a remote item then has a space and its URI appended.
    // The result is wrapped in the listening_to string.
    private String buildNowPlayingText(AudioItem item)
    {
        String trackTitle;

        // A title is required for the detailed form; an item without one falls back to its URI,
        // and an item with neither gives an empty string.
        if (item != null && item.title != null && item.title.length() > 0)
        {
            trackTitle = item.title;

            String albumArtist = item.artist;
            String albumTitle = item.album;
            String albumYear = item.year;

            boolean hasArtist = albumArtist != null && albumArtist.length() > 0;
            boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
            boolean hasYear = albumYear != null && albumYear.length() > 0;
            // The parenthesis is added only when at least one of artist, album or year is
            // non-empty, and the parts are joined with comma and space in that order.
            if (hasArtist || hasAlbum || hasYear)
            {
                trackTitle += " (";
                if (hasArtist)
                {
                    trackTitle += albumArtist;
                    if (hasAlbum)
                        trackTitle += ", " + albumTitle;
                    if (hasYear)
                        trackTitle += ", " + albumYear;
                }
                else if (hasAlbum)
                {
                    trackTitle += albumTitle;
                    if (hasYear)
                        trackTitle += ", " + albumYear;
                }
                else if (hasYear)
                {
                    trackTitle += albumYear;
                }
                trackTitle += ")";
            }

            // Remote items also show their URI after the title.
            if (item.isRemote())
            {
                if (trackTitle.length() > 0)
                    trackTitle += " ";
                trackTitle += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            trackTitle = item.uri;
        }
        else
        {
            trackTitle = "";
        }

        return getString(R.string.listening_to, trackTitle);
    }

    // Delivers fetched info to the dialog. The dialog work is posted to handler because the lookup
    // handlers may call this off the UI thread; the task fields are cleared first so a late cancel
    // of the progress dialog finds no task to cancel.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // An absent or empty info object is checked by identity against
                    // ShoutcastInfo.empty(); in that case the title is the item title alone and
                    // the stream status section stays empty and hidden.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator splits the item title from the current song
                        // title with a blank line between them.
                        String lineBreak = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds the stream status block one fact per line: online or offline
                        // (online is any non-zero value), current and unique listeners, peak
                        // listeners, maximum listeners, then bitrate.
                        trackInfoShoutcast =
                                (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineBreak +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners) +
                                        lineBreak +
                                        getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate)
                        ;
                    }
                    // Artist, album and year are blanked so their sections are hidden, and stale
                    // values from an earlier dialog cannot show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Drops the running lookup and its item without cancelling anything; used when a lookup ends
    // by some route other than showTrackInfo.
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // SHUFFLE only applies the bright tint and keeps whatever icon is set; SEQUENTIAL and any
    // other mode reset the shuffle icon and use the dimmed tint.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Applies a shuffle mode to the local list, the service's list, the indicator and the stored
    // preference, then optionally shows a toast; the options menu passes null so no toast appears.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Shuffling reorders the local list, so the adapter is told to redraw all rows.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled here only when there is no local list or it holds
            // different tracks; when both hold the same tracks it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name, which loadShuffleMode reads back with valueOf;
                // commit writes synchronously so an immediate reload sees the new value.
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // ALL_TRACKS and ONE_TRACK are drawn with the bright tint, ONE_TRACK using the repeat-one
    // icon; OFF and anything else use the plain repeat icon with the dimmed tint.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // The service is updated first so the track now playing follows the new mode; the local
    // playlist, the indicator and the stored preference follow, and each step is skipped only
    // where its target is null.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    // Both buttons share one click listener, which tells them apart by the which argument;
    // dismissing the dialog without a button goes to cancelListener.
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show()
        ;
    }

    // Exactly one of play and pause is visible. Pause is shown only when the service is playing
    // this screen's playlist, so playback of another list still shows play here.
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackOfPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Stores the action and track before anything else, because the permission dialog and
    // onRequestPermissionsResult read them later. With storage permission already granted the
    // action runs at once.
    private void requestStorageAndSetRingtone(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // When an explanation should be shown, the request is only made after the user accepts
            // the dialog; declining or cancelling clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is used as the request code so
                                    // onRequestPermissionsResult can branch on the same 1, 2 or 3
                                    // that chose the action.
                                    ActivityCompat.requestPermissions(Audio197841.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted. Perform the operation.
            switch (requestCode)
            {
                // Request codes 1, 2 and 3 are the same numbers as the context menu groups for
                // ringtone, notification and alarm; any other code does nothing.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action has run, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow this app to modify system settings,
     * remembering the action to perform once it is allowed.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The settings screen is opened for this package only, and
                            // onActivityResult picks the pending action up again when it returns
                            // with REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.selvavel.doaa_lfaraj"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Hands a reloaded or expanded list to the service, first moving its current index onto the
    // track the service is playing. The service is left alone only when it holds a different
    // instance whose content differs from the new list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // When the service already holds this screen's playlist instance, no index mapping
                // is done; only the playback state is copied before the new list is handed over.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    // A service playing some other playlist keeps it, and this method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by identity and then by URI. Example: the service reports index 3 but is
                    // playing a track found at 7 in the new list, so the new list's index becomes
                    // 7.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state lets savePlaylistState and the rows show whether the shared
                // track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service has no playlist, the new list is handed over without any index
            // mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Null and empty texts are ignored; the reused toast has its text replaced and is shown again.
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // The view is looked up lazily and cached, and the text is dropped silently if the layout has
    // no total-time view.
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyTheme(int tint)
    {
        // Tint the music controls with the given colour, or the toolbar theme's colour if -1
        if (tint == -1)
        {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, resId));
        }
        else
        {
            iconTint = tint;
        }

        // The dimmed tint is derived from the icon tint using the toolbar theme; without a toolbar
        // theme the dimmed tint equals the icon tint, so active and inactive indicators look the
        // same.
        inactiveTint = iconTint;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, resId), iconTint);

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconTint);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconTint);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        // Both indicators start with the dimmed tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the bright tint for an active mode when they run.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(iconTint);
    }

    // Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
    // that the item is not a live stream, and that a ringtone is not being set on a device without
    // telephony. Each failure shows a long toast naming the sound type; success starts
    // SetRingtoneService with the item, the playlist folder and the type.
    private void setRingtoneFromItem(final int position, final int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        // mounted is the storage state string Environment reports for usable external storage.
        if (!"mounted".equals(state))
        {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem queueItem = null;
                if (playlist.isValidIndex(position))
                    queueItem = playlist.getItem(position);
                if (queueItem != null)
                {
                    if (queueItem.source.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_ITEM", queueItem);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    // Maps the three RingtoneManager types to display names; any other value throws
    // IllegalArgumentException, and the callers in this class pass only those three.
    private String ringtoneTypeName(final int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    // Same lazy lookup as setTotalTime, for the current-time label that the blink and progress
    // updaters also use.
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Marks the index as current, then plays it only if the adapter yields an item at that index
    // and a service reference exists. The service gets this playlist and a play intent carrying
    // the index; autoplay is turned off first.
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = (AudioItem)adapter.getItem(index);
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar call setTrackTitle
                // with the service's now-playing text.
                trackTitleView = null;

                // Binding with the play intent covers the case where playback is asked for before
                // the onStart binding has connected; serviceStarting blocks a second bind.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    // statusText is recorded even when the title view is missing, so onSaveInstanceState can still
    // keep it.
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Asks the playlist manager to expand the resource track arrays into a full list and save it.
    // The playlist description is placed in the manager's static current playlist before the
    // service starts, and the spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // broadcast hides it.
    private void expandPlaylist()
    {
        Intent workerIntent = new Intent("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio197841_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio197841/playlist_344754_270287_197841";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from the stored preferences so the expanded list starts with the modes the
        // user last chose.
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio197841_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197841_track_files);
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197841_track_titles);
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197841_track_descriptions);
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197841_track_types);
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        workerIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(workerIntent);
        showRefreshProgress();
    }

    // Creates the adapter on first use, or points the existing adapter at the current playlist,
    // then restores the saved scroll row and runs the one-time auto-start check.
    private void setupPlaylistAdapter()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio197841));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            //Restore list index, if we can
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Defaults to row 0 when nothing has been saved yet.
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            /*
            Start playback on first launch if the service is stopped,
            or paused on another playlist
            */
            if (startupPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Same rule as onServiceConnected: start track 0 when the service is stopped, or
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrack(0);
                startupPending = false;
            }
        }
    }

    // Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
    // an unknown stored name, so the fallbacks below run only when prefs is null: the local
    // playlist's mode, then the service's, then OFF.
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String key = KEY_REPEAT_MODE;
            String stateName = Playlist.RepeatMode.OFF.name();
            stateName = prefs.getString(key, stateName);
            repeatMode = Playlist.RepeatMode.valueOf(stateName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // Same scheme as loadRepeatMode for shuffle, defaulting to SEQUENTIAL; any stored name other
    // than SEQUENTIAL counts as on in the options menu and the indicator toggle.
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String key = KEY_PLAYLIST_MODE;
            String stateName = Playlist.ShuffleMode.SEQUENTIAL.name();
            stateName = prefs.getString(key, stateName);
            shuffleMode = Playlist.ShuffleMode.valueOf(stateName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
    // playlist's playback state and current index; does nothing before onCreate has created the
    // layout manager.
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            SharedPreferences.Editor editor;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        String playState = playlist.playbackState.name();
                        editor.putString(KEY_PLAYER_STATE, playState);
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Content comparison through isSameAs, not identity, so a reloaded copy of the same list still
    // counts as this screen's playback.
    private boolean isPlaybackOfPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // From API 23 (M) writing system settings needs a user grant that Settings.System.canWrite
    // reports; older versions are always treated as allowed.
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    // A missing TelephonyManager counts as telephony present; only a reported phone type of NONE
    // counts as absent.
    private boolean hasTelephony()
    {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Re-finds the seek bar on every call because onStop clears progressBar. The bar is enabled
    // only when the service is playing this playlist; then its maximum, position, labels and drag
    // listener are set, and the one-second updater starts if audio is playing.
    private void updateSeekBar()
    {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlaybackOfPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is the service's duration and the progress its current position,
                    // so both come from one source in the same units.
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is the state playTrack and onStop leave behind.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the progressUpdater loop; its own check stops it once playback stops.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000 /*milliseconds*/);
                }
                else
                {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. A seek is sent only when the service plays this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackOfPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
            }
        }
    }

    // Static with an explicit activity so CacheSyncTask can call it from its background thread.
    // Returns false with no cache service or a blank URI; otherwise it reports whether a file
    // exists at the cache service's path for that URI.
    static boolean hasCleanableFile(Audio197841 activity, String uri)
    {
        if (activity.cacheService == null)
            return false;

        if (uri == null || uri.length() == 0)
            return false;

        return new File(activity.cacheService.getFilePath(uri)).exists();
    }

    // Null is never new; any other URL is new unless it equals lastBadStreamUrl.
    private boolean isNewStreamUrl(String url)
    {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position >= 0)
            playTrack(position);
    }

    // Each entry carries the action in its group id and the track index in its item id. The info
    // entry is added only when the index resolves to an item; the ringtone entry also needs
    // telephony.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_DETAIL_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //Add ringtone option if allowed
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            //Add notification option if allowed
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            //Add alarm option if allowed
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The menu item id carries the track index and the group id carries the action. This is
        // how onCreateTrackContextMenu builds the items, so the switch below runs on the group.
        int selectedTrackIndex = menuItem.getItemId();
        boolean handled = false;

        // An item id of -1 carries no track index, so the item goes to the base class unhandled by
        // this switch.
        if (selectedTrackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Without permission to write settings the user is sent to the settings screen
                // first, and the storage permission step follows when that returns granted.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetRingtone(1, selectedTrackIndex);
                        else
                            requestWriteSettings(1, selectedTrackIndex);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetRingtone(2, selectedTrackIndex);
                        else
                            requestWriteSettings(2, selectedTrackIndex);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStorageAndSetRingtone(3, selectedTrackIndex);
                        else
                            requestWriteSettings(3, selectedTrackIndex);
                    }
                    handled = true;
                    break;
                // The share text is built from the chosen track; if it comes out empty, the app
                // name is used instead. Missing playlist or item shows a toast and sends nothing.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(selectedTrackIndex);
                            if (item != null)
                            {
                                String trackTitle = buildNowPlayingText(item);

                                if (trackTitle.length() == 0)
                                    trackTitle = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;
                // The item is remembered and the progress dialog shown; onPrepareDialog for that
                // dialog starts the actual lookup.
                case CONTEXT_DETAIL_INFO:
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(selectedTrackIndex);
                        if (item != null)
                        {
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 download a downloadable, non-live track, 11 with autoplay and
                // 12 without; with no bound cache service the request goes to AudioCacheService by
                // intent instead.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(selectedTrackIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(selectedTrackIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(selectedTrackIndex);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both just play the chosen track.
                case 14:
                    playTrack(selectedTrackIndex);
                    handled = true;
                    break;
                case 15:
                    playTrack(selectedTrackIndex);
                    handled = true;
                    break;
                // Pause is sent only when the service plays this playlist and the chosen index is
                // playable.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayable(selectedTrackIndex);
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop follows the same rule as pause: only for this playlist and a playable
                    // index.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayable(selectedTrackIndex);
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Restarts the track's position. The current track is also sought to 0 in the
                // service; either way the cached progress for its URI is reset to 0 when the cache
                // service is bound, and the rows are redrawn.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isPlayable(selectedTrackIndex);
                        boolean doNotify = false;
                        if (isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                            doNotify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                            doNotify = true;
                        }
                        if (doNotify)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                // Deletes the track's cached file through the bound cache service, or by intent
                // when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(selectedTrackIndex);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    // Publishes the playlist as the manager's static current playlist before starting SAVE,
    // because the manager takes the list from there rather than from the intent.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.SAVE",
                null, this, Audio197841_PlaylistManager.class);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio197841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type may change while the screen is away, so it is reread on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            // serviceStarting blocks a second bind while the first has not connected yet.
            if (!serviceStarting)
            {
                serviceStarting = true;
                Intent intent = new Intent("com.selvavel.doaa_lfaraj.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            // bindService's return value becomes cacheBound, so a refused bind leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registration is guarded by null so a repeated onStart without onStop cannot register
        // twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvavel.doaa_lfaraj.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // If the service has not connected yet this only disables the bar; onServiceConnected
        // refreshes it once the binding arrives.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll row and playback state even if the process ends before
        // onStop.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Only expandable playlists are saved, and not while the manager is already busy
            // saving.
            if (!Audio197841_PlaylistManager.isBusySaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling with interruption ends the cache pass early; its onPostExecute is skipped
            // for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding, or a bind still pending, is dropped with the activity's visibility. onStart
        // binds again, and serviceStarting is reset so that can happen.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With progressBar null, progressUpdater finds no bar, does nothing and does not repost,
        // so the one-second loop ends while the screen is stopped.
        trackTitleView = null;
        progressBar = null;
        // A spinner still running is dropped; onRestart starts a new load or expansion if one is
        // needed.
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);

        bundle.putString(SAVED_STATE_BAD_7_HTML, lastBadStreamUrl);
        bundle.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
        {
            // The scroll position is taken from the live view only while the info dialog is
            // showing.
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        bundle.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Spinner, refresh and expandable flags are saved so the recreated menu and loading logic
        // match the old screen.
        bundle.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        bundle.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, refreshNeeded);
        bundle.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume()
        ;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained for a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning to the screen, an expandable list is refreshed according to the manager's
        // stored status: EXPANDED triggers a new expansion, SAVED a reload, and any other status
        // does nothing.
        if (playlistExpandable)
        {
            PlaylistStatus status;

            AdHelper.resetInterstitialState();
            status = Audio197841_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
                // widening to long.
                long expiryAge = 1000 * 60 * 60 * 24;

                loadPlaylistWithMaxAge(expiryAge);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A lookup still running is cancelled so its result cannot reach a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197841_activity_title);
        // The player controls are inflated from a stub; with View.NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null)
                playerStub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Not null-checked: the layout must contain the recycler, since the adapter and layout
        // manager depend on it.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppNames.getAppNameResId(this);

        String savedStatusText = null;
        boolean gettingTrackInfo = false;
        // Restores the info dialog data, the pending lookup item, the status text and the menu
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadStreamUrl = savedInstanceState.getString(SAVED_STATE_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);

            savedStatusText = statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (savedStatusText != null)
                setTrackTitle(savedStatusText);
            progressPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Auto-start is armed only for a fresh launch, not for recreation after rotation or
        // process restore.
        startupPending = savedInstanceState == null;

        // A load still running from an earlier instance is not started again; its broadcast will
        // deliver the playlist.
        boolean isLoading = Audio197841_PlaylistManager.isBusyLoading(this);
        if (!isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio197841_track_types, R.array.Audio197841_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                long expiryAge = 1000 * 60 * 60 * 24;
                // While an info dialog is showing or being fetched, the saved list is loaded with
                // a zero age limit instead of one day.
                if (!showingTrackInfo && !gettingTrackInfo)
                {
                    loadPlaylistWithMaxAge(expiryAge);
                }
                else
                {
                    expiryAge = 0;
                    loadPlaylistWithMaxAge(expiryAge);
                }
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter is set up right away with no manager round trip.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio197841/playlist_344754_270287_197841";
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio197841_track_files,
                        R.array.Audio197841_track_titles,
                        R.array.Audio197841_track_descriptions,
                        R.array.Audio197841_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        }
        else
        {
            // During a load, expandability is recomputed only on a fresh start; a recreated screen
            // keeps the value it saved.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio197841_track_types, R.array.Audio197841_track_files);
            }
            if (Audio197841_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Use the theme's tint until the toolbar swatch is ready
        applyTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tint)
    {
        // -1 means no swatch colour; the controls then keep their background, but the tint is
        // still applied.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyTheme(tint);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is inflated once per dialog creation and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Clearing the flag on OK or cancel keeps the dialog from being
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
                ;
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog shown while the lookup runs; cancelling it
                // cancels the task and forgets the pending item.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // The views are filled only when showTrackInfo has set the data; the title falls back
            // to the no-title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each show heading, divider
                // and text only when their text is non-empty, and hide all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams are queried remotely unless the URI matches lastBadStreamUrl, in
                // which case the info is shown at once with empty stream details.
                if (item.source.isLiveStream())
                {
                    // A live URI that equals lastBadStreamUrl skips the stream query and shows the
                    // info with no station details.
                    if (isNewStreamUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The lookup handler receives the result and calls back into this
                        // activity, ending in showTrackInfo.
                        TrackLookup.Listener listener = new Audio197841_TrackLookupHandler(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files and assets are read locally: assets through an AssetFileDescriptor,
                    // anything else by URI.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio197841_TrackInfoHandler(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder f and URI a.mp3 give f/a.mp3; a null or empty folder
                            // leaves a.mp3 as it is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the request is then cleared and an error task is posted.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio197841_TrackInfoErrorTask(this, item));
                        }
                    }
                    else
                    {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Preparing this dialog with no pending item posts a failure task instead of
                // starting a lookup.
                handler.post(new Audio197841_TrackInfoFailureTask(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always on the action bar; otherwise it is removed from the menu.
        if (shareOnActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem;
        SubMenu shuffleModeSubMenu;

        shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                int id;
                // The checked shuffle and repeat items are taken from the stored preferences each
                // time the menu opens.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleModeSubMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem;
        SubMenu repeatModeSubMenu;

        repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatModeSubMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                handled = true;

                String trackTitle = "";
                // With a loaded track, the share text is the service's now-playing text unless
                // that equals the no_track placeholder, plus the URI for remote items; otherwise
                // the playlist's current item is described.
                if (audioService != null && audioService.hasTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String title;
                // An empty text falls back to the listening_to string with the app name.
                if (trackTitle.length() == 0)
                    title = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                else
                    title = trackTitle;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so setupPlaylistAdapter can restore it
                // once the new list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items report unhandled, so the base class also sees them after the mode
                // has been applied.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items work only with a playlist; without one they fall through to the
                // base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist; nothing happens until a service reference exists.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next control the service only when it plays this playlist;
                // otherwise they move the local selection and redraw, or show a toast without a
                // playlist.
                if (isPlaybackOfPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaybackOfPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode, with a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // The pending action resumes only if both fields survived; if settings access was
            // still refused, both are cleared.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class also receives the result, for its own request codes.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 run the pending ringtone, notification or alarm action when the first
        // result is a grant; an empty result array means the request was cancelled and nothing
        // runs.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, granted or not, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared navigator with the material style name.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Updates the controls from AudioService broadcasts, ignoring all of them while the service
    // plays some other playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlaybackOfPlaylist())
                return;
            if ("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.STATE");
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the PlaybackState names.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (newState)
                {
                    // Stopped resets the bar and time, shows play, stops the blink with the label
                    // visible, and blanks the title unless it already shows no_track.
                    case Stopped:
                    {
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole seek bar, which also restarts the one-second
                    // updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the new title and the pause button early, and resets
                    // position to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the blink; the label keeps blinking until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                }
                // Rows are redrawn after every state change so per-track status icons follow
                // playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // Position updates apply only while the seek bar is cached; 0 is used if the
                    // extra is missing.
                    int position = intent.getIntExtra("com.selvavel.doaa_lfaraj.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String nowPlayingText =
                        intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // An empty now-playing text shows no_track. While the service is stopped and the
                // title is not already no_track, an incoming text is replaced by an empty string,
                // so a stopped player shows a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    trackTitle = nowPlayingText;
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.selvavel.doaa_lfaraj.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE");
                // Errors replace the title line; a broadcast without a message is ignored.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Adopts playlists produced by the manager: a loaded or expanded list replaces the local one
    // and is synced into the service, a failed load triggers an expansion, and an ERROR_EXPANDING
    // error hides the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isSamePlaylist;
            final String action = intent.getAction();

            if ("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                isSamePlaylist = true;
                // Computed before the playlist is replaced: false with no service or when the
                // service holds a different list, true when the service's list is null or equal to
                // the old one. && binds tighter than || here.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isSamePlaylist = false;

                // Stored modes override the modes saved inside the loaded file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist reloadedPlaylist = Audio197841_PlaylistManager.getCurrentPlaylist();
                if (reloadedPlaylist != null)
                {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved again straight away.
                    savePlaylist();
                    // When the service was on the old copy of this list, it is handed the new
                    // instance directly.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list restarts the blink, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackOfPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the list is rebuilt by expansion from the
                // resources.
                expandPlaylist();
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    isSamePlaylist = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio197841_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    // Listens for the SetRingtoneService result actions; both are received but neither changes the
    // screen.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
