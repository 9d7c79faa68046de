/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. The static currentPlaylist carries work between
 * requests: LOAD stores the playlist it reads, EXPAND replaces it with an expanded copy, and SAVE
 * writes it out. So EXPAND and SAVE only succeed after a LOAD or a setCurrentPlaylist call. Every
 * status change is also written to SharedPreferences, so the static isExpanding-style checks can
 * read progress without a reference to the service. CANCEL is caught in onStartCommand on the main
 * thread, because a queued intent would only run after the current work had finished.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for playlist operations
 */

public class Audio197842_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds whichever load or save task ran last.
     */
    private volatile Playlist.PlaylistFileTask loadSaveTask;
    
    /**
     * Only set by EXPAND; CANCEL and onDestroy call cancel() on it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    
    /**
     * Mirrors the persisted STATUS value; broadcastError reads it, so setStatus must run before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only ever set to true, by CANCEL; a fresh service instance starts false.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it is shared by every service instance and lives on after the service stops, for
     * as long as the process runs.
     */
    private static Playlist currentPlaylist;
    
    

    /**
     * Default constructor. By contract, the name is for thread identification
     * only.
     */
    public Audio197842_PlaylistManager() {
        super("Audio197842_PlaylistManager");
    }

    /**
     * @return The playlist most recently loaded or expanded by the manager
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on a stale, missing, failed or cancelled load and leaves the reason in status.
     * Example: with the one-day default maxAge of 86400000 ms and a file stamped two days ago,
     * fileAge is 172800000, which is greater than maxAge, so the result is STALE and null. A
     * maxAge of 0 or less skips the age check. A future timestamp (negative fileAge) counts as
     * stale. A cancelled task that has not failed leaves status at LOADING and returns null.
     */
    private Playlist loadPlaylist( String filename, long maxAge ) {
        Playlist playlist = null;

        /*
         * Keeping the task in a member variable lets a cancel request reach
         * it.
         */
        this.loadSaveTask = new Playlist.PlaylistFileTask();
        if( this.loadSaveTask != null ) {
            try {
                // Taken before the load so that the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                /*
                 * The task reads the file into its own state; the playlist
                 * object is created from that state below.
                 */
                this.loadSaveTask.load( this, filename );
                if( !this.loadSaveTask.isCancelled()  &&  !this.loadSaveTask.hasFailed() ) {
                    /*
                     * Now do age comparison, leaving a trap door for user
                     * declaring age to be irrelevant
                     */
                    long fileAge = now - this.loadSaveTask.timestamp;
                    if( maxAge > 0  &&  ( fileAge < 0  ||  fileAge > maxAge ) ) {
                        this.setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        playlist = this.loadSaveTask.createPlaylist( this );
                        this.setStatus( PlaylistStatus.FRESH );
                    }
                }
                else if( this.loadSaveTask.hasFailed() ) {
                    this.setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } 
            catch( FileNotFoundException e ) {
                this.setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e ) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, or UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager", ContextWrapper.MODE_PRIVATE );
        if( prefs != null  &&  prefs.contains( "STATUS" )) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename is rejected with ERROR_SAVING; the empty string is still attached
     * to the error broadcast because broadcastError only skips null. On success the status ends as
     * SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if( playlist == null  ||  filename == null  ||  "".equals( filename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null  );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        loadSaveTask = new Playlist.PlaylistFileTask( playlist );
        if( loadSaveTask == null ) {
            return;
        }
        try {
            loadSaveTask.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            
            Intent savedIntent = new Intent();
            savedIntent.setAction( 
                    "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            savedIntent.putExtra( 
                    "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", filename );
            sendBroadcast( savedIntent );              
        }
        catch( IOException e ) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager", ContextWrapper.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field at the moment of sending, which is why every caller
     * sets the status first.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS", this.status.name() );
        if( filename != null ) {
            errorIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", filename );
        }
        if( playlistId != null ) {
            errorIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        this.sendBroadcast( errorIntent );
    }

    /**
     * Like the two checks below, this is based only on the persisted status, so it gives the last
     * recorded state even when no service is running.
     */
    static boolean isExpanding( ContextWrapper context ) {
        boolean expanding = false;
        if( readStatus( context ) == PlaylistStatus.EXPANDING ) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        boolean loading = false;
        PlaylistStatus status = readStatus( context );
        if( status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING ) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        boolean saving = false;
        PlaylistStatus status = readStatus( context );
        if( status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING ) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save already in progress is not cancelled when the service is destroyed; only a
        // pending or running load task is marked CANCELLED.
        if( this.status != PlaylistStatus.SAVING ) {
            Playlist.PlaylistFileTask fileTask = this.loadSaveTask;
            if( fileTask != null ) {
                if( fileTask.isPending()  ||  fileTask.isRunning() ) {
                    fileTask.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
                }
            }
        }

        if( expandTask != null  &&  ( expandTask.isPending() || expandTask.isRunning() ) ) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.LOAD".equals( action ) ) {
            // The status is persisted before any file work, so isLoadingOrExpanding reports true
            // for the whole load.
            setStatus( PlaylistStatus.LOADING );

            String filename = 
                     intent.getStringExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME" );
            // Defaults to one day.
            long maxAge = intent.getLongExtra( 
                    "com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    DateUtils.DAY_IN_MILLIS );
            if( filename == null  ||  "".equals( filename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
            }
            else {
                Playlist playlist = loadPlaylist( filename, maxAge );

                // The cancel check comes before the playlist check, so a CANCEL that arrives after
                // the file was read still reports CANCELLED_LOADING and does not publish the
                // playlist.
                if( cancelled   ||  
                        ( loadSaveTask != null  &&  loadSaveTask.isCancelled() ) || 
                        ( expandTask != null  &&  expandTask.isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                /*
                 * If no load error, tell the listeners
                 */
                else if( playlist != null ) {
                    setCurrentPlaylist( playlist );

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction( 
                            "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                    loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    loadedIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( loadedIntent );
                }
                else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction( 
                            "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Carries the status loadPlaylist left behind (STALE, NOT_FOUND or
                    // ERROR_LOADING), so receivers can tell why no playlist came.
                    notLoadedIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS", this.status.name() );
                    notLoadedIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( notLoadedIntent );
                }
            }
        }
        else if( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.EXPAND".equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING );

            // EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist call left
            // behind.
            final Playlist unexpanded = getCurrentPlaylist();
            String unexpandedPlaylistId = null;
            if( unexpanded == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            else {
                unexpandedPlaylistId = unexpanded.id;
            }

            // Each resource id defaults to 0, which Resources.getStringArray below rejects with
            // NotFoundException, so callers must supply all four ids.
            final int filesArrayResId = intent.getIntExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID", 0 );
            final int titlesArrayResId =
                intent.getIntExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID", 0 );
            final int descArrayResId =
                intent.getIntExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
            final int typeArrayResId =
                intent.getIntExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
            String filename = intent.getStringExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME" );

            boolean saveAfterExpand = false;
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING after the expansion.
            if( ! "".equals( filename )  &&  
                    intent.getBooleanExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) {
                saveAfterExpand = true;
            };

            Playlist expanded = null;
            
            if( this.cancelled ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, unexpanded.id );
                return;
            }
            else if( unexpanded != null ) {
                Resources r = getResources();
                if( r != null ) {
                    expandTask = new Playlist.PlaylistExpander(
                                unexpanded.id, unexpanded.name );
                    if( expandTask != null ) {
                        final String[] files = r.getStringArray( filesArrayResId );
                        final String[] titles = r.getStringArray( titlesArrayResId );
                        final String[] descriptions = r.getStringArray( descArrayResId );
                        final String[] trackTypes = r.getStringArray( typeArrayResId );

                        // These are copied across so that the expanded playlist keeps the source
                        // playlist's metadata, options, settings and attributes.
                        expandTask.metadata = unexpanded.metadata;
                        expandTask.options = unexpanded.options;
                        expandTask.settings = unexpanded.settings;
                        expandTask.attributes = unexpanded.attributes;
                        expanded = expandTask.expand( files, titles, descriptions, trackTypes ).build();
                    }
                }
            }

            /*
             * A cancelled expansion is reported through the error broadcast.
             */
            if( expandTask != null  &&  expandTask.isCancelled() ) {
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, unexpandedPlaylistId );
            }
            else if( expanded == null ) {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, unexpandedPlaylistId );
            }
            else {
                // If a save follows, savePlaylist moves the status on to SAVING and then to SAVED
                // or ERROR_SAVING.
                setStatus( PlaylistStatus.EXPANDED );
            /*
             * Tell the listeners, then save the file if requested
             */
                if( expanded != null ) {
                    setCurrentPlaylist( expanded );

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction( 
                            "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                    expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    expandedIntent.putExtra( "com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
                    sendBroadcast( expandedIntent );
                }
                if( saveAfterExpand ) {
                    savePlaylist( expanded, filename );
                }
            }
        }
        else if( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.SAVE".equals( action ) ) {
            // savePlaylist sets SAVING again, or overwrites it with ERROR_SAVING when there is no
            // current playlist or no filename.
            setStatus( PlaylistStatus.SAVING );
            savePlaylist( getCurrentPlaylist(), 
                    intent.getStringExtra(
                            "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME" ) );
        }
        else if( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.CANCEL".equals( action ) ) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if( intent != null ) {
            final String action = intent.getAction();
            if( "com.selvavel.doaa_lfaraj.Audio197842.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
                if( this.loadSaveTask != null ) {
                    this.loadSaveTask.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
                }

                if( expandTask != null ) {
                    expandTask.cancel();
                }
                // Stops the service once the queued intents are done; the cancelled flag makes a
                // pending EXPAND end with CANCELLED_EXPANDING.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

}
