/*
 * Reads a bundled sound's metadata on the task's background thread. It points a
 * MediaMetadataRetriever at the asset's byte range and converts the result with fromRetriever.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled sound through its asset file descriptor, which it closes.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor passed in is read.
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this one asset inside the packed file.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return fromRetriever(retriever);
		} catch (RuntimeException e) {
			// A descriptor the retriever cannot read yields StreamInfo.empty() instead of an
			// exception.
			return StreamInfo.empty();
		} finally {
			try {
				descriptor.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}
}
