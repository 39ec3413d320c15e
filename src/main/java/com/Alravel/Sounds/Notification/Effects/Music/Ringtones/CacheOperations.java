package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Marks an object that runs audio cache operations: AudioCacheService, which downloads, deletes,
 * saves and loads cached tracks.
 */
interface CacheOperations {
}
