/*
 * Checks the playlist rules that the jobs depend on, using three tracks built with a given repeat
 * mode. It covers index movement at both ends under each repeat mode, that a shuffle is a
 * permutation and sets the order of play, and how out-of-range indexes are refused. It also covers
 * an AudioItem parcel round trip, time formatting, and JSON save and load, including a damaged
 * file.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the playlist jobs rest on: order and indexes, parceling, time, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The types run asset, web and live, so item 2 is the live one; the path
	 * "Audio522784/playlist_0" yields the folder "Audio522784".
	 */
	private Playlist playlist(Playlist.RepeatMode repeatMode) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio522784/playlist_0";
		builder.repeatMode = repeatMode;
		builder.addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
				new String[]{"first", "second", "third"}, new String[]{"asset", "web", "live"});
		return builder.build();
	}

	@Test
	public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
		// Every mode starts at -1, and a manual advance from -1 goes to 0; from 0, moveToPrevious
		// wraps to 2 only under ALL_TRACKS and stays at 0 otherwise.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			final Playlist playlist = playlist(mode);
			assertEquals(-1, playlist.getCurrentIndex());
			assertTrue(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
			assertEquals("no current track starts at the first", 0, playlist.getCurrentIndex());

			playlist.moveToPrevious();
			assertEquals(mode.name(), (mode == Playlist.RepeatMode.ALL_TRACKS) ? 2 : 0, playlist.getCurrentIndex());

			playlist.setCurrentIndex(2);
			// At the last index a completion stops under OFF and returns false; under ONE_TRACK it
			// returns true but stays at 2, ready to replay; under ALL_TRACKS it wraps to 0.
			final boolean moved = playlist.advance(Playlist.AdvanceTrigger.COMPLETION);
			switch (mode) {
				case OFF:
					assertFalse(moved);
					assertEquals(2, playlist.getCurrentIndex());
					break;
				case ONE_TRACK:
					assertTrue(moved);
					assertEquals(2, playlist.getCurrentIndex());
					break;
				default:
					assertTrue(moved);
					assertEquals(0, playlist.getCurrentIndex());
			}
		}
		final Playlist single = playlist(Playlist.RepeatMode.ONE_TRACK);
		single.setCurrentIndex(0);
		// Under ONE_TRACK a manual advance still moves on, from 0 to 1.
		assertTrue(single.advance(Playlist.AdvanceTrigger.MANUAL));
		assertEquals("repeat one holds only at a track's end", 1, single.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsEveryIndexOnceAndIsTheOrderOfPlay() {
		final Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		final List<Integer> sorted = new ArrayList<>(playlist.shuffledOrder);
		Collections.sort(sorted);
		// A sorted copy equal to 0, 1, 2 shows that each index appears once.
		assertEquals(java.util.Arrays.asList(0, 1, 2), sorted);

		// The first advance from -1 lands on shuffledOrder[0], and each further advance lands on
		// the next position of that order.
		playlist.advance(Playlist.AdvanceTrigger.MANUAL);
		for (int position = 0; position < 3; position++) {
			assertEquals(playlist.shuffledOrder.get(position).intValue(), playlist.getCurrentIndex());
			playlist.advance(Playlist.AdvanceTrigger.MANUAL);
		}
	}

	@Test
	public void indexesOutsideTheListAreRefused() {
		final Playlist playlist = playlist(Playlist.RepeatMode.OFF);
		// With three items, 3 is already out of range; the getters answer null or an empty string
		// instead of throwing.
		assertFalse(playlist.isValidIndex(3));
		assertNull(playlist.getItem(-1));
		assertEquals("", playlist.getItemUri(7));
		playlist.setCurrentIndex(5);
		// Setting an out-of-range index leaves the playlist at -1 rather than at the old value.
		assertEquals(-1, playlist.getCurrentIndex());
		assertFalse(playlist.isCurrentIndex(-1));
		assertEquals("Audio522784", playlist.folder);
		// The comparison ignores the repeat mode, and null never compares as the same.
		assertTrue(playlist.isSameAs(playlist(Playlist.RepeatMode.ALL_TRACKS)));
		assertFalse(playlist.isSameAs(null));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		final AudioItem item = playlist(Playlist.RepeatMode.OFF).getItem(2);
		// The artist is set so that a filled optional field also has to cross the parcel.
		item.artist = "Artist";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The read has to start where the write began.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(item, copy);
		assertTrue(copy.type.isLive());
		assertTrue(AudioItem.matches(item, copy));
	}

	@Test
	public void timeFormat() {
		// A negative time shows as 0:00, and seconds are truncated, so 59999 ms is 0:59; an hour
		// field appears only from one hour up, as in 3601000 ms, which is 1:00:01.
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("2:05", TimeFormat.format(125000));
		assertEquals("1:00:01", TimeFormat.format(3601000));
	}

	@Test
	public void playlistFileRoundTrip() throws IOException {
		final Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		playlist.activityClassName = Audio522784.class.getName();
		playlist.setCurrentIndex(1);
		// Taken before the save, so the stored save time cannot be earlier than this.
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).save(context, "list.json");

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "list.json");
		assertTrue(file.datetimeLastSaved >= before);
		final Playlist loaded = new Playlist(file, context);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffledOrder, loaded.shuffledOrder);
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(playlist.activityClassName, loaded.activityClassName);
		assertEquals(1, loaded.getCurrentIndex());
	}

	@Test
	public void aDamagedPlaylistFileFailsToLoad() throws IOException {
		// The JSON is cut off inside a string, so the load must throw and leave the state FAILED.
		try (FileOutputStream output = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
			output.write("{\"id\": \"Audio522784/playl".getBytes("UTF-8"));
		}
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		try {
			file.load(context, "list.json");
			fail("a damaged file loads");
		} catch (IOException e) {
			assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);
		}
	}
}
