/*
 * Subclasses supply doInBackground, and this base delivers each result on the main thread to the
 * listener. It also offers helpers that turn a MediaMetadataRetriever into a StreamInfo and
 * release it.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands it to the listener. A task that finds
 * nothing, or fails, hands over StreamInfo.empty(). A cancelled task hands over nothing.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

	interface Listener {
		void onMetadataAvailable(StreamInfo info);
	}

	private final Listener listener;

	MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onMetadataAvailable(info);
	}

	/** The retriever's title as a StreamInfo, or empty() when it has none. */
	static StreamInfo fromRetriever(MediaMetadataRetriever retriever) {
		try {
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if ((title == null) || (title.length() == 0)) {
				return StreamInfo.empty();
			}
			final StreamInfo info = new StreamInfo();
			info.songTitle = title;
			return info;
		} finally {
			// The finally releases the retriever even when extraction throws, so callers must not
			// use it after this call.
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// The exception is swallowed, so release can sit in finally blocks without hiding an
			// earlier error.
			retriever.release();
		} catch (IOException e) {
			// nothing more to release
		}
	}
}
