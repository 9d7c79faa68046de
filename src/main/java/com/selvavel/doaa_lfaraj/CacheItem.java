/*
 * Holds one track's cache state and flattens it into a Parcel and back, field by field.
 */
package com.selvavel.doaa_lfaraj;

import android.os.Parcel;

/**
 * The cache's record of one track: where its file is, how far it got and what state it is in.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
	}

	Status status = Status.NONE;
	String path = "";
	int progress;
	boolean downloaded;

	static CacheItem empty() {
		return new CacheItem();
	}

	void writeToParcel(Parcel out) {
		out.writeString(status.name());
		out.writeString(path);
		out.writeInt(progress);
		out.writeInt(downloaded ? 1 : 0);
	}

	static CacheItem readFromParcel(Parcel in) {
		CacheItem item = new CacheItem();
		// Reads must follow writeToParcel's order: status name, path, progress, then the flag as 1
		// or 0; a name that no Status holds makes valueOf throw.
		item.status = Status.valueOf(in.readString());
		item.path = in.readString();
		item.progress = in.readInt();
		item.downloaded = in.readInt() != 0;
		return item;
	}
}
