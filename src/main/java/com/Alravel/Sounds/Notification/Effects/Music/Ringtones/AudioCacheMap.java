/*
 * In-memory store of per-address download records, shared between threads under the items lock,
 * with a binary file format. Writers go through obtain, which creates missing records and evicts
 * past maxSize. Readers go through find, which never creates a record. Eviction deletes cached
 * files outside the lock and reports each deletion to deleteListener. release moves another map's
 * records into this one, and writeTo and readFrom persist the records in insertion order.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by address, in the order they were first seen. It holds at
 * most maxSize items: past that the oldest item that is not queued or downloading is dropped and
 * its cached file deleted. Every state change goes to statusListener.
 */
class AudioCacheMap {

	interface DeleteResultListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, each new record obtained here evicts every older record that is not queued
	 * or downloading.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Written first in every file, and readFrom rejects any other number.
	 */
	private static final int FILE_VERSION = 1;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Volatile so a listener set on one thread is seen on others. Users copy the field to a local
	 * before the null check.
	 */
	volatile StatusListener statusListener;
	volatile DeleteResultListener deleteListener;

	AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns the existing record, or appends a new one. Eviction walks from the oldest record and
	 * never removes the new one or queued or downloading ones, so the map can stay above maxSize
	 * while many are busy. Example: with maxSize 2 and records A (downloaded) and B (queued),
	 * adding C makes the size 3, so A is dropped and its file deleted, leaving B and C.
	 */
	private CacheItem obtain(String key) {
		final Map<String, CacheItem> dropped = new LinkedHashMap<>();
		CacheItem item;
		synchronized (items) {
			item = items.get(key);
			if (item == null) {
				item = new CacheItem();
				items.put(key, item);
				final Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
				// The size is checked on every step, so eviction stops as soon as the map is back
				// at maxSize.
				while ((items.size() > maxSize) && entries.hasNext()) {
					final Map.Entry<String, CacheItem> entry = entries.next();
					final CacheItem.CacheItemState state = entry.getValue().state;
					if ((entry.getValue() != item) && (state != CacheItem.CacheItemState.QUEUED)
							&& (state != CacheItem.CacheItemState.DOWNLOADING)) {
						dropped.put(entry.getKey(), entry.getValue());
						entries.remove();
					}
				}
			}
		}
		// Files are deleted after the lock is released, so disk work and listener calls never hold
		// the lock.
		for (Map.Entry<String, CacheItem> entry : dropped.entrySet()) {
			final CacheItem old = entry.getValue();
			// Only records marked cached with a non-empty path have a file to delete.
			if (old.cached && (old.path.length() > 0)) {
				final boolean deleted = new File(old.path).delete();
				final DeleteResultListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(entry.getKey(), old.path, deleted);
				}
			}
		}
		return item;
	}

	private CacheItem find(String key) {
		synchronized (items) {
			return items.get(key);
		}
	}

	/**
	 * Creates the record if needed. The status listener is told on every call, even when the state
	 * is unchanged.
	 */
	void setState(String key, CacheItem.CacheItemState state) {
		obtain(key).state = state;
		final StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	void setStateWithProgress(String key, int progress, CacheItem.CacheItemState state) {
		// Progress is stored first, so a status listener that reads the record sees the new
		// progress.
		setProgress(key, progress);
		setState(key, state);
	}

	CacheItem.CacheItemState getState(String key) {
		final CacheItem item = find(key);
		// Unknown keys report NONE without being added.
		return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
	}

	void setFlag(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	boolean isCached(String key) {
		final CacheItem item = find(key);
		return (item != null) && item.cached;
	}

	boolean contains(String key) {
		return find(key) != null;
	}

	/** Never null: CacheItem.empty() stands in for an unknown key. */
	CacheItem getItem(String key) {
		final CacheItem item = find(key);
		return (item != null) ? item : CacheItem.empty();
	}

	/** The known key with the same address as url, ignoring case; "" when there is none. */
	String getItemKey(String url) {
		final String address = AudioItem.normalizeUri(url);
		synchronized (items) {
			for (String key : items.keySet()) {
				if (AudioItem.normalizeUri(key).equalsIgnoreCase(address)) {
					return key;
				}
			}
		}
		return "";
	}

	/** "" when the key has no file. */
	String getFilePath(String key) {
		final CacheItem item = find(key);
		return (item != null) ? item.path : "";
	}

	void setPath(String key, String path) {
		final CacheItem item = obtain(key);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in the cache directory for an address, named after its last segment. A name that an
	 * existing file or another item already has gets "-1", "-2" and so on before its extension.
	 */
	String allocatePath(String key) {
		final String segment = Uri.parse(AudioItem.normalizeUri(key)).getLastPathSegment();
		// Characters other than letters, digits, dot, underscore and hyphen become underscores, so
		// "my song.mp3" becomes "my_song.mp3".
		String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		if (name.length() == 0) {
			name = "audio";
		}
		// A leading dot is not treated as an extension. For example, ".mp3" numbers as ".mp3-1".
		final int dot = name.lastIndexOf('.');
		final String base = (dot > 0) ? name.substring(0, dot) : name;
		final String extension = (dot > 0) ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		// The check covers files on disk and paths held by records, so two pending downloads of
		// "a.mp3" get "a.mp3" and "a-1.mp3".
		for (int number = 1; file.exists() || isPathUsed(file.getAbsolutePath()); number++) {
			file = new File(getDirectory(), base + "-" + number + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path) {
		synchronized (items) {
			for (CacheItem item : items.values()) {
				if (path.equals(item.path)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Takes over the other map's items, which win over this map's, and empties the other. */
	void release(AudioCacheMap other) {
		final Map<String, CacheItem> taken;
		// The other map is copied and cleared under its own lock, then the copy is inserted under
		// this map's lock. The two locks are never held together. Inserted records skip eviction,
		// so this map can exceed maxSize until a new key is obtained.
		synchronized (other.items) {
			taken = new LinkedHashMap<>(other.items);
			other.items.clear();
		}
		synchronized (items) {
			items.putAll(taken);
		}
		// The emptied map stops reporting to its listeners.
		other.statusListener = null;
		other.deleteListener = null;
	}

	void writeTo(File file) throws IOException {
		// Data goes to a ".tmp" file next to the target, which is then renamed over it, so a write
		// that throws leaves the old file untouched.
		final File temporary = new File(file.getPath() + ".tmp");
		final DataOutputStream output = new DataOutputStream(new FileOutputStream(temporary));
		try {
			// Holding the lock for the whole write keeps the written count equal to the number of
			// entries.
			synchronized (items) {
				output.writeInt(FILE_VERSION);
				output.writeInt(items.size());
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					final CacheItem item = entry.getValue();
					output.writeUTF(entry.getKey());
					// fileName is not stored, because readFrom rebuilds it from the path through
					// setPath.
					output.writeUTF(item.path);
					output.writeBoolean(item.cached);
					output.writeUTF(item.state.name());
					output.writeInt(item.progress);
				}
			}
		} finally {
			output.close();
		}
		if (!temporary.renameTo(file)) {
			throw new IOException("Unable to replace " + file);
		}
	}

	/**
	 * Records are merged through obtain, so existing keys are overwritten and eviction still
	 * applies. A stored empty path is not passed to setPath, so such a record keeps any path it
	 * already had.
	 */
	void readFrom(File file) throws IOException {
		final DataInputStream input = new DataInputStream(new FileInputStream(file));
		try {
			if (input.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version in " + file);
			}
			for (int count = input.readInt(); count > 0; count--) {
				final String key = input.readUTF();
				final String path = input.readUTF();
				final CacheItem item = obtain(key);
				if (path.length() > 0) {
					setPath(key, path);
				}
				item.cached = input.readBoolean();
				item.state = CacheItem.CacheItemState.valueOf(input.readUTF());
				item.progress = input.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Damaged cache file " + file, e);
		} finally {
			input.close();
		}
	}
}
