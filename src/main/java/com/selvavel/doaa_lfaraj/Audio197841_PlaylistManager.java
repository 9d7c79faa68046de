/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time, and
 * reports each outcome both as a status name kept in shared preferences and as a broadcast. A LOAD
 * request reads a playlist file, rejects it when it is older than a maximum age, and publishes it
 * as the process-wide current playlist. EXPAND builds a new playlist from that current one plus
 * four string-array resources and may then save it; SAVE writes the current playlist to a file.
 * Each path writes its status before sending the broadcast that reports it, so the static query
 * methods and broadcast receivers see the same state. A CANCEL request is acted on when it arrives
 * and flags the running file task and expander as cancelled.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197841_PlaylistManager extends IntentService
{

    /**
     * The name given to IntentService names its worker thread, on which onHandleIntent runs each
     * queued intent in turn.
     */
    public Audio197841_PlaylistManager()
    {
        super("Audio197841_PlaylistManager");
    }

    /**
     * Returns whatever a finished LOAD or EXPAND last published or setCurrentPlaylist last set;
     * null before any of these.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the load was cancelled
     * or failed. A failed load is ERROR_LOADING; a cancelled one writes no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // Each load replaces the shared task field, so a CANCEL or onDestroy reaches only the
        // newest file task.
        playlistFile = new Playlist.PlaylistFileTask();
        if(playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so a slow read does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example: with the default one-day limit of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before now is STALE and the method returns null; a timestamp
                    // ahead of now gives a negative age, which is also STALE.
                    long age = now - playlistFile.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        writeStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else
                if(playlistFile.hasFailed())
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the name that writeStatus stored in the same preferences file, so any component with a
     * context can poll progress; UNKNOWN when nothing has been written yet. A stored name matching
     * no constant would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * A playlist set here is the one a later SAVE writes and the one an EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reaches SAVED and the PLAYLIST_SAVED broadcast only after a successful write; a null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            writeStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFileTask(playlist);
            if(playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, fileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory field first, because broadcastError and the not-loaded broadcast read
     * it, then persists the name with commit, which writes synchronously, so the value is stored
     * before any broadcast the caller sends next.
     */
    private void writeStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status field, so callers write the status before calling this;
     * the file name and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status rather than the service field, so they work without a
     * reference to the running service; EXPANDING counts as busy for both loading and saving.
     */
    static boolean isBusyLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A file task is marked cancelled only when the status is not SAVING, so a save in
        // progress is not marked; a running or pending expander is cancelled regardless.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
        // within this service.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.LOAD".equals(action))
            {
                writeStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME");
                // The default is one day. Zero or less accepts any age.
                long maxAge = intent.getLongExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name skips loading and is reported as ERROR_LOADING.
                if(fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A CANCEL that arrived during the load shows up here through the flag or the
                    // task's state; loadPlaylist writes no status for a cancelled load, so
                    // CANCELLED_LOADING is written below.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Publishing before the broadcast lets receivers read the new
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(loadedIntent);
                            }
                        } else
                        {
                            // Example: a file older than the maximum age leaves the status at
                            // STALE, so this broadcast carries STATUS "STALE"; a missing file
                            // carries NOT_FOUND.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else
                    {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else
            if("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.EXPAND".equals(action))
            {
                writeStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already published by LOAD or setCurrentPlaylist; without
                // one it ends in ERROR_EXPANDING with no IDs in the broadcast.
                Playlist source = currentPlaylist;
                if(source != null)
                {
                    // The source ID is kept so the error broadcasts below name the playlist being
                    // expanded.
                    String playlistId = source.id;
                    // Each of the four resource IDs defaults to 0, which names no resource, so
                    // getStringArray below throws Resources.NotFoundException unless the caller
                    // supplies all four.
                    int filesResId = intent.getIntExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String fileName = intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, so saving can still be requested;
                    // savePlaylist then rejects the null name and ends in ERROR_SAVING.
                    if(!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // The flag is checked once, before the resource arrays are read; a cancel
                    // after this point is seen through the expander's own state below.
                    if(cancelled)
                    {
                        expanded = null;
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    if(source != null)
                    {
                        Resources resources = getResources();
                        expanded = null;
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if(expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlistexpander.attributes = source.attributes;
                                playlistexpander.metadata = source.metadata;
                                playlistexpander.options = source.options;
                                playlistexpander.settings = source.settings;
                                expanded = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A cancelled expander takes precedence over a built result, so a playlist
                    // finished just as CANCEL arrived is not published.
                    if(expander != null && expander.isCancelled())
                    {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Publishing before the broadcast lets receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after EXPANDED is broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else
                    {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE always writes the current playlist; with none published, savePlaylist ends
                // in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    // cancel requests are handled on arrival rather than waiting in the intent queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // This runs on the main thread, so it can flag the worker's task while onHandleIntent
            // is still busy; the intent is still passed on to IntentService, where it is queued
            // and later matches none of the action branches.
            if("com.selvavel.doaa_lfaraj.Audio197841.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared across service instances in the process and with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status written; the broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile Playlist.PlaylistFileTask playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

}
