/*
 * Stands in for the parts of the Android host that Robolectric does not drive by itself, so tests
 * can run the real activity and services together. The constructor clears static state left by
 * earlier tests, registers every bundled sound with the shadow media player, and answers the app's
 * bind requests with single service instances kept in a map. pump then delivers recorded service
 * starts to those same instances and runs the main and worker loopers until nothing more happens.
 * Tests launch the screen with start, move time with advance, and read the screen back with text,
 * visible, describe and screenshot.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: one instance of each service the app starts or
 * binds, its intents and connections delivered, the loopers run, and the shadow media player
 * told what each bundled sound holds.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class name, shared by binds, starts and tests, so state set through
	 * one is seen by all.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Increases with every delivered start, giving each onStartCommand its own id.
	 */
	private int startId;
	/** Robolectric records each bind as a start too: these intents are only ever bound. */
	private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/**
	 * The last intent taken from the started-service queue, kept so an immediate repeat of the
	 * same object can be dropped.
	 */
	private Intent previous;
	ActivityController<? extends Activity> controller;
	Audio522784 activity;

	Host() {
		try {
			// static state of an earlier run in this process
			Audio522784_PlaylistManager.setCurrentPlaylist(null);
			final Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
			registry.setAccessible(true);
			registry.set(null, null);
			// The broadcast singleton is reset so receivers that earlier tests registered against
			// an earlier application are gone.
			final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
			// media sources are told apart by where they start in the asset file
			DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
			for (String name : app.getAssets().list("Audio522784")) {
				final AssetFileDescriptor sound = app.getAssets().openFd("Audio522784/" + name);
				ShadowMediaPlayer.addMediaInfo(source(sound),
						new ShadowMediaPlayer.MediaInfo(wavDurationMillis("Audio522784/" + name), 0));
				sound.close();
			}
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
		// the intents the app binds with: the player's START and PLAY, and the cache service
		final String audio = "com.Alravel.Sounds.Notification.Effects.Music.Ringtones.audio.action.";
		// PLAY is left out here: its starts are real commands, and only a repeat of the same
		// object is skipped.
		bindOnly.add(new Intent.FilterComparison(new Intent(audio + "START", null, app, AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
		for (Intent bind : new Intent[]{new Intent(audio + "START", null, app, AudioService.class),
				new Intent(audio + "PLAY", null, app, AudioService.class), new Intent(app, AudioCacheService.class)}) {
			// Each bind is answered with the binder of the one shared instance, so the app and the
			// tests talk to the same service.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
					service(bind.getComponent().getClassName()).onBind(bind));
		}
	}

	/** The shadow players' key for a bundled sound, as the app opens it. */
	static DataSource source(AssetFileDescriptor sound) {
		return DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
	}

	/** Length of a bundled WAV sound, from its header. */
	int wavDurationMillis(String asset) throws IOException {
		final byte[] header = new byte[44];
		try (InputStream input = app.getAssets().open(asset)) {
			// A read that returns fewer bytes is treated as a short file.
			if (input.read(header) != header.length) {
				throw new IOException("Short WAV file " + asset);
			}
		}
		// In the canonical 44-byte WAV header, bytes 28 to 31 hold the byte rate and bytes 40 to
		// 43 the data size, both little-endian.
		final int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
		// The top byte is shifted as a long so that a size of 2 GiB or more does not turn
		// negative.
		final long dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (long) (header[43] & 0xff) << 24;
		// Example: 352800 data bytes at 88200 bytes per second give 352800 * 1000 / 88200 = 4000
		// ms.
		return (int) (dataSize * 1000 / byteRate);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		return (T) services.computeIfAbsent(className, name -> {
			try {
				// create() runs onCreate once, when the class is first asked for.
				return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Launches the app as its launcher does, with the given extras on the launch intent. */
	Host start(Intent extras) {
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			// Extras are merged into the launcher intent so the activity sees them as launch
			// extras.
			launch.putExtras(extras);
		}
		try {
			// setup() takes the activity through create, start, resume and becoming visible.
			controller = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity = (Audio522784) controller.get();
		pump();
		return this;
	}

	/** Delivers started services' intents and runs the main looper until all is quiet. */
	void pump() {
		// Stops after five rounds in a row with no work, each quiet round sleeping 10 ms so that
		// real threads can act.
		pumpUntil(() -> false, 5);
	}

	void pumpUntil(BooleanSupplier done) {
		// There is no quiet limit: only the condition or the 10 s deadline ends the wait.
		pumpUntil(done, Integer.MAX_VALUE);
	}

	private void pumpUntil(BooleanSupplier done, int quietRounds) {
		// The deadline is wall-clock time, since worker threads and the HTTP server run in real
		// time.
		final long deadline = System.currentTimeMillis() + 10000;
		for (int quiet = 0; (quiet < quietRounds) && !done.getAsBoolean(); ) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the app did not settle in 10 s");
			}
			// an IntentService's worker runs for real: wait until it has handled its queue
			for (Service service : services.values()) {
				if (service instanceof IntentService) {
					shadowOf(workerLooper((IntentService) service)).idle();
				}
			}
			// Measured before idling, so tasks the main looper runs in this round count as work.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Every queued start marks the round busy, even one that is skipped.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
				// the play intent that is started and then bound with is the same object twice
				if (!bindOnly.contains(new Intent.FilterComparison(started)) && (started != previous)) {
					service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
				}
				previous = started;
			}
			// Any work resets the count, so quietRounds counts consecutive quiet rounds.
			quiet = busy ? 0 : quiet + 1;
			if (!busy) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static Looper workerLooper(IntentService service) {
		try {
			final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper) looper.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass on the main looper's clock, as playback and blinking need. */
	void advance(long millis) {
		// idleFor moves the main looper's clock and runs whatever falls due; pump then handles the
		// starts and broadcasts those tasks caused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean visible(int id) {
		final View view = activity.findViewById(id);
		// isShown also needs every ancestor to be visible and the view to be attached.
		return (view != null) && view.isShown();
	}

	/** What the screen shows, as text. */
	String describe() {
		final StringBuilder screen = new StringBuilder();
		screen.append("Title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
		screen.append("Now playing: ").append(text(R.id.track_title))
				.append("  [").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total)).append("]\n");
		final String[] names = {"shuffle", "prev", "play", "pause", "next", "repeat"};
		final int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
		screen.append("Buttons:");
		for (int index = 0; index < ids.length; index++) {
			if (visible(ids[index])) {
				screen.append(' ').append(names[index]);
			}
		}
		screen.append('\n');
		final TrackListAdapter adapter = (TrackListAdapter) activity.trackList.getAdapter();
		for (int index = 0; (adapter != null) && (index < adapter.getItemCount()); index++) {
			// Rows that are not laid out return null and get no current-row marker.
			final View row = activity.trackList.getLayoutManager().findViewByPosition(index);
			screen.append((row != null) && row.isActivated() ? " > " : "   ")
					.append(adapter.getItem(index).title).append(" - ").append(adapter.getItem(index).description).append('\n');
		}
		return screen.toString();
	}

	/** Draws the screen into a PNG file. */
	File screenshot(String name) throws IOException {
		final View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the window must have been laid out.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		final File file = new File("target", name + ".png");
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		return file;
	}
}
