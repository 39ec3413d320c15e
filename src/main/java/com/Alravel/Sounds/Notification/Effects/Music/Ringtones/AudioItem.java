/*
 * Parcelable value for one playlist track: display text, an address or asset name, and a source
 * type. Addresses are compared in normalized form (trimmed, trailing slashes removed, case
 * ignored), which matches and hashCode both use. equals instead compares every field exactly.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is the asset's file name (under the playlist's folder) for a
 * bundled sound, or the address of a file on the web or of a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track's sound comes from; the track type arrays hold these names in lower case. */
	enum Type {
		ASSET, WEB, LIVE;

		boolean isLive() {
			return this == LIVE;
		}

		static Type fromName(String name) {
			// A null or blank name means ASSET. Other names are trimmed and upper-cased, so " web
			// " gives WEB, while an unknown name makes valueOf throw IllegalArgumentException.
			return ((name == null) || (name.length() == 0)) ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * One shared instance is returned by empty(), so changing its fields would change it for every
	 * caller.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	String title = "";
	String artist = "";
	String featuredArtist = "";
	String extraInfo = "";
	String uri = "";
	String description = "";
	Type type = Type.ASSET;

	AudioItem() {
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean hasWebUrl() {
		final String address = normalizeUri(uri).toLowerCase(Locale.US);
		return address.startsWith("http://") || address.startsWith("https://");
	}

	boolean isDownloadable() {
		return hasWebUrl();
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A bundled track's path in the assets: under the playlist's folder when it has one. */
	String assetPath(String folder) {
		// For example, folder "ring" and uri "a.mp3" give "ring/a.mp3".
		return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
	}

	/** An address with surrounding blanks and a trailing slash removed; "" for null. */
	static String normalizeUri(String uri) {
		String normalized = (uri != null) ? uri.trim() : "";
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** True when both items are there and point at the same address, ignoring case. */
	static boolean matches(AudioItem first, AudioItem second) {
		return (first != null) && (second != null)
				&& normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		final AudioItem item = (AudioItem) other;
		return EqualityHelper.areEqual(title, item.title) && EqualityHelper.areEqual(artist, item.artist)
				&& EqualityHelper.areEqual(featuredArtist, item.featuredArtist)
				&& EqualityHelper.areEqual(extraInfo, item.extraInfo) && EqualityHelper.areEqual(uri, item.uri)
				&& EqualityHelper.areEqual(description, item.description) && (type == item.type);
	}

	@Override
	public int hashCode() {
		// The hash uses only the normalized, lower-cased address, so items that are equal always
		// share a hash.
		return normalizeUri(uri).toLowerCase(Locale.US).hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(artist);
		parcel.writeString(featuredArtist);
		parcel.writeString(extraInfo);
		parcel.writeString(uri);
		parcel.writeString(description);
		parcel.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel parcel) {
			final AudioItem item = new AudioItem();
			item.title = parcel.readString();
			item.artist = parcel.readString();
			item.featuredArtist = parcel.readString();
			item.extraInfo = parcel.readString();
			item.uri = parcel.readString();
			item.description = parcel.readString();
			item.type = Type.valueOf(parcel.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
