/*
 * Playback service for one playlist at a time, with one MediaPlayer per track. onStartCommand
 * turns actions into play, pause, stop, previous and next. playCurrent loads a track, onPrepared
 * starts it, and onCompletion advances the playlist. Every state change goes through setState,
 * which mirrors the state onto the playlist and broadcasts it. The static playlist callbacks reach
 * the live instance through runningService and run their changes on the main looper.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: a bundled track from the assets under the
 * playlist's folder, any other from its address. It is driven by the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, reports through local broadcasts, and runs in the foreground with
 * a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, told of playlists the playlist manager loads or expands. */
	private static volatile AudioService runningService;

	/** Position in milliseconds at which the next prepared track starts. */
	int startOffset;
	/** Set on pause, so a later PLAY of the paused track resumes it instead of starting over. */
	private boolean shouldResume;
	/**
	 * Set through setPlaylist, or swapped by playlistExpanded. PLAY, PREVIOUS and NEXT do nothing
	 * while it is null.
	 */
	private Playlist playlist;
	/**
	 * A new player is built for every track, and the field is null again after releasePlayer.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android 8.0, so they are created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
		// Published so the static playlist callbacks can reach this instance. It is cleared in
		// onDestroy.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		runningService = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing.
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The index is -1 when the intent has none, which means the current track, or the next
			// one when none is current.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && (playlist != null)) {
			playlist.moveToPrevious();
			playCurrent();
		} else if (ACTION_NEXT.equals(action) && (playlist != null) && playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
			playCurrent();
		}
		// With START_NOT_STICKY, a service killed by the system is not restarted automatically.
		return START_NOT_STICKY;
	}

	static void playlistLoaded(Playlist playlist) {
		playlistExpanded(playlist);
	}

	/**
	 * Called on the playlist manager's thread. A service playing an older copy of the playlist
	 * moves to the new one, keeping its track current.
	 */
	static void playlistExpanded(final Playlist newPlaylist) {
		// Posted to the main looper so the service's fields are only changed on the thread that
		// runs onStartCommand and the player callbacks.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = runningService;
				// Only a different object that describes the same playlist is adopted. The same
				// instance and unrelated playlists are ignored.
				if ((service != null) && (service.playlist != null) && (newPlaylist != service.playlist)
						&& service.playlist.isSameAs(newPlaylist)) {
					// Finds the playing track by address. If the track is gone, the new playlist
					// keeps its own current index.
					for (int index = 0; index < newPlaylist.size(); index++) {
						if (AudioItem.matches(newPlaylist.getItem(index), service.currentItem)) {
							newPlaylist.setCurrentIndex(index);
							break;
						}
					}
					// Copied so that readers of playerState on the new object see the service's
					// state.
					newPlaylist.playerState = service.state;
					service.playlist = newPlaylist;
				}
			}
		});
	}

	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}
		// Resuming needs a pause made by pause() and either no index or the paused track's index.
		// For example, PLAY with index 3 while track 3 is paused continues from its position,
		// while index 4 loads track 4 from the start.
		if ((state == PlaybackState.Paused) && shouldResume
				&& ((trackIndex == -1) || playlist.isCurrentIndex(trackIndex))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// An invalid index, including -1, keeps the current track. If there is none yet, the
		// playlist advances once to pick a first track.
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceTrigger.MANUAL);
		}
		playCurrent();
	}

	private void playCurrent() {
		final AudioItem item = playlist.getCurrentItem();
		// The old player is released first, so a missing or failing track leaves no player behind.
		releasePlayer();
		// Null means the playlist has no current track, so playback stops.
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		// The title is shown when set, otherwise the raw address or asset name.
		nowPlayingText = (item.title.length() > 0) ? item.title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// The descriptor is closed once setDataSource returns, whether or not that call
				// threw.
				final AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation finishes later in onPrepared, which starts playback, and the state stays
			// Preparing until then.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", nowPlayingText));
		broadcast(new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"));
		// Each new track posts the notification under the same id, which updates its title.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private Notification buildNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setOngoing(true);
		// Without an activity class name, tapping the notification opens nothing.
		if (playlist.activityClassName != null) {
			final Intent screen = new Intent().setClassName(this, playlist.activityClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier pending
			// intent of this kind.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startOffset applies to every track prepared until it changes. A value of 0 or below
		// starts at the beginning.
		if (startOffset > 0) {
			mediaPlayer.seekTo(startOffset);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist decides whether another track follows. false stops playback.
		if (playlist.advance(Playlist.AdvanceTrigger.COMPLETION)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Stops and reports that the current track cannot be played. */
	private void fail() {
		// nowPlayingText still names the failed track when the message is built, because stop()
		// does not clear it.
		stop();
		broadcast(new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR")
				.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
						getString(R.string.unable_to_play_track, nowPlayingText)));
	}

	private void pause() {
		// Only a playing track can pause. A pause while preparing or stopped is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			shouldResume = true;
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The notification is removed together with the foreground status.
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored onto the playlist so its playerState always matches the service.
			playlist.playerState = newState;
		}
		// PLAYER_TYPE is always 0 from this service.
		broadcast(new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED")
				.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name())
				.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	PlaybackState getState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setShouldResume(boolean shouldResume) {
		this.shouldResume = shouldResume;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	boolean isTrackLoaded() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	/** Milliseconds into the loaded track, or -1 with none loaded. */
	int getCurrentPosition() {
		// The player is only asked while a track is playing or paused, so a Preparing or Stopped
		// service returns -1.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** Length of the loaded track in milliseconds, or -1 with none loaded. */
	int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes over the network rather than from the assets. */
	boolean isStreaming() {
		// Any type other than ASSET counts, so WEB and LIVE tracks both stream. currentItem is not
		// cleared on stop, so the answer still describes the last track.
		return (currentItem != null) && !currentItem.isAsset();
	}

	void seekTo(int position) {
		// A seek with no track loaded is ignored and not broadcast.
		if (isTrackLoaded()) {
			player.seekTo(position);
			broadcast(new Intent("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED")
					.putExtra("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", position));
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, this returns OFF here and SEQUENTIAL for the shuffle mode.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getPlayAction() {
		// These action strings build intents that onStartCommand dispatches.
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}
}
