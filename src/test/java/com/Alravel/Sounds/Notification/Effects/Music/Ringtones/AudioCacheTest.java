/*
 * Drives the audio cache service end to end under Robolectric. A local HTTP server serves fake WAV
 * bodies, intents are started against the service through Host, and every cache broadcast is
 * collected into a list that the tests poll. Each test issues actions such as DOWNLOAD, DELETE,
 * SAVE_CACHE or LOAD_CACHE, waits with last() for the broadcast that ends the action, then checks
 * the service's items, the files on disk and the download notification. A latch lets a test hold a
 * download at its halfway point, and tearDown releases it so no server thread is left waiting.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache's jobs, through the real cache service and its workers. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Actions, extras and broadcast names are all namespaced with this package prefix.
	 */
	private static final String PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.";

	private Host host;
	private AudioCacheService cache;
	private HttpServer server;
	private String address;
	/**
	 * Holds one Accept header per request that reaches the server, so its size counts the fetches.
	 */
	private final List<String> accepted = new ArrayList<>();
	/**
	 * Stays at one while a test inspects a download in progress; counting it down lets slow
	 * responses finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		host = new Host();
		cache = host.service(AudioCacheService.class.getName());
		// Port 0 lets the system pick a free port; address is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
			if (path.endsWith("missing.wav")) {
				// A 404 with no body, which the download tests expect to end in the ERROR state.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Only .html paths are labelled text/html, the type the refused-type test relies on.
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
			// The declared length is 40000 but only half is written and flushed first, so a slow
			// path stays at 20000 of 40000 until release is counted down or 5 s pass.
			exchange.sendResponseHeaders(200, 40000);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(new byte[20000]);
				body.flush();
				if (path.contains("slow")) {
					release.await(5, TimeUnit.SECONDS);
				}
				body.write(new byte[20000]);
			} catch (InterruptedException | IOException e) {
				// the client went away
			}
		});
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED",
				"FileDownloader.broadcast.CANCELLED"}) {
			filter.addAction(PREFIX + action);
		}
		// IntentFilter matching needs every category of an intent to be in the filter, so
		// broadcasts carrying the default category arrive only with it listed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private boolean received(String action) {
		for (Intent broadcast : broadcasts) {
			if (broadcast.getAction().equals(PREFIX + action)) {
				return true;
			}
		}
		return false;
	}

	private Intent last(String action) {
		// Waits for at least one match, then keeps scanning so that the latest of repeated
		// broadcasts is returned.
		host.pumpUntil(() -> received(action));
		Intent found = null;
		for (Intent broadcast : broadcasts) {
			found = broadcast.getAction().equals(PREFIX + action) ? broadcast : found;
		}
		return found;
	}

	private void send(String action, String url) {
		// The start is only recorded here; pump hands it to the service's onStartCommand.
		host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", url));
		host.pump();
	}

	private static AudioCacheMap map(String key, String path, boolean cached, CacheItem.CacheItemState state) {
		// Builds a one-item map with the service's maximum size, for writing out as a saved cache
		// file.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		map.setPath(key, path);
		map.setFlag(key, cached);
		map.setState(key, state);
		return map;
	}

	@Test
	public void theCacheIsLoadedMergedAndSyncedWhenTheScreenStarts() throws IOException {
		// No active network is reported for the whole test.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The main cache file lists chime.wav as cached at a path that does not exist, and
		// beep.wav as still playing.
		final AudioCacheMap saved = map("chime.wav", "/gone/chime.wav", true, CacheItem.CacheItemState.DOWNLOADED);
		saved.setState("beep.wav", CacheItem.CacheItemState.PLAYING);
		saved.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
		// A second cache file holds bell.wav, which should be merged into the main one.
		map("bell.wav", "", false, CacheItem.CacheItemState.READY).writeTo(host.app.getFileStreamPath("Audio522784_cache.dat"));

		host.start(new Intent().putExtra("fromNotification", true));
		// Loading must merge bell.wav, drop chime.wav whose file is gone, and turn the stale
		// PLAYING state into STOPPED.
		host.pumpUntil(() -> cache.isItemKnown("bell.wav") && !cache.isCached("chime.wav")
				&& (cache.getItem("beep.wav").state == CacheItem.CacheItemState.STOPPED));
		assertEquals("audio_cache.dat", cache.currentFileName);
		// The merged file is deleted and recorded as not found, so a later start does not merge it
		// again.
		host.pumpUntil(() -> !host.app.getFileStreamPath("Audio522784_cache.dat").exists());
		assertTrue("merged once", AudioCacheService.isMarkedNotFound(host.app, "Audio522784_cache.dat"));

		// the playing item is marked when the screen comes back to a loaded cache
		host.activity.trackList.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pump();
		// Pause and stop, then restart and resume the same activity, so the screen comes back
		// while the cache is already loaded.
		host.controller.pause().stop();
		host.pump();
		host.controller.restart().resume();
		host.pumpUntil(() -> cache.getItem("chime.wav").state == CacheItem.CacheItemState.PLAYING);
	}

	@Test
	public void aDownloadIsFetchedIntoTheCacheWithItsProgressShown() {
		// The server holds slow.wav at half its length, so the notification can be checked
		// mid-download.
		send("DOWNLOAD", address + "slow.wav");
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polling waits for both the notification and its text before the progress values are
		// read.
		host.pumpUntil(() -> (shadowOf(notifications).getNotification(R.id.audio_download_notification) != null)
				&& "slow.wav".equals(shadowOf(notifications).getNotification(R.id.audio_download_notification)
						.extras.getString(Notification.EXTRA_TEXT)));
		final Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals(40000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(20000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// Releasing the server lets the second half of the body through.
		release.countDown();

		final Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		final String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
		// The file is stored in the cache directory under the URL's last path segment.
		assertEquals(new File(cache.getCacheDirectory(), "slow.wav").getAbsolutePath(), path);
		assertEquals(40000, new File(path).length());
		// The download asks for any audio type in its Accept header.
		assertEquals("audio/*", accepted.get(0));
		assertTrue(cache.isCached(address + "slow.wav"));
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(address + "slow.wav").state);
		assertTrue(received("AudioCache.broadcast.DOWNLOADING"));

		// A repeat request for a cached URL must neither reach the server nor show a notification.
		send("DOWNLOAD", address + "slow.wav");
		assertTrue(received("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertEquals("fetched once", 1, accepted.size());
		assertEquals("no download is shown", null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void aCancelledOrFailingDownloadEndsWithItsState() {
		send("DOWNLOAD", address + "slow.wav");
		last("AudioCache.broadcast.DOWNLOADING");
		// The cancel goes to FileDownloader, not the cache service, and names the download by its
		// URI.
		host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
				.putExtra(PREFIX + "extra.FROM_URI", address + "slow.wav"));
		host.pump();
		// Releasing the server lets its handler end whether or not the client is still reading.
		release.countDown();
		last("FileDownloader.broadcast.CANCELLED");
		host.pump();
		assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getItem(address + "slow.wav").state);
		// The partly written file goes with the cancelled download.
		assertFalse(new File(cache.getFilePath(address + "slow.wav")).exists());

		// A 404 from the server ends in ERROR without the item being cached.
		send("DOWNLOAD", address + "missing.wav");
		last("AudioCache.broadcast.ERROR");
		assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(address + "missing.wav").state);
		assertFalse(cache.isCached(address + "missing.wav"));
	}

	@Test
	public void aDownloadOfARefusedTypeFails() {
		// The server answers with text/html, which the download refuses, leaving no file behind.
		send("DOWNLOAD", address + "page.html");
		last("AudioCache.broadcast.ERROR");
		assertEquals(CacheItem.CacheItemState.ERROR, cache.getItem(address + "page.html").state);
		assertFalse(new File(cache.getFilePath(address + "page.html")).exists());
	}

	@Test
	public void deleteRemovesACachedFile() {
		send("DOWNLOAD", address + "tone.wav");
		final String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
		// DELETED carries the path of the removed file, which must match the one DOWNLOADED
		// reported.
		send("DELETE", address + "tone.wav");
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(address + "tone.wav"));
	}

	@Test
	public void saveAndLoadBringTheItemsBack() {
		cache.selectCache("saved.dat", false);
		host.pump();
		assertTrue("a missing cache file is reported", received("AudioCache.broadcast.ERROR"));
		send("DOWNLOAD", address + "tone.wav");
		final String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
		// A finished download is followed by its own SAVED broadcast; clearing the list afterwards
		// lets later checks see only new broadcasts.
		last("AudioCache.broadcast.SAVED");
		broadcasts.clear();
		final Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FILENAME", "saved.dat").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		// Each start gets a fresh copy because Host drops a started intent that is the same object
		// as the one before it.
		host.app.startService(new Intent(save));
		host.pump();
		assertFalse("nothing changed, nothing saved", received("AudioCache.broadcast.SAVED"));

		// Changing progress and state marks the cache as changed, so the same request now saves.
		cache.setItemProgress(address + "tone.wav", 1200);
		cache.setItemState(address + "tone.wav", CacheItem.CacheItemState.DOWNLOADED);
		host.app.startService(new Intent(save));
		last("AudioCache.broadcast.SAVED");

		AudioCacheService.registerCache("saved.dat", null);
		host.app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FILENAME", "saved.dat"));
		last("AudioCache.broadcast.LOADED");
		// The item read back must carry every saved field: the cached flag, the path, the state
		// and the progress of 1200.
		final CacheItem item = AudioCacheService.getCache("saved.dat").getItem(address + "tone.wav");
		assertTrue(item.cached);
		assertEquals(path, item.path);
		assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
		assertEquals(1200, item.progress);
		assertTrue(cache.isCached(address + "tone.wav"));
	}

	@Test
	public void aDownloadForAnotherCacheFileGoesToTheUpdater() throws IOException {
		// The download starts while first.dat is the selected cache file.
		cache.selectCache("first.dat", false);
		send("DOWNLOAD", address + "slow.wav");
		last("AudioCache.broadcast.DOWNLOADING");
		// Switching to second.dat before the download ends sends its completion to the updater
		// instead of the current cache.
		cache.selectCache("second.dat", false);
		release.countDown();
		final Intent saved = last("AudioCacheUpdater.broadcast.SAVED");
		final String path = saved.getStringExtra(PREFIX + "extra.PATH");
		final AudioCacheMap first = new AudioCacheMap(10, null);
		// The updater wrote the result into first.dat, which is read back through a fresh map.
		first.readFrom(host.app.getFileStreamPath("first.dat"));
		assertTrue(first.isCached(address + "slow.wav"));
		assertEquals(path, first.getFilePath(address + "slow.wav"));
		assertFalse(cache.isItemKnown(address + "slow.wav"));
	}

	@Test
	public void theMapKeepsItsSizeAndGivesEachFileItsOwnPath() throws IOException {
		final List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each deleted key, with "!" appended when its file could
		// not be removed.
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : "!")));
		// The name comes from the last segment of the URL path, without the query string.
		final String first = map.allocatePath("http://host/a/tone.wav?x=1");
		map.setPath("http://host/a/tone.wav?x=1", first);
		// Creating the file lets the test check later that eviction deletes it.
		new File(first).getParentFile().mkdirs();
		assertTrue(new File(first).createNewFile());
		map.setFlag("http://host/a/tone.wav?x=1", true);
		assertEquals("tone.wav", new File(first).getName());
		// A second URL ending in the same name gets "-1" before the extension.
		assertEquals("tone-1.wav", new File(map.allocatePath("http://other/tone.wav")).getName());

		map.setState("queued", CacheItem.CacheItemState.QUEUED);
		// A third item goes past the capacity of 2 and evicts the oldest finished item, the cached
		// tone, whose file deletion succeeds (no "!").
		map.setState("third", CacheItem.CacheItemState.READY);
		assertEquals("the oldest finished item goes, with its file", java.util.Arrays.asList("http://host/a/tone.wav?x=1"), deleted);
		assertFalse(new File(first).exists());
		// Another overflow evicts "third": the QUEUED item is passed over even though it is older.
		map.setState("fourth", CacheItem.CacheItemState.READY);
		assertTrue("a queued item stays", map.contains("queued"));
		assertFalse(map.contains("third"));
	}
}
