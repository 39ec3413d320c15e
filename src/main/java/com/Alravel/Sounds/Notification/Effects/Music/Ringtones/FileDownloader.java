/*
 * Requests queue on one single-thread executor, so downloads run strictly in arrival order, and
 * each ends with stopSelf for its own start id. Cancellation is shared through a concurrent set of
 * addresses. The cancel action adds an address, a new request for the same address removes it, and
 * the worker consumes the mark before connecting and between buffer reads. Every broadcast carries
 * the request's extras, so receivers match results to requests by address.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads an address (FROM_URI) to a file (TO_PATH), one at a time on its own thread, sending
 * the Accept header it is given and refusing the MIME types it is told to. It broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with the address and the
 * cache file name. The CANCEL action stops a queued or running download of an address.
 */
public class FileDownloader extends Service {

	private static final String EXTRA_PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.";
	private static final String BROADCAST_PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Concurrent because onStartCommand adds and removes marks on the main thread while download
	 * reads them on the worker.
	 */
	private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if ("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUrls.add(url);
		} else {
			// Clearing the mark first keeps an earlier cancel from stopping this new request for
			// the same address.
			cancelledUrls.remove(url);
			worker.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// stopSelf with this start id stops the service only when no later start has
					// arrived, so queued jobs keep it running.
					stopSelf(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void download(Intent request) {
		final String url = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		final String path = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		final String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
		final ArrayList<String> refusedTypes = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
		final File target = new File(path);
		HttpURLConnection connection = null;
		try {
			// remove both tests the mark and consumes it, so one cancel stops at most one job.
			if (cancelledUrls.remove(url)) {
				broadcast(request, "CANCELLED");
				return;
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Limits of 15 s apply to connecting and to each read; a timeout surfaces as an
			// IOException and becomes an ERROR broadcast.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Anything but 200, including 204 or 206, becomes an ERROR broadcast with the status
			// in its message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			// The type is lower-cased with a fixed locale so the prefix test is case-insensitive,
			// and refusing "text/" rejects "text/html; charset=utf-8". A missing type is "" and is
			// rejected only by an empty refused entry.
			final String type = (connection.getContentType() != null)
					? connection.getContentType().toLowerCase(Locale.US) : "";
			for (int index = 0; (refusedTypes != null) && (index < refusedTypes.size()); index++) {
				if (type.startsWith(refusedTypes.get(index).toLowerCase(Locale.US))) {
					throw new IOException("Refused content type " + type + " for " + url);
				}
			}
			// getContentLength gives -1 when the server sends no length, and PROGRESS then carries
			// -1 as TOTAL_BYTES.
			final long total = connection.getContentLength();
			// Sent only after the status and type checks pass, so an ERROR can arrive without any
			// DOWNLOADING before it.
			broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "TO_PATH", path), "DOWNLOADING");
			target.getParentFile().mkdirs();
			final InputStream input = connection.getInputStream();
			final OutputStream output = new FileOutputStream(target);
			try {
				final byte[] buffer = new byte[16384];
				long done = 0;
				for (int count; (count = input.read(buffer)) != -1; ) {
					// The check comes before each block is written, and a cancel closes the stream
					// and deletes the partial file before CANCELLED is sent.
					if (cancelledUrls.remove(url)) {
						output.close();
						target.delete();
						broadcast(request, "CANCELLED");
						return;
					}
					output.write(buffer, 0, count);
					done += count;
					// One PROGRESS is sent per block read, each block at most 16 KB, so a 1 MB
					// file gives at least 64 broadcasts.
					broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
				}
			} finally {
				// This also runs on the cancel return; closing an already closed stream has no
				// effect.
				output.close();
				input.close();
			}
			broadcast(request, "DOWNLOADED");
		} catch (IOException e) {
			// Any failure after the file was opened removes the partial file before ERROR is sent.
			target.delete();
			broadcast(new Intent(request).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Sends the request's own extras (address, path, cache file name, autoplay) as a result. */
	private void broadcast(Intent extras, String result) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtras(extras));
	}
}
