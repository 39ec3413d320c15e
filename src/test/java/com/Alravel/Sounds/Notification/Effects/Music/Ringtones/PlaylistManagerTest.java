/*
 * Drives the playlist manager service both through the real screen and through direct
 * onStartCommand intents, and checks what it reports. Every local broadcast it sends is recorded
 * in order as "RESULT" or "RESULT:STATUS". The tests compare that sequence with the persisted
 * status, the saved JSON file and the track list adapter. setUp registers the receiver before any
 * test starts the screen, so the first broadcasts of a start are caught too. age() rewrites the
 * saved time inside the file so the age rule can be tried without waiting, and load() builds a
 * LOAD request with a chosen maximum age.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Loading, expanding, saving and cancelling the playlist through the real screen and manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String PREFIX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.";
	/**
	 * Action and broadcast names all begin with this string, including its trailing dot; a later
	 * test drops that dot to get the manager's preferences name.
	 */
	private static final String MANAGER = PREFIX + "Audio522784.PlaylistManager.";
	private static final String FILENAME = "Audio522784_playlist.json";

	private Host host;
	/**
	 * Kept in arrival order because several tests compare the whole list, not just its contents.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		final IntentFilter filter = new IntentFilter();
		// Only these five results are recorded; any other broadcast from the manager would pass
		// unseen and leave the list shorter than expected.
		for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(MANAGER + "broadcast." + result);
		}
		// An intent only matches a filter that holds every category the intent carries, so DEFAULT
		// is added to let broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The status extra is keyed under PREFIX, not MANAGER; for example, action MANAGER
				// + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
				// "PLAYLIST_NOT_LOADED:NOT_FOUND".
				final String status = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
				broadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length())
						+ ((status != null) ? ":" + status : ""));
			}
		}, filter);
	}

	private PlaylistStatus status() {
		// Reads the status the manager persisted, so it reflects the last finished job even after
		// the screen is gone.
		return Audio522784_PlaylistManager.readStatus(host.app);
	}

	private MenuItem refreshItem() {
		// The tests read this item's action view as the spinner: a ProgressBar while a job runs
		// and null once it has ended.
		return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private File playlistFile() {
		return host.app.getFileStreamPath(FILENAME);
	}

	/**
	 * Only the "saved" field changes: it becomes now minus millis, so a negative millis puts the
	 * save time in the future.
	 */
	private void age(long millis) throws Exception {
		final JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
		saved.put("saved", System.currentTimeMillis() - millis);
		Files.write(playlistFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The maximum age travels with each request, so one manager instance can be asked the same
	 * question under different limits.
	 */
	private Intent load(long maxAge) {
		return new Intent(MANAGER + "action.LOAD", null, host.app, Audio522784_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILENAME)
				.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void firstStartOnlineExpandsFromTheArraysAndSaves() throws Exception {
		// The artist is registered for the chime asset before the start, so the expansion that
		// runs during the start can pick it up as metadata.
		final AssetFileDescriptor chime = host.app.getAssets().openFd("Audio522784/chime.wav");
		ShadowMediaMetadataRetriever.addMetadata(Host.source(chime), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		chime.close();
		host.start(null);
		// With no file yet, the load fails as NOT_FOUND, and the manager then expands from the
		// resource arrays and saves.
		assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(playlistFile().exists());
		final TrackListAdapter adapter = (TrackListAdapter) host.activity.trackList.getAdapter();
		assertEquals(4, adapter.getItemCount());
		assertEquals("Tone maker", adapter.getItem(0).artist);
		assertEquals(Audio522784.class.getName(), Audio522784_PlaylistManager.getCurrentPlaylist().activityClassName);
		assertNull("the spinner is gone", refreshItem().getActionView());
	}

	@Test
	public void laterStartLoadsTheSavedFileWithTheModesOfThePreferences() throws Exception {
		host.start(null);
		// The first start leaves a saved file; destroying the screen lets the second start run
		// from scratch against that file.
		host.controller.pause().stop().destroy();
		host.pump();
		broadcasts.clear();
		host.app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).edit()
				.putString("REPEAT_MODE", "ALL_TRACKS").commit();
		// One minute under a day keeps the file young enough to be loaded instead of expanded
		// again.
		age(86400000L - 60000);
		host.start(null);
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		assertEquals(4, host.activity.trackList.getAdapter().getItemCount());
		// The repeat mode comes from the preference written above, which shows that the
		// preferences win over what the file holds.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio522784_PlaylistManager.getCurrentPlaylist().repeatMode);
	}

	@Test
	public void theAgeRuleAndADamagedFile() throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio522784/playlist_0", host.app);
		builder.addTracks(new String[]{"beep.wav"}, null, null, null);
		new Playlist.PlaylistFile(builder.build()).save(host.app, FILENAME);
		final Audio522784_PlaylistManager manager = host.service(Audio522784_PlaylistManager.class.getName());
		final long day = 86400000L;
		// Each pair is {age of the file, maximum age}: a day minus a minute is FRESH; a day plus a
		// minute is STALE; a save a minute in the future is STALE; ten days with a limit of 0 is
		// FRESH, so 0 imposes no limit.
		final long[][] cases = {{day - 60000, day}, {day + 60000, day}, {-60000, day}, {10 * day, 0}};
		final PlaylistStatus[] expected = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE, PlaylistStatus.FRESH};
		for (int index = 0; index < cases.length; index++) {
			age(cases[index][0]);
			// Every request gets its own start id, 100 plus the case index.
			manager.onStartCommand(load(cases[index][1]), 0, 100 + index);
			host.pump();
			assertEquals("case " + index, expected[index], status());
		}
		// The file is cut off inside its JSON array, so parsing it must fail.
		try (FileOutputStream output = host.app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
			output.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		broadcasts.clear();
		manager.onStartCommand(load(day), 0, 200);
		host.pump();
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", broadcasts.get(0));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinner() {
		host.start(null);
		broadcasts.clear();
		shadowOf(host.activity).clickMenuItem(R.id.refresh);
		// The spinner is in place at once, before any queued work runs.
		assertTrue(refreshItem().getActionView() instanceof ProgressBar);
		host.pump();
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
		assertNull(refreshItem().getActionView());
		assertEquals(4, host.activity.trackList.getAdapter().getItemCount());

		// one that ends after the screen has stopped still hands the player the expanded playlist
		shadowOf(host.activity).clickMenuItem(R.id.refresh);
		host.controller.pause().stop();
		host.pump();
		// The playlist the manager now holds is the very object the player holds, not an equal
		// copy.
		assertSame(Audio522784_PlaylistManager.getCurrentPlaylist(), ((AudioService) host.service(AudioService.class.getName())).getPlaylist());
	}

	@Test
	public void leavingSavesAndComingBackReloadsOrExpands() throws Exception {
		host.start(null);
		broadcasts.clear();
		host.controller.pause().stop();
		host.pump();
		// Stopping the screen saves the playlist, and that is the only broadcast it causes.
		assertEquals(java.util.Arrays.asList("PLAYLIST_SAVED"), broadcasts);

		broadcasts.clear();
		host.controller.restart().resume();
		host.pump();
		assertEquals("a saved file younger than a day is reloaded", "PLAYLIST_LOADED", broadcasts.get(0));

		host.controller.pause().stop();
		host.pump();
		// Writing EXPANDED as the persisted status makes the next return expand instead of loading
		// the file, even though the file is still young.
		host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE).edit()
				.putString("STATUS", "EXPANDED").commit();
		broadcasts.clear();
		host.controller.restart().resume();
		host.pump();
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
	}

	@Test
	public void offlineTheListIsBuiltAtOnceWithoutTheManager() {
		// With no active network, the screen builds the list itself, so no manager broadcast
		// occurs, no refresh item exists and the status stays UNKNOWN.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.start(null);
		assertTrue(broadcasts.isEmpty());
		assertEquals(4, host.activity.trackList.getAdapter().getItemCount());
		assertNull(((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		assertEquals(PlaylistStatus.UNKNOWN, status());
	}

	@Test
	public void cancelStopsAnExpansionAndErrorsStopTheSpinner() throws Exception {
		host.start(null);
		final Audio522784_PlaylistManager manager = host.service(Audio522784_PlaylistManager.class.getName());
		final CountDownLatch reading = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// This transform blocks the first file read until release opens, which holds the expansion
		// mid-read; the 5 second waits turn a hang into a failure.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> {
			reading.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "asset@" + offset;
		});
		broadcasts.clear();
		manager.onStartCommand(new Intent(MANAGER + "action.EXPAND", null, host.app, Audio522784_PlaylistManager.class)
				.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio522784_track_files)
				.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522784_track_titles)
				.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522784_track_descriptions)
				.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522784_track_types), 0, 300);
		// Once reading has counted down, the expansion is inside a read, so the cancel below
		// reaches it while it is running.
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		assertTrue(Audio522784_PlaylistManager.isExpanding(host.app));
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio522784_PlaylistManager.class), 0, 301);
		release.countDown();
		host.pumpUntil(() -> !broadcasts.isEmpty());
		assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts.get(0));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		// an expansion with nothing to expand reports ERROR_EXPANDING, and the screen's spinner stops
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		broadcasts.clear();
		shadowOf(host.activity).clickMenuItem(R.id.refresh);
		// The current playlist is cleared after the click but before pump, so the queued expansion
		// runs with no playlist to work on.
		Audio522784_PlaylistManager.setCurrentPlaylist(null);
		assertTrue(refreshItem().getActionView() instanceof ProgressBar);
		host.pump();
		assertEquals("ERROR:ERROR_EXPANDING", broadcasts.get(0));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertNull(refreshItem().getActionView());
		// After the error, neither the loading flag nor the expanding flag is left set.
		assertFalse(Audio522784_PlaylistManager.isLoadingOrExpanding(host.app));
	}
}
