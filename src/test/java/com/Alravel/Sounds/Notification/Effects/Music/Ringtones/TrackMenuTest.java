/*
 * Drives the track context menu and the options menu through the real screen. A menu is built by
 * asking a laid-out row to fill a ContextMenuBuilder, then an item is picked by title and handed
 * to onContextItemSelected. The tests check dialogs, toasts, started activities and services, the
 * broadcasts from the ringtone service, and rows in the media provider. Loopback HTTP servers on
 * free ports stand in for remote status pages and web sounds. setUp takes the player service
 * before the screen starts and marks external storage as mounted, so each test only changes what
 * it checks.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track context menu's jobs and the options menu's share, through the real screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

	private Host host;
	private AudioService player;

	@Before
	public void setUp() {
		host = new Host();
		// The tests edit items of this service's playlist to change what a menu choice acts on.
		player = host.service(AudioService.class.getName());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private ContextMenu contextMenu(int position) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
		// The row must already be laid out; for a position with no view holder this call fails
		// with a NullPointerException.
		host.activity.trackList.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private MenuItem item(ContextMenu menu, String title) {
		for (int index = 0; index < menu.size(); index++) {
			if (title.equals(menu.getItem(index).getTitle().toString())) {
				return menu.getItem(index);
			}
		}
		// A missing entry fails with its title, not with a null item further on.
		throw new AssertionError("no " + title + " in the menu");
	}

	private void choose(int position, String title) {
		host.activity.onContextItemSelected(item(contextMenu(position), title));
		// Pumps right after the choice so that dialogs, toasts and started work are visible to the
		// checks that follow.
		host.pump();
	}

	private void allowWriteSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package; the screen reads it when
		// deciding whether to ask for settings access.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private TextView infoText(int id) {
		// Returns null while the latest dialog is still the progress dialog, which is why the
		// waits below poll it.
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void theMenuOffersTheTrackActions() {
		host.start(null);
		ContextMenu menu = contextMenu(1);
		assertEquals("Bell", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
		final List<String> titles = new ArrayList<>();
		for (int index = 0; index < menu.size(); index++) {
			titles.add(menu.getItem(index).getTitle().toString());
		}
		assertEquals(java.util.Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
				"Set as alarm sound", "Share"), titles);

		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		menu = contextMenu(1);
		// Without a phone, the ringtone entry is left out, leaving four items.
		assertEquals("no ringtone without a phone", 4, menu.size());
	}

	@Test
	public void trackInfoShowsWhatTheMetadataSays() throws Exception {
		host.start(null);
		choose(0, "Track info");
		host.pumpUntil(() -> infoText(R.id.title_text) != null);
		assertEquals("Chime", infoText(R.id.title_text).getText().toString());
		assertEquals("A high fading tone", infoText(R.id.description_text).getText().toString());
		// A plain asset with no artist hides both the stream status and the artist heading.
		assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, infoText(R.id.artist_heading).getVisibility());

		// the new screen restores its own dialog with the same content when it is recreated
		host.controller.recreate();
		// Recreating makes a new activity instance, so the host's reference has to be replaced
		// before the dialog checks.
		host.activity = (Audio522784) host.controller.get();
		host.pump();
		assertSame(host.activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Chime", infoText(R.id.title_text).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the next track's info shows that track, and the progress dialog is gone
		host.activity.onContextItemSelected(item(contextMenu(1), "Track info"));
		// Captured right after the choice and before any pump, while the progress dialog is still
		// the latest one.
		final Dialog progress = ShadowDialog.getLatestDialog();
		host.pumpUntil(() -> infoText(R.id.title_text) != null);
		assertEquals("Bell", infoText(R.id.title_text).getText().toString());
		assertFalse(progress.isShowing());

		// a live stream's status comes from its server's 7.html page
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Read as traced by the checks below: 12 listeners, 1 for online, peak 40, maximum
			// 100, 9 unique, 128 kbps, and the rest, comma included, as the song title.
			final byte[] page = "<html><body>12,1,40,100,9,128,Evening, live</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(page);
			}
		});
		server.start();
		try {
			final AudioItem live = player.getPlaylist().getItem(2);
			live.type = AudioItem.Type.LIVE;
			// The status page is fetched from the same host and port as the stream.
			live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			choose(2, "Track info");
			host.pumpUntil(() -> infoText(R.id.shoutcast_text) != null);
			final String lineSeparator = System.getProperty("line.separator");
			// The track title and the stream's song title are joined by a blank line.
			assertEquals("Beep" + lineSeparator + lineSeparator + "Evening, live", infoText(R.id.title_text).getText().toString());
			assertEquals("Station is online" + lineSeparator + "Listeners: 12 (9 unique)" + lineSeparator
					+ "Peak listeners: 40" + lineSeparator + "Maximum listeners: 100" + lineSeparator + "Bitrate: 128 kbps",
					infoText(R.id.shoutcast_text).getText().toString());
		} finally {
			// Stopped in finally so the port is freed even when a check fails.
			server.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		host.start(null);
		// a status server that takes the request and never answers
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final AudioItem live = player.getPlaylist().getItem(1);
		live.type = AudioItem.Type.LIVE;
		live.uri = "http://127.0.0.1:" + silent.getLocalPort() + "/stream";
		host.activity.onContextItemSelected(item(contextMenu(1), "Track info"));
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertNotNull(host.activity.trackInfoTask);
		final MetadataTask task = host.activity.trackInfoTask;
		progress.cancel();
		host.pump();
		assertTrue(task.isCancelled());
		assertNull(host.activity.trackInfoTask);
		// The latest dialog is still the cancelled progress dialog, so no info dialog opened after
		// it.
		assertSame("no track info follows", progress, ShadowDialog.getLatestDialog());
		silent.close();
	}

	private List<String> setResults() {
		final List<String> results = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the last segment of the action, for example RINGTONE_SET or ERROR.
				results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter("RINGTONE_SET", "ERROR"));
		return results;
	}

	@Test
	public void settingANotificationSoundAsksForAccessThenCopiesAndSetsIt() throws Exception {
		host.start(null);
		final List<String> results = setResults();
		allowWriteSettings(false);

		// declining the settings step clears the request
		choose(1, "Set as notification sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		allowWriteSettings(true);
		host.activity.onActivityResult(50, 0, null);
		host.pump();
		assertNull(shadowOf(host.activity).getLastRequestedPermission());

		allowWriteSettings(false);
		choose(1, "Set as notification sound");
		final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set sounds, allow this app to modify system settings.",
				((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// Accepting the dialog opens the system's write-settings screen for this package, and
		// waits for its result.
		final Intent settings = shadowOf(host.activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.getDataString());

		allowWriteSettings(true);
		// Once access is allowed, the returning result moves on to asking for storage permission;
		// granting it lets the service copy the track and set it.
		shadowOf(host.activity).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.activity.onRequestPermissionsResult(shadowOf(host.activity).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.pump();

		assertEquals(java.util.Arrays.asList("RINGTONE_SET"), results);
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("bell.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
		}
		try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
			final byte[] bytes = new byte[30000];
			int length = 0;
			// Reads until read returns 0 or less; the buffer is larger than the expected length,
			// so the whole copy fits.
			for (int count; (count = copy.read(bytes, length, bytes.length - length)) > 0; ) {
				length += count;
			}
			assertEquals("the whole sound is copied", 24044, length);
		}
	}

	@Test
	public void aWebSoundThatAnswers404EndsInErrorAndLeavesNoRow() throws Exception {
		host.start(null);
		final List<String> results = setResults();
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			final AudioItem web = player.getPlaylist().getItem(3);
			web.type = AudioItem.Type.WEB;
			web.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.wav";
			choose(3, "Set as alarm sound");
			host.pumpUntil(() -> !results.isEmpty());
		} finally {
			server.stop(0);
		}
		assertEquals(java.util.Arrays.asList("ERROR"), results);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			// The external audio table has no rows, so nothing created while the download failed
			// was left behind.
			assertEquals("no empty sound is left", 0, rows.getCount());
		}
	}

	@Test
	public void theRationaleIsShownAfterARefusalAndCancellingItClearsTheRequest() {
		host.start(null);
		allowWriteSettings(true);
		// Asking for a rationale makes the screen explain before it requests the permission.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(3, "Set as alarm sound");
		final AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set sounds, allow this app to save files to storage.",
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// The permission request carries request code 3, and the refusal below is answered with
		// that same code.
		assertEquals(3, shadowOf(host.activity).getLastRequestedPermission().requestCode);
		host.activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		host.pump();
		assertNull("nothing is set after a refusal", shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void eachCheckOfSettingASoundShowsItsToast() {
		host.start(null);
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(0, "Set as alarm sound");
		// Each check stops the job before any service starts, and each shows its own toast.
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		player.getPlaylist().getItem(0).type = AudioItem.Type.LIVE;
		choose(0, "Set as alarm sound");
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		final ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
		// Items made by hand with these group and item ids reach the handler without coming from a
		// row's menu.
		host.activity.onContextItemSelected(menu.add(1, 2, 0, "Set as ringtone"));
		assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
		host.activity.onContextItemSelected(menu.add(3, 9, 0, "Set as alarm sound"));
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
		host.pump();
		// None of the checks above let the setting reach the ringtone service.
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void shareSendsTheListeningToText() {
		host.start(null);
		final AudioItem web = player.getPlaylist().getItem(2);
		web.artist = "Tone maker";
		web.extraInfo = "Live";
		web.uri = "https://example.org/beep.mp3";
		choose(2, "Share");
		Intent share = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The artist and the extra info go in parentheses, and the URI follows the title.
		assertEquals("Listening to Beep (Tone maker, Live) https://example.org/beep.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(host.activity).clickMenuItem(R.id.share);
		share = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(host.activity).clickMenuItem(R.id.stop);
		host.pump();
		// With the player stopped and no current track, sharing falls back to the fixed text
		// checked below.
		player.getPlaylist().setCurrentIndex(-1);
		shadowOf(host.activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Ringtones", shadowOf(host.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		host.start(null);
		shadowOf(host.activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void statusPageParsing() {
		// Fields are read by position: first the current listeners, then online, and the fifth is
		// unique listeners; everything after the sixth comma is the song title, commas and all.
		final StreamInfo info = RemoteMetadataTask.parseStatusPage("<html><body>3,0,5,50,2,64,A, B</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.online);
		assertEquals(2, info.uniqueListeners);
		assertEquals("A, B", info.getSongTitle());
		// Fewer than seven fields, or a first field that is not a number, gives the shared empty
		// instance.
		assertSame("a short page", StreamInfo.empty(), RemoteMetadataTask.parseStatusPage("<html><body>3,1,5</body></html>"));
		assertSame("a malformed page", StreamInfo.empty(), RemoteMetadataTask.parseStatusPage("<body>x,1,5,50,2,64,T</body>"));
	}

	/**
	 * Builds the filter for the ringtone service's results, with DEFAULT added so broadcasts
	 * carrying that category still match.
	 */
	private static IntentFilter filter(String... results) {
		final IntentFilter filter = new IntentFilter();
		for (String result : results) {
			filter.addAction("com.Alravel.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService." + result);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
}
