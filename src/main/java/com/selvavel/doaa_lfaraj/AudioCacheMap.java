/*
 * Keeps the cache records in a LinkedHashMap, so iteration follows insertion order in both serial
 * forms. Setters go through obtain, which creates a record for an unknown URL, while getters go
 * through getItem, which never adds one; only status changes are reported to the single registered
 * listener. Two serial forms exist: writeToParcel with CREATOR for intents, and writeTo with
 * readFrom for AudioCacheSaver and AudioCacheLoader, each reading fields back in the order they
 * were written.
 */
package com.selvavel.doaa_lfaraj;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache kept by AudioCacheService: a CacheItem for each track URL. Setting anything on an
 * unknown URL adds its item. The files lie in the app's own folder on external storage, named
 * after their URLs. It travels in intents as a Parcelable and is stored by AudioCacheSaver.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/** A shared empty map, never worked on. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The leading count drives the loop; a count of 0 or less yields an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				String key = in.readString();
				map.items.put(key, CacheItem.readFromParcel(in));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Creates and stores a fresh record for an unknown key, so every setter adds its key.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Unknown keys get an empty item and are not stored, so reads never grow the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		// Rebuilt on every call from the current external storage root; nothing here creates the
		// folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selvavel.doaa_lfaraj/cache").getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress) {
		// Progress changes raise no listener call; only status changes do.
		obtain(key).progress = progress;
	}

	@Override
	public void setItemState(String key, int progress, CacheItem.Status status) {
		obtain(key).progress = progress;
		setItemStatus(key, status);
	}

	@Override
	public void setItemStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		// Setting the same status again does nothing, so the listener hears each change once; an
		// unknown key is added first and compared against the new item's initial status.
		if (item.status != status) {
			item.status = status;
			// Without a listener the new status is still stored.
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public void setItemPath(String key, String path) {
		obtain(key).path = path;
	}

	@Override
	public void setItemDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	@Override
	public boolean hasItem(String key) {
		// True only for keys that a setter or a load has added, whereas getItem answers for any
		// key.
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public String getFilePath(String key) {
		return getItem(key).path;
	}

	/** The URL's hash, then its last path segment with only safe characters kept. */
	@Override
	public String getFileName(String key) {
		// For a key whose last segment is "my song.mp3" the result is the hex hash followed by
		// "_my_song.mp3", because the space is replaced. A negative hashCode prints as eight hex
		// digits, and a key with no path segment gives the hex hash alone. The hash prefix
		// separates keys that share a last segment unless their hashes collide.
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
	}

	@Override
	public String createTempPath(String key) {
		// Depends only on the key, so a given URL always maps to the same path in the cache
		// folder.
		return new File(getCachePath(), getFileName(key)).getPath();
	}

	void writeTo(DataOutputStream out) throws IOException {
		// Each entry is written as key, status name, path, progress and downloaded flag, and
		// readFrom must read in this same order. writeUTF cannot write null, so every item's path
		// must be set before saving.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Stored by enum name, so renaming a Status constant makes older files fail to load.
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int i = in.readInt(); i > 0; i--) {
			// obtain merges a repeated key into one record, with the later fields winning.
			CacheItem item = map.obtain(in.readUTF());
			// An unknown name throws IllegalArgumentException, which AudioCacheLoader turns into
			// an ERROR broadcast.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The listener is not written, so a map rebuilt by CREATOR has none; each item's own
		// layout is the one CacheItem.writeToParcel writes and CacheItem.readFromParcel reads.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			entry.getValue().writeToParcel(out);
		}
	}
}
