/*
 * Shows one audio playlist in a RecyclerView with a control bar and drives playback through
 * AudioService, which is bound in onStart, unbound in onStop and also commanded by start intents.
 * The playlist is built straight from resource arrays or, when those arrays make it expandable,
 * loaded or expanded by Audio197842_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a playlist handed to the service. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's and the service's playlist. AudioServiceReceiver
 * updates the controls only while the service plays a playlist that isSameAs this one. Row context
 * menus offer track info, sharing and ringtone-type sounds.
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
import android.graphics.Color;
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

import com.selvavel.doaa_lfaraj.AudioService.PlaybackState;
import com.selvavel.doaa_lfaraj.Playlist.AdvanceReason;
import com.selvavel.doaa_lfaraj.Playlist.RepeatMode;
import com.selvavel.doaa_lfaraj.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The control buttons report to onClick, row taps arrive through onTrackSelected and row long
 * presses through onCreateTrackContextMenu, so the activity itself is the listener passed to the
 * adapter and to every button.
 */
public class Audio197842 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.AudioRowListener,
    AudioListAdapter.AudioContextListener
{
    /**
     * Dialog id for the finished track info; onCreateDialog builds it once, and onPrepareDialog
     * fills it from the trackInfo fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog; preparing it in onPrepareDialog is what
     * starts the track info lookup for gettingTrackInfoItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean resumeAllowed = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Set only by onToolbarSwatchReady for non-white colors and then used as the music controls'
     * background.
     */
    private int toolbarColor;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved with the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /*
     * Services
     */

    private AudioService playerService;
    /**
     * The three receivers are registered in onStart only when their field is null and are
     * unregistered and nulled in onStop, so a null field means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it turns true as soon as the bind request
     * is accepted, before cacheService has been assigned; code that uses the service checks
     * cacheService itself.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Cache status sync task.
    private MetadataSyncTask metadataTask;

    /*
     * Track information dialog
     */

    private View trackInfoView;

    /**
     * Vertical scroll of the description pane, captured from the live dialog when state is saved
     * and reapplied after layout in onPrepareDialog; a new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and saved and
     * restored with the instance state, so an open info dialog comes back with the same text after
     * recreation; an empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, and its presence on recreation makes onCreate pass a maximum age of 0 when
     * loading the playlist.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live streams whose URL equals this value skip the remote lookup in onPrepareDialog. It is
     * saved and restored with the instance state; volatile makes a write from another thread
     * visible to the UI thread.
     */
    volatile String lastBadStreamUrl;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; onRestart, onStop and onCreate branch on it.
     */
    private boolean playlistExpandable;

    /*
     * Status
     */

    private boolean needsRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /*
     * View elements
     */

    protected RecyclerView recyclerView;

    /**
     * Used by refreshPlaylistView to scroll back to the position saved under "listIndex" and by
     * savePlaylistState to record it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showProgressIndicator swaps
     * its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is available, and it survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be open; OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It may be replaced by the service's own instance when the two are
     * the same, or by the playlist the manager loaded or expanded.
     */
    private Playlist playlist;

    private AudioCacheStore cacheStore;

    /**
     * -1 means unresolved; onCreate resolves it, and the share actions use it to name the app when
     * there is no track text.
     */
    int appNameResId = -1;

    /**
     * These view references are looked up lazily. onStop nulls seekBar and trackTitleView, and a
     * null trackTitleView also tells updateSeekBar to take the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm sound, or -1 for none; the same number is used
     * as the permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist position of the track waiting for permission; reset to -1 together with
     * pendingPermissionType once the request is answered or dropped.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is created lazily and reused, so each new message replaces the text of the same
     * toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for shuffle or repeat when on; applyToolbarColors recomputes it
     * from the toolbar color or the theme.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Tint for shuffle and repeat when off; applyToolbarColors derives it by dimming accentColor
     * when the toolbar theme resolves.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * which also drops a bind still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both which context menu entries are added and whether the chosen action
     * runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled by each run of the blinker, so two runs make one hidden-then-shown cycle of the
     * current time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts onto the activity's thread; the track info code uses
     * it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the service; cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service; its current value becomes
            // playerService, which stays set after a disconnect until onDestroy clears it.
            playerService = (AudioService)binder.serviceRef.get();
            // Marks the connection as live so playTrack calls updateSeekBar instead of binding
            // again and onStop knows to unbind.
            serviceBound = true;

            // Show the current value in the activity's UI.
            updateSeekBar();

            // A service that is already paused when the activity connects gets the blinking
            // current time at once, as a Paused broadcast would.
            if (playerService.getPlaybackState() == PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Three cases: a service with no playlist gets this one; a service holding a playlist
            // that isSameAs this one is kept, and the activity adopts its instance so playback
            // goes on; a service playing another playlist is left as it is.
            if (playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Give the current playlist to the service.
                    playerService.setPlaylist(playlist);
                    // As in playTrack, handing over a playlist here also resets the service's
                    // start index to 0 and turns autoplay off.
                    playerService.startIndex = 0;
                    playerService.setAutoplay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Switch to the playlist already playing so it does not stop.
                    playlist = servicePlaylist;
                    playerService.startIndex = 0;
                    playerService.setAutoplay(false);

                    // The adapter is pointed at the service's instance so the rows show its
                    // current index and playback state.
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // needsRefresh is true only on a fresh start. The first track is started once, only
                // when the service is stopped or paused on another playlist, and the flag is
                // cleared so a reconnect does not restart playback.
                if (needsRefresh)
                {
                    if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which read the stored
            // preferences before any playlist or service value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Bound to the cache service; cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is reached through the same kind of binder as the audio service.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            // Set here too, because a connection can also arrive after the flag was cleared on
            // disconnect.
            cacheServiceBound = true;

            // Each connection points the cache service at this activity's own cache data file.
            cacheService.switchFile("Audio197842_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The store depends on the cache service, so it is dropped when the service
            // disconnects.
            cacheStore = null;
        }
    };

    /**
     * Started when playback is paused and stopped, with the time forced visible, on playing,
     * preparing or stopping; each run flips the current time between visible and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is found lazily by setCurrentTime, so before that first lookup the
            // blinker does nothing.
            if (null != currentTimeView)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seekbar to show the seek position of the service.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the seek bar's message queue: it shows the service's position and posts itself
        // again after 1000 ms while the service is playing, so the loop ends by itself once
        // playback stops or pauses.
        @Override
        public final void run()
        {
            if (playerService != null)
            {
                if (seekBar != null)
                {
                    int position = playerService.getCurrentPosition();

                    // A position of -1 means the service has none, and the time text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // updateSeekBar starts this loop; it is re-armed here only while playing.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns a string describing a track.
     *
     * @param track the track to be described
     * @return a string describing a track
     */
    private String describeTrack(AudioItem track)
    {
        // The result is always passed through the listening_to string, so even a null track yields
        // that string with an empty name.
        String trackName = "";

        if (null != track)
        {
            trackName = track.title;

            // With a title, available artist, album and year follow in parentheses,
            // comma-separated. Example: title "T", artist "A", no album, year "Y" gives "T (A,
            // Y)"; title and album "B" only give "T (B)".
            if (trackName != null && trackName.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";

                    if (hasArtist)
                    {
                        trackName += artist;

                        if (hasAlbum)
                        {
                            trackName += ", " + album;
                        }

                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackName += album;

                        if (hasYear)
                        {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // For remote tracks the URI is added after a space, so "T (A)" becomes "T (A) "
                // followed by the URI.
                if (track.isRemote())
                {
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }

                    trackName += track.uri;
                }
            }
            else
            {
                // Without a title the URI stands alone, remote or not; with neither, the name is
                // empty.
                String url = track.uri;

                if (url != null && url.length() > 0)
                {
                    trackName = track.uri;
                }
                else
                {
                    trackName = "";
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks for external storage write permission; if it is granted, sets the sound,
     * otherwise requests the permission.
     */
    private void setRingtoneWithPermission(int type, int pos)
    {
        // The request is recorded first because the permission answer arrives later, in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingPermissionType = type;
        pendingTrackIndex = pos;

        // See if we have file write permission.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // The storage permission is the second step; callers have already passed canWriteSettings
        // or been sent through requestWriteSettingsAccess.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Request permission.

            // See if we have a rationale for the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio197842.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // We have a rationale. Show that.

                String message = getString(R.string.file_save_permission_request);

                // The positive button requests the permission with pendingPermissionType (1 to 3)
                // as request code; the negative button, other buttons and cancelling drop the
                // pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch (buttonId)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio197842.this,
                                    new String[]
                            {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            },
                                    pendingPermissionType);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // Without a rationale the permission is requested at once, with the sound type as
                // request code.
                ActivityCompat.requestPermissions(Audio197842.this,
                        new String[]
                    {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, type);
            }
        }
        else
        {
            // Permission already granted; set the sound now.
            switch (type)
            {
            // Types 1 to 3 map to RingtoneManager's ringtone, notification and alarm types; any
            // other value sets nothing and only clears the pending request.
            case 1: // Ringtone
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // Notification
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // Alarm
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            }

            // With permission already held, the request is finished here, so the pending fields go
            // back to -1.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager answers asynchronously with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, which PlaylistManagerReceiver turns into a playlist or into an expansion.
        Intent intent = new Intent(
                "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.LOAD",
                null, this, Audio197842_PlaylistManager.class);

        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio197842_playlist.json");
        // maxAge is in milliseconds; onCreate passes 0 while track info is shown or pending and
        // one day (86,400,000 ms) otherwise.
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows a lookup result. The pending lookup is cleared at once, while the dialog work is
     * posted to handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog so the next info request builds
                    // and prepares it fresh, which restarts the lookup.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by reference and treated like null: the
                    // dialog then shows only the title and description.
                    if (null != info && info != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // The stream's current song goes after a blank line below the track
                            // title; an empty song title leaves the track title alone.
                            trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }

                        // One line each: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides their sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog builds the dialog the first time and calls onPrepareDialog every
                    // time, which copies the trackInfo fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Drops the pending lookup without touching any dialog.
     */
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Makes the description start at the top the next time the info dialog is prepared.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the shuffle mode for the playlist.
     *
     * @param shuffleMode
     *              the shuffle mode to use
     * @param message
     *              an optional toast message to show
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            // Switching to SHUFFLE reorders the activity's playlist at once and redraws the rows;
            // switching to SEQUENTIAL only changes the field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's playlist may be another instance; it gets the same mode.
        Playlist servicePlaylist = (playerService != null ? playerService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service's copy is reshuffled on its own only when playlist is null or
                // hasSameTracks returns false.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The modes are kept in a preferences file named for the audio activity rather than in
        // this activity's own preferences, and commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the control-bar toggles show a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (null != image)
        {
            int iconResId;

            // SEQUENTIAL and unknown modes show the plain shuffle icon in iconTint; SHUFFLE only
            // changes the tint to accentColor and keeps whatever drawable the view already shows.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                iconResId = R.drawable.ic_shuffle_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iconResId = R.drawable.ic_shuffle_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);

        if (null != image)
        {
            int iconResId;

            // OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon in
            // accentColor, and ALL_TRACKS the plain icon in accentColor.
            switch (repeatMode)
            {
            case OFF:
                iconResId = R.drawable.ic_repeat_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                iconResId = R.drawable.ic_repeat_one_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                iconResId = R.drawable.ic_repeat_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                // Only the last color filter set stays on the view, so the accent color is what
                // shows.
                image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                iconResId = R.drawable.ic_repeat_black_24dp;
                image.setImageDrawable(getResources().getDrawable(iconResId));
                image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode
     *              the repeat mode to set
     * @param message
     *              an optional toast message to show
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // The service is told through its setter, while the activity's playlist gets the field
        // directly; both are updated before the mode is stored.
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored under REPEAT_MODE as the enum name; getRepeatMode turns it back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a dialog explaining why a permission is requested.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder permissionAlertBuilder = new AlertDialog.Builder(this);

        // The same listener serves both buttons, so callers tell them apart by button id; the
        // cancel listener covers dismissal by back or an outside touch.
        permissionAlertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when the service plays and its playlist isSameAs this one; while it
        // plays another list, this screen shows the play button.
        boolean playPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton)
        {
            if (playPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            if (playPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewStreamUrl(String url)
    {
        // True for any non-null URL that differs from lastBadStreamUrl. A null URL never counts as
        // new.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Opens the system screen where the user lets this package change system settings, with
     * request code 50; onActivityResult resumes the request if the user allowed it.
     */
    private void requestWriteSettingsAccess(final int type, final int pos)
    {
        pendingPermissionType = type;
        pendingTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int buttonId)
            {
                switch (buttonId)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI takes the user straight to this app's entry.
                    intent.setData(Uri.parse("package:com.selvavel.doaa_lfaraj"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; each later message only replaces the text and
                // shows it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color)
    {
        // White stands for "no toolbar color": the accent then comes from the toolbar theme's
        // secondary text color, and if that theme attribute does not resolve, the accent keeps its
        // previous value.
        if (color == Color.WHITE)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        }
        else
        {
            accentColor = color;
        }

        // Without a resolvable toolbar theme, iconTint equals accentColor, so the off state of
        // shuffle and repeat looks the same as the on state.
        iconTint = accentColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            iconTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeStyle(this, themeResId), accentColor);
        }

        // The transport buttons and time texts get the accent color; the shuffle and repeat
        // indicators get iconTint below.
        ImageView image = (ImageView)findViewById(R.id.play);

        if (null != image)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);

        if (null != image)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);

        if (null != text)
        {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (null != text)
        {
            text.setTextColor(accentColor);
        }

        image = (ImageView)findViewById(R.id.prev);

        if (null != image)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);

        if (null != image)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get iconTint regardless of their mode until updateShuffleIcon and
        // updateRepeatIcon run again.
        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (null != image)
        {
            image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (null != image)
        {
            image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);

        if (null != text)
        {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param pos
     *                the position of the track in the list
     * @param type
     *                the RingtoneManager type of sound to set
     */
    private void setRingtone(int pos, int type)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, a track that
        // is not a live stream, and for the ringtone type a phone radio; each failure shows its
        // own toast.
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            if (null != playlist)
            {
                // An invalid position, including -1 from a cleared pending request, gives a null
                // track and the "could not get selected item" toast.
                AudioItem track = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (null != track)
                {
                    if (track.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone radio.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The work is done by SetRingtoneService with the track, the
                            // playlist's folder and the RingtoneManager type; its RINGTONE_SET and
                            // ERROR broadcasts reach SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once and ignores a layout without it.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (null != totalTimeView)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Position pos is used both as the playlist index and as the adapter position, so the two must
     * refer to the same track.
     */
    private void playTrack(int pos)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(pos);
        }

        // The track comes from the adapter; without an adapter or item nothing more happens,
        // although the playlist's current index was already moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(pos) : null;

        if (track != null)
        {
            // Without a service only the current index changes, so a tap before the service
            // connects starts nothing.
            if (playerService != null)
            {
                // Give the current playlist to the service.
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                playerService.setAutoplay(false);

                // The service gets the PLAY action with the chosen index, after first receiving
                // this playlist so the index refers to it.
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX", pos);
                startService(intent);
                // Nulling the title view makes the next updateSeekBar take the new now-playing
                // text from the service.
                trackTitleView = null;

                // A bind is started only when there is no live connection; otherwise the controls
                // are refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (null != currentTimeView)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * The manager expands the playlist from the resource arrays, saves it to the JSON file and
     * then broadcasts PLAYLIST_EXPANDED or ERROR; until then the refresh spinner is shown.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio197842_PlaylistManager.class);

        // The manager's current playlist is set to this description (path, source, modes and owner
        // class) before the intent is sent, so the manager has it when the expansion starts.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);

        playlistBuilder.path = "Audio197842/playlist_344754_270287_197842";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio197842_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio197842_track_files);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio197842_track_titles);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio197842_track_descriptions);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio197842_track_types);
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio197842_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not save the file
        // again.
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showProgressIndicator();
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored even when the view cannot be found, so it can be restored after
        // recreation.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as its listeners; later calls only
            // swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio197842));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (null != adapter)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // These are this activity's own preferences, where savePlaylistState stored the first
            // visible row.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int firstVisibleItem = preferences
                        .getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            // The same start logic runs in onServiceConnected. Each path needs both a playlist and
            // a service, so whichever arrives second starts the first track, and clearing
            // needsRefresh keeps it to one start.
            if (needsRefresh && playlist != null && playerService != null)
            {
                boolean serviceIsPlayingThis = playlist.isSameAs(playerService.getPlaylist());

                // The first track starts when the service is stopped, or paused on a playlist that
                // is not this one; a service already playing is never interrupted.
                if (playerService.isStopped() || (playerService.isPaused() && !serviceIsPlayingThis))
                {
                    // Start the first track.

                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * Retrieves the repeat mode from preferences.
     *
     * @return the repeat mode from preferences
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // getString supplies OFF's name as the default, so repeatMode is non-null whenever
            // preferences exist, and the fallbacks below run only without preferences; a stored
            // name that is not a constant makes valueOf throw IllegalArgumentException.
            String repeatModeName = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null)
            {
                repeatMode = playerService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Retrieves the shuffle mode from preferences.
     *
     * @return the shuffle mode from preferences
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("com.selvavel.doaa_lfaraj.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            // As in getRepeatMode, the default name makes the fallback chain reachable only
            // without preferences, and an unknown stored name makes valueOf throw.
            String playlistModeName = preferences
                    .getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistModeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null)
            {
                shuffleMode = playerService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Only a fully visible row counts; with none, NO_POSITION becomes 0 so the list
            // restores to the top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Playback state and current index are stored only when a playlist exists; the
                    // list position is stored regardless.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or playlist is missing; otherwise this compares by isSameAs, not
     * by instance.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;

        if (null != playerService)
        {
            if (null != playlist)
            {
                Playlist servicePlaylist = playerService.getPlaylist();

                playingThisPlaylist = playlist.isSameAs(servicePlaylist);
            }
        }

        return playingThisPlaylist;
    }

    private boolean canWriteSettings()
    {
        // Before Android M the write-settings permission needs no runtime grant, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System
                .canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // Defaults to true when the telephony service is unavailable; only a PHONE_TYPE_NONE
        // device counts as having no telephony.
        boolean result = true;

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null)
        {
            int phoneType = telManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private void showProgressIndicator()
    {
        // Without the menu item yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            // Passing null restores the plain refresh icon; the pending flag is cleared in either
            // case.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        }

        progressPending = false;
    }

    private void updateSeekBar()
    {
        // Looked up on every call, since onStop nulls the field and the layout may have been
        // recreated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (null != seekBar)
        {
            // The bar is enabled only while the service's playlist isSameAs this one; otherwise it
            // is disabled and the play and pause buttons are left as they are.
            if (playerService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (playerService.hasTrack())
                {
                    seekBar.setMax(playerService.getDuration());

                    // A null title view means the title has not been set since onStop or the last
                    // playTrack, so the service's now-playing text is used.
                    if (trackTitleView == null)
                    {
                        String trackTitle = playerService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentTime = playerService.getCurrentPosition();

                    // -1 from the service means no position or duration, and 0:00 is shown
                    // instead.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = playerService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormat.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the progressUpdater loop, which then re-posts itself every 1000 ms
                    // while playing.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progressValue,
                            boolean fromUser)
                    {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the time text follows the thumb in either case.
                        if (fromUser && playerService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                playerService.seekTo(progressValue);
                            }

                            setCurrentTime(TimeFormat.format(progressValue));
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

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves the playlist given to it as current; its PLAYLIST_SAVED broadcast needs no
     * action here.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.SAVE", null, this,
                Audio197842_PlaylistManager.class);

        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", "Audio197842_playlist.json");

        Audio197842_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // AudioRowListener implementation.

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative positions from the adapter are ignored.
        if (index >= 0)
        {
            playTrack(index);
        }
    }

    // AudioContextListener implementation.

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos)
    {
        // Each entry's group id names the action and its item id carries the track position;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem track = playlist.getItem(pos);

            if (null != track)
            {
                menu.setHeaderTitle(track.title);

                // Group 6 asks for track info and is offered only when the track could be read.
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm entries only
            // need their flags.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the analytics string representing the activity type.
     *
     * @return the analytics string representing the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * If true, this activity handles setting the color of a non-Toolbar activity window.
     *
     * @return false
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gets the names of the ancestor classes of this activity.
     *
     * @return the names of the ancestor classes of this activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this is a detail (or child) activity.
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is handed to the shared parentNavigator, which decides
        // reachability.
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Returns true if the Toolbar should be used, or false if this activity shall continue to
     * appear without it.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsAccess. If the user now allows
        // writing settings, the pending request moves on to the storage permission step; otherwise
        // it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // These buttons actually affect the service, not the activity.
            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts the playlist's current index
                // (0 without a playlist); it does not bind, so without a connected service nothing
                // happens.
                if (playerService != null)
                {
                    // Give the current playlist to the service.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;

                    Intent intent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    Intent intent = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next are sent to the
                // service; otherwise they only move the local selection and redraw the rows
                // without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(playerService.getRewindAction(), null, this,
                            playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(playerService.getSkipAction(), null, this,
                            playerService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // These buttons affect the playlist and playerService now and later.
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes using the stored mode, with a
                // toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                int repeatStringResId;

                switch (repeatMode)
                {
                case OFF:
                    repeatStringResId = R.string.repeating_current_song;
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(repeatStringResId));
                    break;

                case ONE_TRACK:
                    repeatStringResId = R.string.repeating_all_songs;
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(repeatStringResId));
                    break;

                case ALL_TRACKS:
                    repeatStringResId = R.string.repeat_is_off;
                    setRepeatMode(RepeatMode.OFF, getString(repeatStringResId));
                    break;
                }
            }
        }
    }

    /**
     * Handles the track context menu actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        // The item id is the track position set in onCreateTrackContextMenu. -1 falls through
        // to the superclass.
        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
            // Info only records the track and opens the progress dialog; preparing that dialog
            // starts the lookup.
            case 6: // Track info
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        gettingTrackInfoItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;

            // Groups 1 to 3 first make sure settings may be written, then go through the storage
            // permission, passing the group number as the sound type.
            case 1: // Ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(1, index);
                    }
                }

                break;

            case 2: // Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(2, index);
                    }
                }

                break;

            case 3: // Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAccess(3, index);
                    }
                }

                break;

            case 4: // Share
                if (shareAllowed)
                {
                    String message;
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);

                        if (track != null)
                        {
                            // Share builds the text from describeTrack and falls back to the app
                            // name when it is empty, then hands it to any app that accepts plain
                            // text.
                            message = describeTrack(track);

                            if (message.length() == 0)
                            {
                                message =
                                        getString(R.string.listening_to, AppNames.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            // Download-and-play calls the bound cache service directly, or asks AudioCacheService
            // through a start intent with autoplay on; live streams and tracks that are not
            // downloadable are skipped.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        if (track.isDownloadable() && !track.source.isLiveStream())
                        {
                            AudioCacheService service = cacheService;

                            if (service != null)
                            {
                                service.download(track.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Plain download follows the same route with autoplay off.
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        if (track.isDownloadable() && !track.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.selvavel.doaa_lfaraj.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13: // Remove
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }

                break;

            // Delete removes the cached file through the bound service or through a DELETE start
            // intent.
            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);

                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.selvavel.doaa_lfaraj.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.selvavel.doaa_lfaraj.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                }

                break;

            // Groups 14 and 15 both start the track at this position.
            case 14:
                playTrack(index);
                break;

            case 15:
                playTrack(index);
                break;

            case 16: // Pause
                if (playerService != null && playlist != null)
                {
                    // Pause, stop and restart act on the service only when it plays this playlist
                    // and the chosen row is its current track.
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoplay(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 17: // Stop
                if (playerService != null && playlist != null)
                {
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoplay(false);

                        Intent intent = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                }

                break;

            case 18: // Restart
                if (playerService != null && playlist != null)
                {
                    boolean refresh;

                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoplay(false);
                        // Restart rewinds the playing track and resets its stored progress in the
                        // cache; for another track only the stored progress is reset, which needs
                        // the bound cache service.
                        playerService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    else
                    {
                        refresh = false;
                    }

                    // The rows are redrawn so progress shown in the list reflects the reset.
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            default:
                result = super.onContextItemSelected(item);
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio197842_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The layout of the ViewStub will be set to R.layout.music_controls.
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (null == inflated)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls exist only after the stub has been inflated, so the buttons are looked up
        // afterwards; a missing button is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (null != button)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (null != button)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (null != button)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (null != button)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Fixed size lets the list skip re-measuring itself when its content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means not set yet. The app label's string resource is used.
        if (appNameResId == -1)
        {
            appNameResId = AppNames.getAppNameResId(this);
        }

        boolean retrieveInfo = false;

        // Restores the track info state, status title, progress request and menu flags saved by
        // onSaveInstanceState; a pending lookup is marked so playback state is reloaded fresh.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            retrieveInfo = gettingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may start playback by itself; a recreated activity never does.
        needsRefresh = savedInstanceState == null;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and a running expansion shows the spinner.
        if (!Audio197842_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio197842_track_types,
                    R.array.Audio197842_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day is passed as the maximum age of the saved playlist. 0 is
                // passed while track info is shown or pending.
                long maxAge = showingTrackInfo || retrieveInfo ? 0 : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays and shown at once, without the manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                playlistBuilder.path = "Audio197842/playlist_344754_270287_197842";

                playlistBuilder = playlistBuilder
                        .fromResources(this,
                                R.array.Audio197842_track_files,
                                R.array.Audio197842_track_titles,
                                R.array.Audio197842_track_descriptions,
                                R.array.Audio197842_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                // Update the list view with the adapter.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out here because no saved value
            // exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio197842_track_types,
                        R.array.Audio197842_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio197842_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        // Makes the hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (null != display)
        {
            // Rotation is recorded only when a default display is returned.
            displayRotation = display.getRotation();
        }

        // White means "use the theme", so the initial accent comes from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields later.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            dialog = builder.setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not reopen the dialog.
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            break;

        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running lookup and removes the dialog so a later
                    // request starts again; with no task running, the dialog only closes.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });

            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A visible share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu was built is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The lookup is cancelled so its result is not delivered to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        boolean result = false;

        if (itemId == R.id.share)
        {
            String message = "";

            // With a track loaded, the text comes from the service's now-playing text, unless it
            // is the no_track placeholder, followed by the URI for remote tracks. Example:
            // now-playing "X" on a remote track gives the listening_to text for "X", a space, then
            // the URI.
            if (playerService != null && playerService.hasTrack())
            {
                String title = playerService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, title);
                }

                AudioItem track = playerService.getCurrentItem();

                if (track != null && track.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem();
                message = describeTrack(track);
            }

            if (message.length() == 0)
            {
                message = getString(R.string.listening_to, AppNames.getName(this, appNameResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(intent);

            result = true;
        }
        else if (itemId == R.id.stop)
        {
            if (playerService != null)
            {
                Intent intent = new Intent(playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }

            result = true;
        }
        else if (itemId == R.id.refresh)
        {
            // The scroll position is saved before expanding so the rebuilt list returns to the
            // same rows.
            savePlaylistState();
            expandPlaylist();
            result = true;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            // These two leave result false, so the item is also passed on to the superclass.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // The repeat menu entries act only when a playlist exists; without one they fall
            // through to the superclass.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }

        // Then, call parent.
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // State is saved on every pause so the list position survives even if the activity is
        // never resumed.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Prepares a dialog for display.
     *
     * @param id
     *              the identifier of the dialog to prepare
     * @param dialog
     *              the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (null != textView)
                {
                    // An empty or null title is replaced by the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != textView)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it applies after the dialog has laid out the
                            // new text; scrolling earlier would be clamped to the old content
                            // height.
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
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            final AudioItem track = gettingTrackInfoItem;

            if (track != null)
            {
                // Live streams get a remote lookup unless their URL equals lastBadStreamUrl, in
                // which case the dialog opens at once with empty stream info.
                if (track.source.isLiveStream())
                {
                    // Live streams fetch remote info only when the URL differs from lastBadStreamUrl.
                    // Otherwise the dialog shows without remote info.
                    if (isNewStreamUrl(track.uri))
                    {
                        gettingTrackInfoItem = track;

                        TrackLookup.Listener listener = new Audio197842_TrackLookupHandler(this, track);

                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(track.uri);
                    }
                    else
                    {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = track;

                    TrackInfoCallback listener = new Audio197842_TrackInfoHandler(this, track);

                    // Bundled assets are opened from the app's assets, prefixed by the playlist
                    // folder when there is one. Example: folder "f" and uri "a.mp3" open
                    // "f/a.mp3".
                    if (track.isAsset())
                    {
                        AssetInfoTask info = new AssetInfoTask(listener);
                        trackInfoTask = info;

                        try
                        {
                            String trackName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                trackName = folder + "/" + trackName;
                            }

                            info.execute(getAssets().openFd(trackName));
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the request is cleared and an error
                            // task is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (null != handler)
                            {
                                handler.post(new Audio197842_TrackInfoErrorTask(this, track));
                            }
                        }
                    }
                    else
                    {
                        // Other tracks are looked up by their URI in a LocalTrackInfoTask.
                        LocalTrackInfoTask info = new LocalTrackInfoTask(listener);
                        trackInfoTask = info;
                        info.execute(track.uri);
                    }
                }
            }
            else
            {
                // With no track to look up, for example after recreation without a saved one, a
                // failure task is posted.
                if (null != handler)
                {
                    handler.post(new Audio197842_TrackInfoFailureTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle and repeat submenus are checked from the stored modes each time the menu
        // opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeMenuItemId =
                        shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeMenuItemId);

                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int repeatModeMenuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case OFF:
                    repeatModeMenuItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatModeMenuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatModeMenuItemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeMenuItemId);

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed as codes by setRingtoneWithPermission;
        // the sound is set only when the first result is a grant.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back to an expandable playlist re-reads it according to the manager's stored
        // status: EXPANDED expands again, SAVED reloads the file up to one day old, and any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdHelper.resetInterstitialState();

            PlaylistStatus currentPlaylistStatus = Audio197842_PlaylistManager.readStatus(this);

            if (currentPlaylistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (currentPlaylistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a lookup is pending, so on restore getParcelable yields null otherwise.
        if (gettingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it is shown; otherwise the last saved
        // value is kept in the field but not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is carried by the bind intent, and BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.selvavel.doaa_lfaraj.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvavel.doaa_lfaraj.extra.PLAYER_TYPE", 0);

            // Bind to the audio service.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // bindService's return value tells whether the bind request was accepted, not whether
            // the connection has arrived.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Receives the service's state, now-playing text, position, track and error broadcasts
            // for as long as the activity is started.
            IntentFilter intentFilter = new IntentFilter("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selvavel.doaa_lfaraj.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (null != ringtoneReceiver)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts for
            // this playlist.
            IntentFilter dataFilter = new IntentFilter(
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            dataFilter.addAction(
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            dataFilter.addAction(
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            dataFilter.addAction(
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            dataFilter.addAction(
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.ERROR");
            dataFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver)
            {
                registerReceiver(playlistReceiver, dataFilter);
            }
        }

        // Refreshes the controls now; a second refresh follows when the service connection
        // arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // An expandable playlist is written to its file on stop unless the manager is already
            // saving or expanding.
            if (!Audio197842_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        // The cache sync task is cancelled so it stops at its next track check.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // unbindService is called also when the bind is still pending, so a connection arriving
        // later is dropped.
        if (serviceBound || serviceBinding)
        {
            // Unbind from the service, or drop a bind still pending
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The views are dropped so the next start looks them up again and updateSeekBar reloads
        // the title.
        trackTitleView = null;
        seekBar = null;

        // A spinner still showing is cleared; progressPending is reset as well.
        hideProgressIndicator();
    }

    /**
     * Applies the toolbar color to the music controls and updates the control colors.
     *
     * @param color
     *              the toolbar color, or -1 if none
     * @param windowColor
     *              the color for the controls, or -1 to use the theme color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int windowColor)
    {
        // White leaves the controls' background alone; other colors are stored and painted behind
        // the music controls.
        if (color != Color.WHITE)
        {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (null != musicControlsLayout)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The control tints always follow windowColor, even when the toolbar color was white.
        applyToolbarColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both results of setting a sound are received but need no action.
            if ("com.selvavel.doaa_lfaraj.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing at the moment.
            }
            else if ("com.selvavel.doaa_lfaraj.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing at the moment.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Whether the service should get the new playlist is decided before playlist is
            // replaced: only a service with no playlist or one that isSameAs the old playlist gets
            // it.
            boolean updateService = false;
            String action = intent.getAction();

            if ("com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                updateService = playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSameAs(playlist));

                // The stored modes are read before the switch and applied to the loaded playlist,
                // since the loaded file may carry other modes.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197842_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current track and state over before the
                    // list is shown, so the right row is marked.
                    syncPlaylist();

                    // Update the list view with the adapter.
                    refreshPlaylistView();

                    // Update the player controls.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back at once with the current modes.
                    savePlaylistFile();

                    if (updateService)
                    {
                        // Ensure the new playlist is used by the service.
                        playerService.setPlaylist(playlist);

                        playerService.startIndex = 0;
                    }

                    // The controls are refreshed for the new instance, and a service paused on
                    // this playlist restarts the blinking.
                    updateSeekBar();

                    if (playerService != null && isPlayingThisPlaylist())
                    {
                        if (playerService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // A missing or too old saved file leads straight to expansion from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that the file is not saved here, because
                // the expansion already saved it, and the spinner is hidden.
                updateService = playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio197842_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist();

                    // Update the list view with the adapter.
                    refreshPlaylistView();

                    // Update the player controls.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService)
                    {
                        // Ensure the new playlist is used by the service.
                        playerService.setPlaylist(playlist);

                        playerService.startIndex = 0;
                    }
                }

                hideProgressIndicator();
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The manager reports the failed step as a PlaylistStatus name; only
                // ERROR_EXPANDING needs action, hiding the spinner. An unknown name makes valueOf
                // throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideProgressIndicator();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        /**
         * Carries the current track and state of the service's playlist over to the loaded
         * playlist and hands it to the service.
         */
        private void syncPlaylist()
        {
            // Needs both a service and a playlist; without either, nothing is handed over.
            if (playerService != null && playlist != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist != null)
                {
                    // Same instance: only the playback state is copied. A playlist that is not
                    // isSameAs the service's stops the method, so a service playing another list
                    // keeps it.
                    if (!servicePlaylist.isSameInstance(playlist))
                    {
                        if (!servicePlaylist.isSameAs(playlist))
                        {
                            return;
                        }

                        // The service's index is applied to playlist as is when it still points at
                        // the service's current item; otherwise the item is looked up by equality,
                        // then by URI. Example: index 3 no longer matches, the current item is
                        // found at 5, and playlist moves to 5.
                        int trackIndex = servicePlaylist.getCurrentIndex();

                        if (trackIndex == -1 ||
                                !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex),
                                        playerService.getCurrentItem()))
                        {
                            AudioItem currentTrack = playerService.getCurrentItem();

                            if (currentTrack != null)
                            {
                                trackIndex = playlist.indexOf(currentTrack);

                                if (trackIndex == -1)
                                {
                                    trackIndex = playlist.indexOfUri(currentTrack.uri);
                                }
                            }
                            else
                            {
                                trackIndex = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the loaded playlist's current
                        // index unchanged.
                        if (playlist.isValidIndex(trackIndex))
                        {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }

                    playlist.playbackState = playerService.getPlaybackState();
                }

                // A service with no playlist reaches this point too and receives the loaded
                // playlist.
                playerService.setPlaylist(playlist);

                playerService.startIndex = 0;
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            // Broadcasts are ignored unless the service's playlist isSameAs this one, so another
            // screen's playback never changes these controls.
            if (isPlayingThisPlaylist())
            {
                if ("com.selvavel.doaa_lfaraj.broadcast.STATE_CHANGED".equals(intentAction))
                {
                    // First fetch the state.
                    String stateString = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.STATE");
                    PlaybackState playbackState = PlaybackState.valueOf(stateString);

                    switch (playbackState)
                    {
                    // Playing refreshes the seek bar, which also starts the progress loop, and
                    // stops the blinking with the time left visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    // Preparing shows the new now-playing text, shows the pause button and resets
                    // the position to 0:00 before playback begins.
                    case Preparing:
                        if (playerService != null)
                        {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Stopped resets the bar and time, shows play and clears the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Every state change redraws the rows so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selvavel.doaa_lfaraj.broadcast.POSITION_CHANGED".equals(intentAction))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra is read as 0.
                        int seekPosition = intent.getIntExtra("com.selvavel.doaa_lfaraj.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.selvavel.doaa_lfaraj.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
                {
                    String text = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track text. While the service is stopped, any
                    // other text is blanked if the title already shows something other than
                    // no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (playerService != null
                                && playerService.getPlaybackState() == PlaybackState.Stopped)
                        {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.selvavel.doaa_lfaraj.broadcast.TRACK_CHANGED".equals(intentAction))
                {
                }
                else if ("com.selvavel.doaa_lfaraj.broadcast.ERROR".equals(intentAction))
                {
                    // A service error message replaces the track title; a broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.selvavel.doaa_lfaraj.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist track's cache entry with reality on a background thread and reports
     * whether any entry changed, so onPostExecute can redraw the list. The activity field must be
     * set before execute, because doInBackground reads playlist, cacheService and playerService
     * through it.
     */
    final class MetadataSyncTask extends AsyncTask
    {
        Audio197842 activity;

        @Override
        protected final Object doInBackground(Object... param)
        {
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.playerService != null)
                {
                    boolean serviceIsPlayingThis = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used, so no
                    // track counts as current.
                    AudioItem currentTrack = serviceIsPlayingThis ? activity.playerService.getCurrentItem() : AudioItem.none();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        // A cancel, such as the one in onStop, stops the loop at the next track.
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String trackId = track.uri;
                            boolean trackIsCurrentTrack = track.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(trackId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackId);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;

                                    // With the cache disabled, fileExists stays false, so every
                                    // entry marked downloaded is cleared.
                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            if (trackId != null && trackId.length() > 0)
                                            {
                                                String filePath = activity.cacheService
                                                        .getFilePath(trackId);

                                                if (new File(filePath).exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(trackId, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live track starts downloading without autoplay.
                                if (autoDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (track.isDownloadable() && !(track.source.isLiveStream()))
                                    {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING status belongs only to the service's
                                    // current track of this playlist; any other entry is set back
                                    // to STOPPED.
                                    if (!serviceIsPlayingThis || !trackIsCurrentTrack)
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.Status.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }

                            // The track is the one the service is playing.
                            if (serviceIsPlayingThis && trackIsCurrentTrack)
                            {
                                // The current track's status is set from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and left alone
                                // otherwise.
                                if (activity.playerService.isPlaying())
                                {
                                    if (activity.playerService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.Status.STREAMING);
                                        needsRefresh = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.Status.PLAYING);
                                        needsRefresh = true;
                                    }
                                }
                                else if (activity.playerService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.Status.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded-file check runs; statuses are left
                    // unchanged.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String trackId = track.uri;

                            if (activity.cacheService.hasItem(trackId))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackId);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;

                                    if (cacheEnabled)
                                    {
                                        if (activity.cacheService != null)
                                        {
                                            if (trackId != null && trackId.length() > 0)
                                            {
                                                String filePath = activity.cacheService
                                                        .getFilePath(trackId);

                                                if (new File(filePath).exists())
                                                {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemDownloaded(trackId, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needRefresh = (Boolean)result;

            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && needRefresh.booleanValue()
                    && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
