/*
 * Value object for one playlist track, parcelled so it can travel in intents. The constructor
 * turns null strings into empty ones, and artist, album and year start empty, so every text field
 * can be read without a null check. Track identity is the pair of source type and URI; titles and
 * tags play no part in it.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri, relative to the playlist folder for assets), what
 * kind of source it is, and what is shown of it.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from. */
	public enum TrackType {
		ASSET, LOCAL, REMOTE, STREAM, PLAYLIST;

		/**
		 * Only STREAM counts as live; plain REMOTE files do not.
		 */
		boolean isLiveStream() {
			return this == STREAM;
		}

		/** Reads a type name of the track_types arrays ("asset", "stream", ...); unknown ones are remote. */
		static TrackType parse(String name) {
			for (TrackType type : values()) {
				// Case and surrounding spaces are ignored, so " Stream " gives STREAM; a null name
				// is read as empty and matches no constant.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			// An unrecognised or empty name falls back to REMOTE rather than failing.
			return REMOTE;
		}
	}

	/**
	 * One shared empty item returned by none(); its fields are package-visible and mutable, so it
	 * has to be left unchanged.
	 */
	private static final AudioItem NONE = new AudioItem("", TrackType.REMOTE, "", "");

	String uri;
	TrackType source;
	String title;
	String description;
	String artist = "";
	String album = "";
	String year = "";

	AudioItem(String uri, TrackType source, String title, String description) {
		this.uri = uri != null ? uri : "";
		this.source = source;
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
	}

	static AudioItem none() {
		return NONE;
	}

	boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** A track reached over the network: its URI is worth sharing. */
	boolean isRemote() {
		return source == TrackType.REMOTE || source == TrackType.STREAM;
	}

	/** A remote file that may be downloaded into the cache. */
	boolean isDownloadable() {
		return source == TrackType.REMOTE;
	}

	boolean isSameTrack(AudioItem other) {
		// The same URI under a different source type counts as a different track.
		return other != null && source == other.source && TextUtils.equals(uri, other.uri);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track; a null and a non-null do not.
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		// The type is parcelled by name and read back with valueOf, so the write order here and
		// the read order in CREATOR must stay matched.
		out.writeString(source.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, which matches the write order of uri, type,
			// title and description.
			AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
