/*
 * Takes the stream address, keeps only its scheme and authority, fetches /7.html on that host,
 * strips the markup and splits the body into seven status fields. Any network, parse or number
 * failure gives StreamInfo.empty(), which the base class then hands to the listener.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title".
 */
class RemoteMetadataTask extends MetadataTask<String> {

	RemoteMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		final Uri stream = Uri.parse(urls[0]);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
					+ stream.getEncodedAuthority() + "/7.html").openConnection();
			// Limits of 10 s apply to connecting and to each read; a timeout is an IOException and
			// ends in empty().
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast servers answer 7.html to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final StringBuilder page = new StringBuilder();
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				for (String line; (line = reader.readLine()) != null; ) {
					// readLine drops line breaks, so lines are joined without separators before
					// parsing.
					page.append(line);
				}
			} finally {
				reader.close();
			}
			return parseStatusPage(page.toString());
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The status in a 7.html page, or empty() when the page is short or malformed. */
	static StreamInfo parseStatusPage(String page) {
		// Removes every tag, across lines and in any case, so
		// "<html><body>1,1,5,...</body></html>" leaves only the field list.
		final String body = page.replaceAll("(?is)<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title: "3,1,9,50,7,128,A, B" gives the title
		// "A, B".
		final String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		try {
			final StreamInfo info = new StreamInfo();
			// Each numeric field must be a plain integer after trimming, or the whole page gives
			// empty().
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
	}
}
