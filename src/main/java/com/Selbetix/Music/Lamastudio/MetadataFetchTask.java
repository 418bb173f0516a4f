/*
 * Fetches a stream server's status page in the background and turns it into a TrackInfo.
 * doInBackground stores the stream URI and a failure code in fields, and onPostExecute reads them
 * back on the main thread to report a bad page before it delivers a result. fetchStatusPage does
 * the HTTP work and parseStatusPage splits the fields, and a failure in either becomes a null
 * result.
 */
package com.Selbetix.Music.Lamastudio;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page of a stream server, scheme://host:port/7.html of the stream's
 * URI. Its body holds "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title", and the song title may itself hold commas. A page that can't be
 * read is reported to a MetadataFetchTask.Listener through onBadHtml, with the stream's URI and
 * -1 (not fetched) or -3 (not in that format), and TrackInfo.empty() is delivered instead.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {

	public interface Listener extends TrackInfoTask.Listener {
		void onResult(TrackInfo track);

		void onBadHtml(String streamUri, int badPageCode);

		@Override
		default void onTrackInfoLoaded(final TrackInfo trackInfo) {
			onResult(trackInfo);
		}
	}

	// Some servers answer only browsers with the status page.
	private static final String USER_AGENT =
			"Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	/**
	 * Lazy and DOTALL, so the content of the first body is captured across line breaks.
	 */
	private static final Pattern BODY =
			Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackInfoTask.Listener listener;
	private String streamUri;
	// -1 for a page that could not be fetched, -3 for a page not in the status format.
	private int badPageCode;

	public MetadataFetchTask(final TrackInfoTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(final String... uris) {
		// Only the first URI is used.
		streamUri = uris[0];
		final String page;
		try {
			page = fetchStatusPage(streamUri);
		} catch (Exception e) {
			// Every failure counts as not fetched: a malformed URI, a timeout or a reply other
			// than 200.
			badPageCode = -1;
			return null;
		}
		final TrackInfo trackInfo = parseStatusPage(page);
		if (trackInfo == null) {
			badPageCode = -3;
		}
		return trackInfo;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfo == null) {
			// Only a MetadataFetchTask.Listener hears of the failure; a plain
			// TrackInfoTask.Listener just receives the empty TrackInfo.
			if (listener instanceof Listener) {
				((Listener) listener).onBadHtml(streamUri, badPageCode);
			}
			trackInfo = TrackInfo.empty();
		}
		listener.onTrackInfoLoaded(trackInfo);
	}

	private static String fetchStatusPage(final String streamUri) throws Exception {
		final URI uri = new URI(streamUri);
		final URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPort(), "/7.html");
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// Both timeouts are 15 seconds, so a silent server ends in an exception rather than a
			// background thread that hangs.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The whole body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Null when the page is not in the status format.
	 */
	private static TrackInfo parseStatusPage(final String page) {
		final Matcher matcher = BODY.matcher(page);
		if (!matcher.find()) {
			return null;
		}
		// The limit of 7 leaves every comma after the sixth in the title:
		// "3,1,10,100,8,128,Artist, Song" gives the title "Artist, Song".
		final String[] fields = matcher.group(1).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		final TrackInfo trackInfo = new TrackInfo();
		try {
			// Each numeric field must parse after trimming, or else the whole page counts as not
			// in the status format.
			trackInfo.currentListeners = Integer.parseInt(fields[0].trim());
			trackInfo.serverStatus = Integer.parseInt(fields[1].trim());
			trackInfo.peakListeners = Integer.parseInt(fields[2].trim());
			trackInfo.maxListeners = Integer.parseInt(fields[3].trim());
			trackInfo.uniqueListeners = Integer.parseInt(fields[4].trim());
			trackInfo.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The song title is HTML text.
		trackInfo.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return trackInfo;
	}

}
