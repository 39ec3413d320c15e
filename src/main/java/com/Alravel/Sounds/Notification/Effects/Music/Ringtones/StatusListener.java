/*
 * Receives the item's key and its new state, once per change.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheItemState status);
}
