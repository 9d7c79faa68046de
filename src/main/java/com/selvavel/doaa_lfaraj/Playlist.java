/*
 * Keeps the tracks in two lists that share the same items: items in play order and sequentialItems
 * in the order added. currentIndex points into items, and -1 means there is no current track.
 * Builder turns a screen's resource arrays into a playlist; PlaylistExpander does the same on a
 * worker thread, replacing remote playlist entries with their fetched tracks and guarding its
 * state with a lock so that the main thread can cancel it. PlaylistFileTask saves a playlist as
 * JSON and later builds a fresh one from it.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and its shuffle and repeat modes. Its id is the
 * path its screen gives it; its folder (the path's directory) is where its asset tracks lie.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: the user asked, or the current track completed. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	String id = "";
	String name = "";
	String folder = "";
	String ownerClassName = "";
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String metadata = "";
	String options = "";
	String settings = "";
	String attributes = "";

	/**
	 * Play order: either the same as sequentialItems or, after shuffle(), a permutation of it.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The tracks in their own order, kept so that a shuffled list can be put back. */
	final List<AudioItem> sequentialItems = new ArrayList<AudioItem>();
	/**
	 * -1 when there is no current track; setCurrentIndex maps every out-of-range value to it.
	 */
	private int currentIndex = -1;

	/**
	 * Appending to both lists keeps them holding the same tracks; a track added to a shuffled list
	 * goes to the end of each until the next shuffle.
	 */
	void add(AudioItem item) {
		items.add(item);
		sequentialItems.add(item);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An out-of-range index, for example 5 in a list of 3, clears the current track instead of
		// being kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index) {
		// The index >= 0 test keeps -1 from ever counting as current, even when there is no
		// current track.
		return index >= 0 && index == currentIndex;
	}

	/** A track that can be played: a valid index that is not a remote playlist entry. */
	boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.source != AudioItem.TrackType.PLAYLIST;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : "";
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with isSameTrack and returns the first match, so a later duplicate is never
			// found.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first track
			// whose uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	void moveToPrevious() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else {
			// Wraps backwards: in a list of 3, index 0 or no current track (-1) goes to 2, and 2
			// goes to 1.
			currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
		}
	}

	/**
	 * Moves to the next track. A completed track is repeated in ONE_TRACK mode; past the end the
	 * list starts again in ALL_TRACKS mode or when asked by the user, and otherwise has no current
	 * track.
	 */
	void advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// Only a completion repeats in ONE_TRACK mode; a manual skip still moves on, and with no
		// current track the list starts at 0.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return;
		}
		int next = currentIndex + 1;
		if (next >= items.size()) {
			// Past the end, for example from index 2 of 3, MANUAL or ALL_TRACKS wraps to 0, while
			// a completion with repeat OFF gives -1 and playback ends.
			next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		currentIndex = next;
	}

	/** Puts the tracks in a new random order (or back in their own order when SEQUENTIAL); the current track stays current. */
	void shuffle() {
		AudioItem current = getCurrentItem();
		// Rebuilding from sequentialItems means each call starts from the added order, so
		// SEQUENTIAL restores it and SHUFFLE draws a fresh order.
		items.clear();
		items.addAll(sequentialItems);
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(items);
		}
		// The current track is found again by equals; if it appears twice, the first copy becomes
		// current.
		currentIndex = current != null ? items.indexOf(current) : -1;
	}

	/** The same list (by id), possibly another copy of it. */
	boolean isSameAs(Playlist other) {
		// Two lists with equal ids match even if their tracks differ; contents are compared by
		// hasSameTracks.
		return other != null && TextUtils.equals(id, other.id);
	}

	boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the track types name a remote playlist entry, so that the list must be expanded. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Only indexes present in both arrays are checked, so a type with no matching file never
		// makes the list expandable.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Makes a playlist for a screen: its path, modes and owner, and the tracks of its arrays. */
	static class Builder {
		String path = "";
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName = "";
		String name = "";
		final List<AudioItem> items = new ArrayList<AudioItem>();

		Builder(Context context) {
		}

		Builder fromResources(Context context, int files, int titles, int descs, int types) {
			add(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
					context.getResources().getStringArray(descs), context.getResources().getStringArray(types));
			return this;
		}

		/** Adds one track per file. */
		void add(String[] files, String[] titles, String[] descs, String[] types) {
			// The file array sets the count; shorter title, description or type arrays leave the
			// later tracks with track()'s defaults.
			for (int i = 0; i < files.length; i++) {
				items.add(track(files, titles, descs, types, i));
			}
		}

		/** The track of file i; titles, descriptions and types are matched by index. */
		static AudioItem track(String[] files, String[] titles, String[] descs, String[] types, int i) {
			// A missing title or description becomes "", and a missing type is passed to parse as
			// null.
			return new AudioItem(files[i], AudioItem.TrackType.parse(i < types.length ? types[i] : null),
					i < titles.length ? titles[i] : "", i < descs.length ? descs[i] : "");
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = name;
			int slash = path.lastIndexOf('/');
			// The folder is everything before the last slash: "audio/list" gives "audio", while
			// "list" or "/list" give "".
			playlist.folder = slash > 0 ? path.substring(0, slash) : "";
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			// Shuffling runs after all tracks are added and before any is current, so the index
			// stays -1.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Reads a whole stream as UTF-8 text and closes it. */
	static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoding only once all bytes are in keeps intact a multi-byte character that was
			// split across two reads.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds a playlist from the track arrays on the playlist manager's worker thread: a plain
	 * entry becomes a track, and an entry of type PLAYLIST names a remote M3U or PLS file that is
	 * fetched and replaced by its entries, each a remote track. A failed fetch or a cancel leaves
	 * no result: build() then returns null.
	 */
	static class PlaylistExpander extends Builder {
		String metadata = "";
		String options = "";
		String settings = "";
		String attributes = "";
		/**
		 * Read and written only under this object's lock, because cancel() may change it from the
		 * main thread at any time.
		 */
		private PlaylistFileTask.StorageState state = PlaylistFileTask.StorageState.PENDING;
		/** The fetch under way, closed by cancel() so that a blocked read ends at once. */
		private volatile HttpURLConnection connection;

		PlaylistExpander(String id, String name) {
			super(null);
			this.path = id;
			this.name = name;
		}

		synchronized boolean isCancelled() {
			return state == PlaylistFileTask.StorageState.CANCELLED;
		}

		synchronized boolean isRunning() {
			return state == PlaylistFileTask.StorageState.RUNNING;
		}

		synchronized boolean isPending() {
			return state == PlaylistFileTask.StorageState.PENDING;
		}

		/** Called from the main thread while the worker expands. */
		void cancel() {
			synchronized (this) {
				state = PlaylistFileTask.StorageState.CANCELLED;
			}
			// The state is set before the connection is closed, so the IOException that the close
			// causes in the worker cannot replace CANCELLED.
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		/** Moves to the given state unless cancelled. */
		private synchronized void moveTo(PlaylistFileTask.StorageState next) {
			// CANCELLED is final: a worker that finishes or fails after a cancel leaves it in
			// place, and build() then returns null.
			if (state != PlaylistFileTask.StorageState.CANCELLED) {
				state = next;
			}
		}

		Builder expand(String[] files, String[] titles, String[] descs, String[] types) {
			moveTo(PlaylistFileTask.StorageState.RUNNING);
			try {
				// A cancel stops the loop before the next entry; tracks already collected stay in
				// items but are never built.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem track = track(files, titles, descs, types, i);
					if (track.source == AudioItem.TrackType.PLAYLIST) {
						// Each fetched entry becomes a REMOTE track that carries the playlist
						// entry's title and description.
						for (String uri : fetch(track.uri)) {
							items.add(new AudioItem(uri, AudioItem.TrackType.REMOTE, track.title, track.description));
						}
					} else {
						items.add(track);
					}
				}
				// An empty or all-comment playlist file still ends in DONE, just contributing no
				// tracks.
				moveTo(PlaylistFileTask.StorageState.DONE);
			} catch (IOException | RuntimeException e) {
				// A cancel that closes the connection mid-read may surface as either.
				moveTo(PlaylistFileTask.StorageState.FAILED);
			}
			return this;
		}

		/** The entries of a remote playlist file: FileN= lines of a PLS, or the non-comment lines of an M3U. */
		private List<String> fetch(String location) throws IOException {
			URL base = new URL(location);
			HttpURLConnection c = (HttpURLConnection) base.openConnection();
			// Published before the cancel check, so a cancel either sees this connection and
			// closes it or is caught by the check.
			connection = c;
			List<String> uris = new ArrayList<String>();
			try {
				if (isCancelled()) {
					return uris;
				}
				boolean pls = false;
				// Splitting on \n and then trimming also strips the \r of CRLF line endings.
				for (String line : readText(c.getInputStream()).split("\n")) {
					line = line.trim();
					// The [playlist] header switches to PLS rules for the lines after it; lines
					// before it are judged as M3U.
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls ? line.matches("(?i)file\\d+=.+") : line.length() > 0 && !line.startsWith("#")) {
						// A relative entry such as song.mp3 resolves against the playlist file's
						// own URL, while absolute URLs pass unchanged; for PLS, only the text
						// after the first = is used.
						uris.add(new URL(base, pls ? line.substring(line.indexOf('=') + 1).trim() : line).toString());
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
			return uris;
		}

		@Override
		Playlist build() {
			synchronized (this) {
				// A pending, running, failed or cancelled expansion yields null; only DONE builds.
				if (state != PlaylistFileTask.StorageState.DONE) {
					return null;
				}
			}
			// super.build() sets the folder and applies shuffling; the extra text fields are then
			// copied on.
			Playlist playlist = super.build();
			playlist.metadata = metadata;
			playlist.options = options;
			playlist.settings = settings;
			playlist.attributes = attributes;
			return playlist;
		}
	}

	/**
	 * Loads or saves a playlist as JSON in an app-private file, with the time it was saved. Its
	 * state may be set to CANCELLED from another thread.
	 */
	static class PlaylistFileTask {
		enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile StorageState state = StorageState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		long timestamp;
		/**
		 * playlist is what save() writes; json holds what load() read and what createPlaylist()
		 * needs.
		 */
		private Playlist playlist;
		private JSONObject json;

		PlaylistFileTask() {
		}

		PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isRunning() {
			return state == StorageState.RUNNING;
		}

		boolean isPending() {
			return state == StorageState.PENDING;
		}

		boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		private void finish() {
			// Only RUNNING becomes DONE, so a CANCELLED set meanwhile by another thread is not
			// overwritten.
			if (state == StorageState.RUNNING) {
				state = StorageState.DONE;
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		void load(Context context, String fileName) throws IOException {
			// The state stays RUNNING for the whole read; on success it becomes DONE unless
			// cancelled, and on any failure it becomes FAILED.
			state = StorageState.RUNNING;
			try {
				json = new JSONObject(readText(context.openFileInput(fileName)));
				// A file without a numeric timestamp fails like bad JSON: the state becomes FAILED
				// and an IOException wraps the JSONException.
				timestamp = json.getLong("timestamp");
				finish();
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StorageState.FAILED;
				throw e;
			}
		}

		/** Writes the playlist (its tracks in their own order) with the current time. */
		void save(Context context, String fileName) throws IOException {
			state = StorageState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				// The added order is saved, not the shuffled one; a SHUFFLE list gets a new order
				// when it is loaded and built.
				for (AudioItem item : playlist.sequentialItems) {
					tracks.put(new JSONObject().put("uri", item.uri).put("source", item.source.name())
							.put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				long now = System.currentTimeMillis();
				JSONObject out = new JSONObject().put("timestamp", now).put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("source", playlist.source.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("ownerClassName", playlist.ownerClassName).put("metadata", playlist.metadata)
						.put("options", playlist.options).put("settings", playlist.settings)
						.put("attributes", playlist.attributes).put("tracks", tracks);
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
				// The timestamp changes only after the bytes are written and the stream is closed.
				timestamp = now;
				finish();
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StorageState.FAILED;
				throw e;
			}
		}

		/** A new playlist from the loaded file. */
		Playlist createPlaylist(Context context) {
			// Call only after a successful load(), since json is set there.
			Builder builder = new Builder(context);
			builder.path = json.optString("id");
			builder.name = json.optString("name");
			// The enum fields must hold names as save() wrote them; a missing key reads as "",
			// which valueOf rejects with IllegalArgumentException.
			builder.source = PlaylistSource.valueOf(json.optString("source"));
			builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
			builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
			builder.ownerClassName = json.optString("ownerClassName");
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri"), AudioItem.TrackType.parse(track.optString("source")),
						track.optString("title"), track.optString("description"));
				item.artist = track.optString("artist");
				item.album = track.optString("album");
				item.year = track.optString("year");
				builder.items.add(item);
			}
			Playlist loaded = builder.build();
			// build() derives the folder from the id; the saved folder then overrides it, along
			// with the text fields that build() does not set.
			loaded.folder = json.optString("folder");
			loaded.metadata = json.optString("metadata");
			loaded.options = json.optString("options");
			loaded.settings = json.optString("settings");
			loaded.attributes = json.optString("attributes");
			return loaded;
		}
	}
}
