/*
 * Background worker that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome by broadcast. LOAD reads a file into the
 * static current playlist. EXPAND rebuilds that playlist from string-array resources and may then
 * save it, and SAVE writes the current playlist to a file. Each status change is also stored in
 * private shared preferences, so other components can poll it through the static helpers. CANCEL
 * is caught in onStartCommand on the main thread, which flags the running loader or expander as
 * cancelled through volatile fields.
 */
package com.selvavel.doaa_lfaraj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selvavel.doaa_lfaraj.Playlist.PlaylistExpander;
import com.selvavel.doaa_lfaraj.Playlist.PlaylistFileTask;
import com.selvavel.doaa_lfaraj.Playlist.PlaylistFileTask.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio197839_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; error and not-loaded broadcasts send its name, and
	 * setStatus mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing here resets it once it is set.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Task for the current load or save; it is replaced on each load and save, and onStartCommand
	 * and onDestroy mark it cancelled.
	 */
	private volatile PlaylistFileTask loader;
	private volatile PlaylistExpander expander;
	/**
	 * Shared with callers through the static accessors; a successful LOAD or EXPAND replaces it,
	 * and SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	public Audio197839_PlaylistManager() {
		super("Audio197839_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to one day (1000*60*60*24 = 86,400,000 ms); zero or a
				// negative value turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Results are dropped if a cancel arrived during loading, even when the load
					// itself finished.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Report new state
								final Intent bi = new Intent();
								bi.setAction(BROADCAST_PLAYLIST_LOADED);
								bi.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current before the broadcast goes
								// out, so receivers can fetch it with getCurrentPlaylist.
								Audio197839_PlaylistManager.setCurrentPlaylist(playlist);
								bi.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bi);
							}
						}
						else {
							// Report new state
							final Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							bi.putExtra(EXTRA_STATUS, status.name());
							bi.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bi);
						}
					}
					else {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Bad intent data
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio197839_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// The id is kept because playlist may be replaced or set to null below, and
					// the error broadcasts still need it.
					final String currentPlaylistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelRequested) {
						// Cancelled before expanding: reported once, here
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							final Resources r = getResources();
							if (r != null) {
								// Each request gets a fresh expander that carries the playlist's
								// id, name, metadata, attributes, settings and options. It then
								// builds a new playlist from the four arrays of files, titles,
								// descriptions and track types.
								expander = new PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descriptionsResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									expander.metadata = playlist.metadata;
									expander.attributes = playlist.attributes;
									expander.settings = playlist.settings;
									expander.options = playlist.options;
									playlist = expander.expand(files, titles, 
											descriptions, trackTypes)
											.build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// Cancellation is checked first, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Report new state
							final Intent bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the expanded playlist replaces the current one
							// before the broadcast is sent.
							Audio197839_PlaylistManager.setCurrentPlaylist(playlist);
							bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bi);
						}
						// Saving comes after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Expanded to nothing
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING and an error broadcast.
				savePlaylist(Audio197839_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistFileTask();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default one-day limit, a timestamp 25 hours old marks the
					// file STALE and returns null. A timestamp in the future gives a negative age
					// and is also stale.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// File doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save uses the loader field, so onStartCommand can reach a save that is in
			// progress.
			loader = new PlaylistFileTask(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		        	final Intent bi = new Intent();
		        	bi.setAction(BROADCAST_PLAYLIST_SAVED);
		        	bi.addCategory(Intent.CATEGORY_DEFAULT);
		        	bi.putExtra(EXTRA_FILENAME, filename);
		        	sendBroadcast(bi);
		        	
			    	// Returning here skips the shared failure path below, which every other
			    	// outcome reaches.
			    	return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    			wrapper.getSharedPreferences(Audio197839_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	// A missing key yields UNKNOWN; the stored value is the enum name written by setStatus.
    	if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
    		result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
	}
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
        		editor.putString(PLAYLIST_STATUS_KEY, status.name());
    			// commit writes synchronously, so the static readers see the new status once this
    			// returns.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * These helpers read the stored status, so they reflect the last value written, even by an
     * instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
    	return (Audio197839_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = Audio197839_PlaylistManager.readStatus(wrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = Audio197839_PlaylistManager.readStatus(wrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
    	final Intent bi = new Intent();
    	bi.setAction(BROADCAST_ERROR);
    	bi.addCategory(Intent.CATEGORY_DEFAULT);
    	// The caller sets status just before calling, so the broadcast names the specific failure.
    	bi.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	bi.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	sendBroadcast(bi);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio197839_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is left running during a save, while any running or pending expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = StorageState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs intents one after another, so a
			// cancel queued behind a long load would come too late.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Intent actions that onHandleIntent and onStartCommand act on.
	 */
	private static final String ACTION_LOAD = "com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.LOAD"; 
	private static final String ACTION_EXPAND = "com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.EXPAND"; 
	private static final String ACTION_SAVE = "com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.SAVE"; 
	private static final String ACTION_CANCEL = "com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.selvavel.doaa_lfaraj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.selvavel.doaa_lfaraj.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.selvavel.doaa_lfaraj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.selvavel.doaa_lfaraj.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.selvavel.doaa_lfaraj.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
				"com.selvavel.doaa_lfaraj.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast actions, sent with the default category, that receivers match on.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager.broadcast.ERROR";
	
	private static final String PLAYLIST_MANAGER_PREFERENCES = 
			"com.selvavel.doaa_lfaraj.Audio197839.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
}
