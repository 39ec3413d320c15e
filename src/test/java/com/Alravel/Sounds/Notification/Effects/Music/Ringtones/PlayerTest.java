/*
 * Exercises the playback screen against the real AudioService under Robolectric. Each test
 * launches the activity through Host and acts on it by tapping rows, clicking buttons and menu
 * items, or advancing the looper clock, then checks both the service's state and what the screen
 * shows. In list order the bundled tracks are Chime, Bell, Beep and Alarm, and their lengths come
 * from their WAV headers. tapRow and click pump after each action, so the service has handled the
 * intents it caused before the checks run.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The screen's jobs of playing tracks, through the real activity and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private Host host;
	private AudioService player;

	@Before
	public void setUp() {
		host = new Host();
		// This is the same instance the app binds to, since Host keeps one per service class.
		player = host.service(AudioService.class.getName());
	}

	private void tapRow(int position) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
		// relies on all four rows being on screen.
		host.activity.trackList.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.pump();
	}

	private void click(int id) {
		host.activity.findViewById(id).performClick();
		host.pump();
	}

	@Test
	public void startShowsTheListAndPlaysTheFirstTrack() {
		host.start(null);
		assertEquals("Ringtones", host.activity.getSupportActionBar().getTitle().toString());
		assertEquals(4, host.activity.trackList.getAdapter().getItemCount());
		assertEquals("Chime", ((TrackListAdapter) host.activity.trackList.getAdapter()).getItem(0).title);
		assertTrue(host.visible(R.id.prev) && host.visible(R.id.next) && host.visible(R.id.seekbar));
		// The launch intent has no extra, yet playback of the first track starts by itself.
		assertTrue(player.isPlaying());
		assertEquals("Chime", player.getCurrentItem().title);
	}

	@Test
	public void launchExtrasChooseWhatStarts() {
		// AutoPlayTrack is an index into the list, so 2 selects the third track, Beep.
		host.start(new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("Beep", player.getCurrentItem().title);
		host.controller.pause().stop().destroy();
		// The service is stopped directly, so the next launch begins with nothing playing.
		player.onStartCommand(new Intent(player.getStopAction()), 0, 0);

		// Opened as if from the notification, the screen shows the list but does not start
		// playback.
		host.start(new Intent().putExtra("fromNotification", true));
		assertTrue(player.isStopped());
		assertEquals(4, host.activity.trackList.getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysIt() throws IOException {
		host.start(null);
		tapRow(3);
		assertEquals("Alarm", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
		assertFalse(host.visible(R.id.play));
		final SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
		assertEquals(host.wavDurationMillis("Audio522784/alarm.wav"), seekBar.getMax());
		// Only whole seconds are shown, so "0:04" means Alarm lasts between 4000 and 4999 ms.
		assertEquals("0:04", host.text(R.id.time_total));
		// After 2100 ms the elapsed time reads 2 s, because the remainder is dropped.
		host.advance(2100);
		assertEquals("0:02", host.text(R.id.time_current));
		assertTrue(host.activity.trackList.findViewHolderForAdapterPosition(3).itemView.isActivated());
		assertFalse(host.activity.trackList.findViewHolderForAdapterPosition(0).itemView.isActivated());
	}

	@Test
	public void pauseStopsAndBlinksThenPlayResumes() {
		host.start(null);
		tapRow(3);
		host.advance(1000);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(host.visible(R.id.play));
		final int position = player.getCurrentPosition();
		boolean hidden = false;
		boolean shownAgain = false;
		// Four half-second steps, 2 s in all, must catch the elapsed time both hidden and shown
		// again.
		for (int tick = 0; tick < 4; tick++) {
			host.advance(500);
			hidden |= !host.visible(R.id.time_current);
			shownAgain |= hidden && host.visible(R.id.time_current);
		}
		assertTrue("the elapsed time blinks on and off", hidden && shownAgain);
		assertEquals(position, player.getCurrentPosition());

		click(R.id.play);
		assertTrue(player.isPlaying());
		// The 100 ms margin is the tolerance allowed around the paused position.
		assertTrue("resumed where it paused", Math.abs(player.getCurrentPosition() - position) < 100);
		assertEquals("Alarm", player.getCurrentItem().title);
		assertTrue(host.visible(R.id.time_current));
	}

	@Test
	public void stopFromTheMenuResetsTheControls() {
		host.start(null);
		host.advance(1000);
		// clickMenuItem invokes the activity's menu handling for the stop item.
		shadowOf(host.activity).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(player.isStopped());
		assertEquals(0, ((SeekBar) host.activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", host.text(R.id.time_current));
		assertTrue(host.visible(R.id.play));
	}

	@Test
	public void previousAndNextFollowThePlayOrder() {
		host.start(null);
		// Without shuffle the order is the list's own: Chime, then Bell.
		click(R.id.next);
		assertEquals("Bell", player.getCurrentItem().title);
		assertTrue(host.activity.trackList.findViewHolderForAdapterPosition(1).itemView.isActivated());
		click(R.id.prev);
		assertEquals("Chime", player.getCurrentItem().title);

		// shuffled, the order of play is the shuffled one
		click(R.id.indicator_shuffle);
		// The shuffled order is replaced once shuffle is on, which fixes it for the test. From
		// Chime, index 0 at place 1, next goes to place 2, which is index 3, Alarm; two steps back
		// reach place 0, index 2, Beep.
		player.getPlaylist().shuffledOrder = java.util.Arrays.asList(2, 0, 3, 1);
		click(R.id.next);
		assertEquals("Alarm", player.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Beep", player.getCurrentItem().title);
		assertTrue(host.activity.trackList.findViewHolderForAdapterPosition(2).itemView.isActivated());
	}

	@Test
	public void previousAndNextOnlyMoveTheSelectionWhenTheServiceHasAnotherPlaylist() {
		host.start(null);
		// A separate playlist is given to the service, so the service no longer holds the screen's
		// playlist.
		final Playlist other = new Playlist.PlaylistBuilder("other", host.app).build();
		player.setPlaylist(other);
		click(R.id.next);
		assertSame(other, player.getPlaylist());
		// The rows are rebound so the moved selection shows as the activated row.
		host.activity.trackList.getAdapter().notifyDataSetChanged();
		host.pump();
		assertTrue(host.activity.trackList.findViewHolderForAdapterPosition(1).itemView.isActivated());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		host.start(null);
		tapRow(3);
		final SeekBar seekBar = (SeekBar) host.activity.findViewById(R.id.seekbar);
		// The listener is called the way the seek bar calls it, with fromUser true, as in a drag
		// to 3000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals(3000, player.getCurrentPosition());
		assertEquals("0:03", host.text(R.id.time_current));
	}

	@Test
	public void endOfATrackFollowsTheRepeatMode() throws IOException {
		host.start(new Intent().putExtra("AutoPlayTrack", 3));
		final int alarm = host.wavDurationMillis("Audio522784/alarm.wav");
		// Alarm is the last track and repeat is off, so its end stops playback.
		host.advance(alarm + 100);
		assertTrue("after the last track playback stops", player.isStopped());

		tapRow(2);
		// One click sets ONE_TRACK, a second sets ALL_TRACKS, and a third turns repeat off again,
		// as the later steps show.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		host.advance(host.wavDurationMillis("Audio522784/beep.wav") + 100);
		assertEquals("Beep", player.getCurrentItem().title);
		assertTrue(player.isPlaying());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		tapRow(3);
		// With ALL_TRACKS the end of the last track wraps round to the first.
		host.advance(alarm + 100);
		assertEquals("Chime", player.getCurrentItem().title);
		assertTrue(player.isPlaying());

		click(R.id.indicator_repeat);
		tapRow(0);
		// The extra 100 ms takes the clock past the end of the track.
		host.advance(host.wavDurationMillis("Audio522784/chime.wav") + 100);
		assertEquals("with repeat off the next track plays", "Bell", player.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatAreSetShownAndKept() {
		host.start(null);
		final ImageButton shuffle = (ImageButton) host.activity.findViewById(R.id.indicator_shuffle);
		// The expected idle tint is the toolbar theme's control colour, read through a context
		// themed with the toolbar_theme attribute, with 0 when the theme has none.
		final int idle = ThemeResolver.getIconColor(ThemeResolver.createThemedContext(host.activity,
				ThemeResolver.resolveResourceId(host.activity, R.attr.toolbar_theme)), 0);
		assertEquals(new PorterDuffColorFilter(idle, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Turning shuffle on moves the tint away from the idle colour.
		assertNotEquals(new PorterDuffColorFilter(idle, PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) host.activity
				.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		shadowOf(host.activity).clickMenuItem(R.id.repeat_mode_all);
		// The menu is rebuilt so its checked states show the current modes.
		host.activity.invalidateOptionsMenu();
		host.pump();
		final Toolbar toolbar = (Toolbar) host.activity.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());

		host.controller.pause().stop().destroy();
		player.onStartCommand(new Intent(player.getStopAction()), 0, 0);
		// With the service's playlist cleared, the new launch must still bring back both modes.
		player.setPlaylist(null);
		host.start(null);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheError() throws IOException {
		final AssetFileDescriptor bell = host.app.getAssets().openFd("Audio522784/bell.wav");
		// The exception is keyed by Bell's own source, so only that track fails to open.
		ShadowMediaPlayer.addException(Host.source(bell), new IOException("damaged"));
		bell.close();
		host.start(null);
		tapRow(1);
		assertEquals("Unable to play Bell", host.text(R.id.track_title));
		assertTrue(player.isStopped());
	}

	@Test
	public void playingRunsInTheForegroundAndTheNotificationReopensTheScreen() {
		host.start(null);
		final Notification notification = shadowOf(player).getLastForegroundNotification();
		assertEquals("Chime", notification.extras.getString(Notification.EXTRA_TITLE));
		// getSavedIntent gives the intent held inside the notification's PendingIntent.
		final Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio522784.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		host.advance(1000);
		final int position = player.getCurrentPosition();
		host.start(reopen);
		assertTrue(player.isPlaying());
		// Reopening must not restart the track: its position can only have moved forward.
		assertTrue("nothing started over", player.getCurrentPosition() >= position);
		assertEquals("Chime", host.text(R.id.track_title));
		assertTrue(host.visible(R.id.pause));
	}
}
