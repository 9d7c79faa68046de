/*
 * Runs playlist requests one at a time on an IntentService worker thread: load reads a file and
 * rejects it if too old, expand builds a new playlist from four string-array resources, and save
 * writes the current or expanded playlist. Cancel requests are handled in onStartCommand on the
 * main thread, so they can reach the file task or expander that a queued request is still using. A
 * successful load or expand replaces the static current playlist, which callers reach through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static readers see progress from other components. Outcomes and errors go
 * out as broadcasts carrying the filename, playlist id or status name.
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

/**
 * A service that loads, expands and saves playlists.
 * 
 * The current playlist is kept in a static field so that it stays 
 * available in memory between requests.
 * 
 * A status flag indicates the current state of the service. It is stored 
 * in shared preferences, so activities that launch the service can read it 
 * again when they are recreated.
 * 
 * Results and errors are reported with broadcasts.
 */
public class Audio39911_PlaylistManager extends IntentService
{	
	/*
	 * The file reader/writer of the current request.
	 */
	private volatile Playlist.PlaylistFileTask storage;
	
	/*
	 * The playlist expander of the current request.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the value last passed to setStatus. broadcastError and the not-loaded broadcast read
	 * this field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
	 * setCurrentPlaylist. Inside this class it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A flag that indicates whether the operation should be cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio39911_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super(Audio39911_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Get a reference to the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Get the cached service status.
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Returned unchanged when no status has been stored yet.
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences 
			statePrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (statePrefs != null && statePrefs.contains(STATE_STATUS))
		{
			final String statusString = statePrefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that matches no constant.
			// setStatus stores name(), so stored values match for as long as the enum keeps that
			// constant.
			rc = PlaylistStatus.valueOf(statusString);
		}
		
		return rc;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the stored status, so it reflects work that another component started.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() 
	{
        super.onCreate();
    }
	
	@Override
	public void onDestroy() 
	{
		// If file reading/writing or expansion was 
		// not complete at the time of destroying the service: 
		// 1. Mark the storage as cancelled, unless it is saving. 
		// 2. Cancel the expander
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			// A save in progress keeps its state. Only a read that is running or pending is marked
			// cancelled.
			storage.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Stops an expansion that is still under way when the service goes away.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		/*
		 * A cancel request stops the running file and expansion work at once.
		 */
		if (intent != null) 
		{
			// This runs on the main thread before the intent is queued. A cancel therefore takes
			// effect while onHandleIntent is still busy with an earlier request.
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// Nothing resets this flag, so any load or expand request handled later by this
				// instance reports a cancellation.
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistFileTask.StorageState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// super queues the intent for onHandleIntent, cancel intents included. A queued cancel
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				/*
				 * Unless cancelled, the service broadcasts 
				 * whether the playlist was loaded.
				 */
				setStatus(PlaylistStatus.LOADING);
				
				final String 
					filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default maximum age: one day.
				final long 
					maxAgeMillis = intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS);
				
				// A missing or empty filename skips the read and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) 
				{
					Playlist p = null;
					
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns a
					// playlist only in the FRESH case.
					p = loadPlaylist(filename, maxAgeMillis);
					
					/*
					 * Report a cancellation if the service, 
					 * the file reader or the expander was cancelled.
					 */
					if (cancelled || 
						(storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (p != null) 
					{
						if (p != null) 
						{
							final Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(Audio39911_PlaylistManager.INTENT_BROADCAST_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see it. The status stays FRESH.
							currentPlaylist = p;
							
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistLoaded);
						}
					} 
					else 
					{
						/*
						 * The status was set to one of the error codes.
						 */
						final Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Receivers read the failure reason from EXTRA_STATUS.
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(playlistNotLoaded);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist that is current at this moment. Its id is kept
				// for the error broadcasts.
				final Playlist p = Audio39911_PlaylistManager.currentPlaylist;
				
				if (p != null) 
				{
					final String playlistId = p.id;
					
					Playlist nextPlaylist = null;
					
					// A missing extra gives id 0. getStringArray throws
					// Resources.NotFoundException for that id, and nothing here catches it.
					final int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test when the flag is set. savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean
						saveAfterExpanding = 
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived earlier aborts before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null) {
						final Resources res = getResources();
						
						if (res != null) 
						{
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							
							if (expander != null) 
							{
								final String[] 
										filesArray = res.getStringArray(filesResId),
										titlesArray = res.getStringArray(titlesResId),
										descriptionsArray = res.getStringArray(descriptionsResId),
										typesArray = res.getStringArray(typesResId);
								
								// The expanded playlist takes over the current playlist's options,
								// settings, attributes and metadata. They are set before expand is
								// called.
								expander.options 	= p.options;
								expander.settings 	= p.settings;
								expander.attributes = p.attributes;
								expander.metadata 	= p.metadata;
								
								// The arrays are passed in the order files, titles, descriptions,
								// types.
								nextPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (nextPlaylist != null) 
						{
							final Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast, as in the load case.
							currentPlaylist = nextPlaylist;
							
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);
							sendBroadcast(playlistExpanded);
						}
						
						/*
						 * Save the expanded playlist 
						 * only if the request asks for it.
						 */
						if (saveAfterExpanding) {
							// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(nextPlaylist, filename);
						}
					}
					else {
						// Reached when getResources returned null or the expansion produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expansion needs a current playlist, so without one there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If there is no current playlist or the filename is null or empty, this ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand()
			}
		}
		
		return;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		
		// Assigned to the field before reading, so a cancel request can mark this task while load
		// runs.
		storage = new Playlist.PlaylistFileTask();
		
		if (storage != null) {
			try {
				// The clock is read before the file, so the time spent reading does not add to the
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				// A cancelled read that did not fail leaves the status at LOADING and returns
				// null. The caller detects it through storage.isCancelled().
				if (storage.isCancelled() || storage.hasFailed()) {
					// Don't create a playlist object. A failed read is a load error.
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: a timestamp 2 hours old gives age 7,200,000 ms. With the default
					// one-day limit of 86,400,000 ms the file is fresh. A timestamp in the future
					// gives a negative age and counts as stale. A maxAgeMillis of zero or less
					// turns the check off.
					long age = (currentTimeMillis - storage.timestamp);
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// The playlist file is stale.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// Saving needs a playlist and a filename.
		if (
			p != null && 
			filename != null &&
			!"".equals(filename))
		{
			// Set here as well because the expand path calls this method without going through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so ACTION_CANCEL can mark it. onDestroy leaves it alone while the
			// status is SAVING.
			storage =
				new Playlist.PlaylistFileTask(p);
			
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// Set before the broadcast so receivers that read the stored status see SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				final Intent playlistSaved = new Intent();
					playlistSaved.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(playlistSaved);
				
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on invalid input or after an IOException. Success returns early and never gets
		// here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// Set first so the broadcasts sent after this call report the new value.
		this.status = status;
		
		final SharedPreferences 
			statePrefs = this.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (statePrefs != null) 
		{
			final SharedPreferences.Editor 
				stateEditor = statePrefs.edit();
				
			if (stateEditor != null) {
				stateEditor.putString(STATE_STATUS, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the broadcast that follows.
				stateEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorMessage = new Intent();
			errorMessage.setAction(INTENT_BROADCAST_ERROR);
			errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status set just before the call, for example ERROR_SAVING or
			// CANCELLED_LOADING.
			errorMessage.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				errorMessage.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
		
		sendBroadcast(errorMessage);
	}
	
	/*
	 * Actions, Broadcasts, Extras, and their constants
	 */
	public static final String 
		ACTION_LOAD 								= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.LOAD",
		ACTION_CANCEL 								= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.CANCEL",
		ACTION_EXPAND 								= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.EXPAND",
		ACTION_SAVE 								= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.action.SAVE",
			INTENT_BROADCAST_PLAYLIST_LOADED 		= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_LOADED",
			INTENT_BROADCAST_PLAYLIST_NOT_LOADED 	= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			INTENT_BROADCAST_PLAYLIST_EXPANDED	 	= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			INTENT_BROADCAST_PLAYLIST_SAVED 		= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.PLAYLIST_SAVED",
			INTENT_BROADCAST_ERROR 					= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Keys for the intent extras that requests and broadcasts carry.
	 */
	public static final String
		EXTRA_FILENAME 								= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS 								= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID 							= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID",
		
		EXTRA_FILES_RES_ID 							= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID 						= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID 					= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID 					= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING 					= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING",

		// Load actions use this extra to reject stale files.
		EXTRA_MAX_AGE_MILLISECS 					= "com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Shared preferences holding the service status
	public final static String 
		PREFS_NAME	 	= "com.selvavel.doaa_lfaraj.Audio39911.PlaylistManager",
		STATE_STATUS		= "STATUS";
}
