/*
 * A plain per-address record of the audio cache, whose defaults are not cached, empty names, state
 * NONE and zero progress.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the audio cache knows of one address: whether its file is cached, where the file is
 * (path, and fileName within the cache directory), its state and its stored play progress.
 */
class CacheItem {

	enum CacheItemState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * One shared instance, so writing to its fields would change what every later caller of
	 * empty() sees.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	boolean cached;
	String fileName = "";
	String path = "";
	CacheItemState state = CacheItemState.NONE;
	int progress;

	/** Stands in for an address the cache does not know. */
	static CacheItem empty() {
		return EMPTY;
	}
}
