/*
 * Holds a playlist's settings and tracks plus the current index, and maps between list indexes and
 * play positions. While shuffling with an order that fits the list, position p plays index
 * shuffledOrder[p]; otherwise position and index are equal. advance and moveToPrevious walk
 * positions and store the index they land on. Playlists come from PlaylistBuilder, which can fill
 * metadata on a worker thread, or from a PlaylistFile, whose JSON round-trips through toJson and
 * the file constructor.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * An ordered list of tracks with the play order rules: the current index, the shuffled order
 * and the repeat mode. folder is the asset folder of bundled tracks; id identifies the playlist
 * across rebuilds.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum PlaylistCreationMode { AUTOMATIC }

	/** MANUAL is a user's next; COMPLETION is the end of a track. */
	enum AdvanceTrigger { MANUAL, COMPLETION }

	String id;
	String title;
	String description;
	String folder;
	Context context;
	int volumePercentage = 100;
	String audioModeTitle;
	String settings;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
	String activityClassName;
	List<AudioItem> items = new ArrayList<>();
	List<Integer> shuffledOrder = new ArrayList<>();
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; every setter here stores either -1 or an index that is in range
	 * at the time it is stored.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder builder) {
		// Without an explicit id the asset path becomes the id, so rebuilding from the same path
		// gives a playlist that isSameAs the old one.
		id = (builder.id != null) ? builder.id : builder.path;
		title = builder.title;
		folder = folderOf(builder.path);
		context = builder.context;
		volumePercentage = builder.volumePercentage;
		audioModeTitle = builder.audioModeTitle;
		settings = builder.settings;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		creationMode = builder.creationMode;
		activityClassName = builder.activityClassName;
		// The builder's tracks are copied into this list, so later additions to the builder do not
		// reach this playlist.
		items.addAll(builder.items);
		// A shuffling playlist built here gets a new order, while one restored from a file keeps
		// its saved order.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/** A playlist as a saved file holds it. */
	Playlist(PlaylistFile file, Context context) {
		final JSONObject data = file.data;
		this.context = context;
		// toJson's put with a null value drops the key, and optString then returns the null
		// fallback, so null fields survive the round trip.
		id = data.optString("id", null);
		title = data.optString("title", null);
		description = data.optString("description", null);
		folder = data.optString("folder", "");
		volumePercentage = data.optInt("volumePercentage", 100);
		audioModeTitle = data.optString("audioModeTitle", null);
		settings = data.optString("settings", null);
		// valueOf throws IllegalArgumentException for a name outside the enum, so a file with an
		// unknown mode fails this constructor.
		repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
		shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		creationMode = PlaylistCreationMode.valueOf(
				data.optString("creationMode", PlaylistCreationMode.AUTOMATIC.name()));
		activityClassName = data.optString("activityClassName", null);
		final JSONArray savedItems = data.optJSONArray("items");
		for (int index = 0; (savedItems != null) && (index < savedItems.length()); index++) {
			final JSONObject savedItem = savedItems.optJSONObject(index);
			final AudioItem item = new AudioItem();
			// optString without a fallback reads a missing key as an empty string.
			item.title = savedItem.optString("title");
			item.artist = savedItem.optString("artist");
			item.featuredArtist = savedItem.optString("featuredArtist");
			item.extraInfo = savedItem.optString("extraInfo");
			item.uri = savedItem.optString("uri");
			item.description = savedItem.optString("description");
			item.type = AudioItem.Type.fromName(savedItem.optString("type"));
			items.add(item);
		}
		final JSONArray savedOrder = data.optJSONArray("shuffledOrder");
		for (int index = 0; (savedOrder != null) && (index < savedOrder.length()); index++) {
			shuffledOrder.add(savedOrder.optInt(index));
		}
		// This runs last, after the items are filled, so the saved index is checked against the
		// restored list; an out-of-range index becomes -1.
		setCurrentIndex(data.optInt("currentIndex", -1));
	}

	private JSONObject toJson() throws JSONException {
		final JSONObject data = new JSONObject();
		data.put("id", id).put("title", title).put("description", description).put("folder", folder)
				.put("volumePercentage", volumePercentage).put("audioModeTitle", audioModeTitle)
				.put("settings", settings).put("repeatMode", repeatMode.name())
				.put("shuffleMode", shuffleMode.name()).put("creationMode", creationMode.name())
				.put("activityClassName", activityClassName).put("currentIndex", currentIndex)
				.put("shuffledOrder", new JSONArray(shuffledOrder));
		final JSONArray savedItems = new JSONArray();
		for (AudioItem item : items) {
			savedItems.put(new JSONObject().put("title", item.title).put("artist", item.artist)
					.put("featuredArtist", item.featuredArtist).put("extraInfo", item.extraInfo)
					.put("uri", item.uri).put("description", item.description)
					.put("type", item.type.name().toLowerCase()));
		}
		return data.put("items", savedItems);
	}

	/** "Audio522784/playlist_0" keeps its tracks in the asset folder "Audio522784". */
	private static String folderOf(String path) {
		// "a/b/playlist" gives "a/b". A path with no slash, with a slash only at position 0, or
		// null gives "".
		final int slash = (path != null) ? path.lastIndexOf('/') : -1;
		return (slash > 0) ? path.substring(0, slash) : "";
	}

	int size() {
		return items.size();
	}

	boolean isSameAs(Playlist other) {
		return (other != null) && EqualityHelper.areEqual(id, other.id);
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getItemUri(int index) {
		final AudioItem item = getItem(index);
		// Returns "" rather than null for an index with no track.
		return (item != null) ? item.uri : "";
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** An index outside the list clears the current track. */
	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts as current, not even when no track is current.
		return (index != -1) && (index == currentIndex);
	}

	/** The play order in force: the shuffled order while shuffling, if it fits the list. */
	private List<Integer> playOrder() {
		// An order whose size differs from the list is ignored, and positions then equal indexes;
		// this also keeps indexAt from reading past the order's end.
		return ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffledOrder != null)
				&& (shuffledOrder.size() == size())) ? shuffledOrder : null;
	}

	private int indexAt(int position) {
		final List<Integer> order = playOrder();
		// With order [2, 0, 1], position 0 plays index 2.
		return (order != null) ? order.get(position) : position;
	}

	private int positionOf(int index) {
		final List<Integer> order = playOrder();
		// This is the inverse of indexAt: with [2, 0, 1], index 0 is at position 1. An index
		// missing from the order gives -1.
		return (order != null) ? order.indexOf(index) : index;
	}

	/**
	 * Moves to the next track in play order. Without a current track that is the first one. At
	 * the end of a track with ONE_TRACK the track stays. After the last track only ALL_TRACKS
	 * starts over; otherwise nothing moves and false is returned.
	 */
	boolean advance(AdvanceTrigger trigger) {
		if (size() == 0) {
			return false;
		}
		if (currentIndex == -1) {
			// With no current track the first position is used, which while shuffling is
			// shuffledOrder[0], not index 0.
			currentIndex = indexAt(0);
			return true;
		}
		if ((trigger == AdvanceTrigger.COMPLETION) && (repeatMode == RepeatMode.ONE_TRACK)) {
			// Returns true with the index unchanged, so the same track plays again; a MANUAL
			// advance still moves on.
			return true;
		}
		// With order [2, 0, 1] and current index 0, position 1 + 1 = 2 gives next index 1; from
		// index 1, position 3 is past the end.
		int position = positionOf(currentIndex) + 1;
		if (position >= size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// On false the current index stays on the last track.
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first, only ALL_TRACKS wraps. */
	void moveToPrevious() {
		if (size() == 0) {
			return;
		}
		// Without a current track this goes to the first position; from position 0 it reaches -1,
		// which is handled below.
		int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
		if (position < 0) {
			// Outside ALL_TRACKS, going back from the first track stays on it.
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? size() - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	/** A new random order holding every index once. */
	void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int index = 0; index < size(); index++) {
			order.add(index);
		}
		// currentIndex is not touched, so the current track stays current at whatever position it
		// lands on.
		Collections.shuffle(order);
		shuffledOrder = order;
	}

	/**
	 * Marks the start of an exchange of playlists with the service. Exchanges run on the main
	 * thread one at a time, so there is nothing to hold.
	 */
	static void beginSync() {
	}

	/** Expanding reads the tracks' own metadata, which for remote tracks needs the network. */
	static boolean isExpandable(Context context) {
		final ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
		// getActiveNetworkInfo is null with no default network, and the network must be connected,
		// not just connecting.
		return (network != null) && network.isConnected();
	}

	/**
	 * Builds a playlist from the track arrays: at once (addTracks, build), or on a worker
	 * thread with each track's own metadata filling what the arrays leave empty (setData,
	 * generate), which cancel stops between tracks.
	 */
	static class PlaylistBuilder {

		enum BuilderState { LOADING, GENERATING, FROM_RESOURCES }

		final Context context;
		String id;
		String path;
		String title;
		int volumePercentage = 100;
		String audioModeTitle;
		String settings;
		PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClassName;
		/**
		 * volatile because generate runs on a worker thread while other threads read the state.
		 */
		volatile BuilderState state = BuilderState.LOADING;
		/**
		 * Set by cancel from another thread and read between tracks in generate.
		 */
		private volatile boolean cancelled;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Rows 0 to 3 hold files, titles, descriptions and types; the files row sets the track
		 * count.
		 */
		private String[][] data;

		PlaylistBuilder(Context context) {
			this(null, context);
		}

		/** The id of a playlist built from a path is that path. */
		PlaylistBuilder(String id, Context context) {
			this.id = id;
			// path drives both the default id and the asset folder that folderOf derives from it.
			this.path = id;
			this.context = context;
		}

		Playlist build() {
			return new Playlist(this);
		}

		void addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// files sets the count, and shorter or null side arrays give "" for the entries they
			// lack.
			for (int index = 0; index < files.length; index++) {
				items.add(createItem(index, files, titles, descriptions, types));
			}
		}

		PlaylistBuilder setData(String[] files, String[] titles, String[] descriptions, String[] types) {
			data = new String[][]{files, titles, descriptions, types};
			return this;
		}

		/** The playlist, or null when cancelled or when there are no tracks. */
		Playlist generate() {
			state = BuilderState.GENERATING;
			// Without setData the loop does nothing, and only tracks already added through
			// addTracks count.
			for (int index = 0; (data != null) && (index < data[0].length); index++) {
				// Checked once per track, so a cancel takes effect only after the current track's
				// metadata read finishes.
				if (cancelled) {
					return null;
				}
				final AudioItem item = createItem(index, data[0], data[1], data[2], data[3]);
				readMetadata(item);
				items.add(item);
			}
			// Checked again after the loop, since a cancel during the last track's read would
			// otherwise still build a playlist.
			return (cancelled || items.isEmpty()) ? null : build();
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		private static AudioItem createItem(int index, String[] files, String[] titles,
				String[] descriptions, String[] types) {
			final AudioItem item = new AudioItem();
			item.uri = files[index];
			item.title = valueAt(titles, index);
			item.description = valueAt(descriptions, index);
			item.type = AudioItem.Type.fromName(valueAt(types, index));
			return item;
		}

		private static String valueAt(String[] values, int index) {
			// valueAt(["a"], 1) gives "" because index 1 is past the end.
			return ((values != null) && (index < values.length) && (values[index] != null)) ? values[index] : "";
		}

		/** Fills an empty title or artist from the track's metadata; a live stream has none. */
		private void readMetadata(AudioItem item) {
			// Only live tracks, and tracks with both title and artist already set, skip the read.
			if (item.type.isLive() || ((item.title.length() > 0) && (item.artist.length() > 0))) {
				return;
			}
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				if (item.isAsset()) {
					// The descriptor's offset and length bound the track within the file that
					// holds it, under the folder derived from the builder's path.
					final AssetFileDescriptor descriptor = context.getAssets().openFd(item.assetPath(folderOf(path)));
					try {
						retriever.setDataSource(descriptor.getFileDescriptor(),
								descriptor.getStartOffset(), descriptor.getLength());
					} finally {
						// The retriever does not need the descriptor once setDataSource returns,
						// so it is closed at once.
						descriptor.close();
					}
				} else {
					// Remote tracks are read over the network with no extra headers.
					retriever.setDataSource(item.uri, new HashMap<String, String>());
				}
				final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				// Array values win: metadata fills only blanks, and a null from the file leaves
				// the blank as it is.
				if ((item.title.length() == 0) && (title != null)) {
					item.title = title;
				}
				if ((item.artist.length() == 0) && (artist != null)) {
					item.artist = artist;
				}
			} catch (IOException | RuntimeException e) {
				// the track keeps what the arrays give
			} finally {
				MetadataTask.release(retriever);
			}
		}
	}

	/**
	 * A playlist saved as a small JSON document in the app's files folder, with the time it was
	 * saved. INTERRUPTED cancels a load; FAILED marks a file that could not be read or written.
	 */
	static class PlaylistFile {

		enum FileState { LOADING, SAVING, INTERRUPTED, FAILED }

		/**
		 * volatile so that INTERRUPTED, set on another thread, stops load's read loop.
		 */
		volatile FileState state;
		long datetimeLastSaved;
		/**
		 * Set by load and read by the Playlist file constructor; it stays null when a load is
		 * interrupted.
		 */
		private JSONObject data;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			try {
				final InputStream input = context.openFileInput(filename);
				final ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					// The interruption check comes first in the loop condition, so no further read
					// starts after INTERRUPTED.
					for (int count; !isCancelled() && ((count = input.read(buffer)) != -1); ) {
						text.write(buffer, 0, count);
					}
				} finally {
					input.close();
				}
				// An interrupted load leaves data and the saved time unset and throws nothing, and
				// state stays INTERRUPTED.
				if (!isCancelled()) {
					data = new JSONObject(text.toString("UTF-8"));
					// getLong throws JSONException when "saved" is missing, so such a file counts
					// as damaged and FAILED.
					datetimeLastSaved = data.getLong("saved");
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Damaged playlist file " + filename, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = FileState.SAVING;
			try {
				final long now = System.currentTimeMillis();
				// The save time goes into the JSON as "saved", which is what load reads back into
				// datetimeLastSaved.
				final byte[] text = playlist.toJson().put("saved", now).toString().getBytes("UTF-8");
				// MODE_PRIVATE replaces any earlier file of that name.
				final OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					output.write(text);
				} finally {
					output.close();
				}
				// Set only after the write and close succeed, so a failed save keeps the earlier
				// time.
				datetimeLastSaved = now;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("Unable to write playlist file " + filename, e);
			} catch (IOException e) {
				state = FileState.FAILED;
				throw e;
			}
		}

		boolean isCancelled() {
			return state == FileState.INTERRUPTED;
		}
	}
}
