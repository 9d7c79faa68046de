package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.text.TextUtils;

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

	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The tracks in their own order, kept so that a shuffled list can be put back. */
	final List<AudioItem> sequentialItems = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/** Called before a screen syncs with the service; the list keeps no shared state to check. */
	static void checkState() {
	}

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
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index) {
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
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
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
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
			return;
		}
		int next = currentIndex + 1;
		if (next >= items.size()) {
			next = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
		}
		currentIndex = next;
	}

	/** Puts the tracks in a new random order (or back in their own order when SEQUENTIAL); the current track stays current. */
	void shuffle() {
		AudioItem current = getCurrentItem();
		items.clear();
		items.addAll(sequentialItems);
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(items);
		}
		currentIndex = current != null ? items.indexOf(current) : -1;
	}

	/** The same list (by id), possibly another copy of it. */
	boolean isSameAs(Playlist other) {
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

		/** Adds one track per file; titles, descriptions and types are matched by index. */
		void add(String[] files, String[] titles, String[] descs, String[] types) {
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], AudioItem.TrackType.parse(i < types.length ? types[i] : null),
						i < titles.length ? titles[i] : "", i < descs.length ? descs[i] : ""));
			}
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = name;
			int slash = path.lastIndexOf('/');
			playlist.folder = slash > 0 ? path.substring(0, slash) : "";
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
