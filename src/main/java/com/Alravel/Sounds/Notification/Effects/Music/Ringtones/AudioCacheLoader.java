/*
 * Background worker that loads a saved cache file into memory so it can be looked up by file name.
 * The IntentService handles requests one at a time on its worker thread.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap, registers the map
 * under the file's name, then broadcasts LOADED; or FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// getFileStreamPath resolves the name inside the app's private files folder.
		final File file = getFileStreamPath(fileName);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// A fresh map uses the service's size limit and has no delete listener. It is
				// registered only if reading finishes without an IOException.
				final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
				cache.readFrom(file);
				AudioCacheService.registerCache(fileName, cache);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The outcome becomes the action suffix, for example the prefix plus FILE_NOT_FOUND when
		// the file is absent. The merge flag is false when the request did not carry it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, fileName)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
