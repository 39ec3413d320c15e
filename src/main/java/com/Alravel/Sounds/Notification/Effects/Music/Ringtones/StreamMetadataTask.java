/*
 * Runs off the main thread, opening the first URL with the platform metadata retriever and passing
 * it to fromRetriever.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track on the web from the remote file itself.
 */
class StreamMetadataTask extends MetadataTask<String> {

	StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read; a source the retriever rejects throws a RuntimeException and
			// yields the shared empty instance.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return fromRetriever(retriever);
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		}
	}
}
