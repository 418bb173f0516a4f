/*
 * Keeps a track list with a current index and walks it either in order or through a shuffled list
 * of indices, following the repeat mode. Builder and Expander gather AudioItems and hand them to
 * the private constructor, which copies the list and makes a shuffle order when SHUFFLE is set.
 * PlaylistFile saves a playlist as JSON through toJson and reads it back through the JSON
 * constructor, and the public constructor then takes over what was read. The static Random is
 * shared by all instances and is made when first needed by prepare.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with a current position and shuffle and repeat modes. Built by
 * Builder from the resource arrays, by Expander from arrays that name M3U files, or read back
 * from the file a PlaylistFile wrote.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum UpdateType {
		AUTOMATIC, MANUAL
	}

	/**
	 * AUTOMATIC is the advance at the end of a track, MANUAL one asked for by the user.
	 */
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	/**
	 * Shared by every shuffle. Made by prepare.
	 */
	private static Random random;

	public String name;
	public String id;
	public String sourcePath;
	/**
	 * Asset folder of the asset items; "" is the assets root.
	 */
	public String folder = "";
	public String ownerClassName;
	public String description;
	public String artwork;
	public String genre;
	public long createdTime;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public UpdateType updateType = UpdateType.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Index of the current item, -1 for none.
	 */
	public int position = -1;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Item indices in the order SHUFFLE mode plays them.
	 */
	public ArrayList<Integer> shuffleOrder;
	/**
	 * toJson does not write this field, so a playlist rebuilt from a file starts as Stopped.
	 */
	public AudioService.State state = AudioService.State.Stopped;

	/**
	 * The new playlist starts with no current item, since position stays -1.
	 */
	private Playlist(final Builder builder) {
		id = builder.id;
		name = builder.name;
		ownerClassName = builder.ownerClassName;
		description = builder.description;
		artwork = builder.artwork;
		genre = builder.genre;
		createdTime = builder.createdTime;
		updateType = builder.updateType;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		// Resource playlists keep their assets in the folder named by the id's part before '/'.
		if (builder.source == Builder.Source.RESOURCES && id != null && id.indexOf('/') >= 0) {
			// For the id "rock/classics" the folder is "rock"; an id with no '/' keeps the root
			// "".
			folder = id.substring(0, id.indexOf('/'));
		}
		// A copy, so later changes to the builder's list do not reach this playlist.
		items = new ArrayList<AudioItem>(builder.items);
		// The order is made after the items are copied, because shuffle sizes it from this
		// playlist's items.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/**
	 * Rebuilds the playlist that file has read. The context is not needed for that.
	 */
	public Playlist(final PlaylistFile file, final Context context) {
		// file.playlist must be set, as a successful read leaves it; the items and shuffleOrder
		// lists are taken over, not copied, so they are shared with file.playlist.
		final Playlist saved = file.playlist;
		name = saved.name;
		id = saved.id;
		sourcePath = saved.sourcePath;
		folder = saved.folder;
		ownerClassName = saved.ownerClassName;
		description = saved.description;
		artwork = saved.artwork;
		genre = saved.genre;
		createdTime = saved.createdTime;
		shuffleMode = saved.shuffleMode;
		updateType = saved.updateType;
		repeatMode = saved.repeatMode;
		position = saved.position;
		items = saved.items;
		shuffleOrder = saved.shuffleOrder;
	}

	/**
	 * Reverses toJson. String fields may be absent, but createdTime, the three mode names,
	 * position and items are required and throw JSONException when missing; an unknown enum name
	 * throws IllegalArgumentException.
	 */
	private Playlist(final JSONObject json) throws JSONException {
		name = getString(json, "name");
		id = getString(json, "id");
		sourcePath = getString(json, "sourcePath");
		folder = getString(json, "folder");
		ownerClassName = getString(json, "ownerClassName");
		description = getString(json, "description");
		artwork = getString(json, "artwork");
		genre = getString(json, "genre");
		createdTime = json.getLong("createdTime");
		shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		updateType = UpdateType.valueOf(json.getString("updateType"));
		repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		position = json.getInt("position");
		final JSONArray itemArray = json.getJSONArray("items");
		for (int i = 0; i < itemArray.length(); i++) {
			final JSONObject item = itemArray.getJSONObject(i);
			final AudioItem audioItem = new AudioItem(getString(item, "uri"), getString(item, "title"),
					getString(item, "description"), AudioItem.Type.valueOf(item.getString("type")));
			audioItem.artist = getString(item, "artist");
			audioItem.album = getString(item, "album");
			audioItem.year = getString(item, "year");
			items.add(audioItem);
		}
		// Optional, since toJson writes it only when it exists; when absent it stays null and is
		// made on the next shuffled move.
		if (json.has("shuffleOrder")) {
			final JSONArray order = json.getJSONArray("shuffleOrder");
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.getInt(i));
			}
		}
	}

	/**
	 * The keys here must match those the JSON constructor reads, and enums are stored by name, so
	 * renaming an enum constant makes files written before the rename fail in PlaylistFile.read.
	 */
	private JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("id", id);
		json.put("sourcePath", sourcePath);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("description", description);
		json.put("artwork", artwork);
		json.put("genre", genre);
		json.put("createdTime", createdTime);
		json.put("shuffleMode", shuffleMode.name());
		json.put("updateType", updateType.name());
		json.put("repeatMode", repeatMode.name());
		json.put("position", position);
		final JSONArray itemArray = new JSONArray();
		for (final AudioItem audioItem : items) {
			final JSONObject item = new JSONObject();
			item.put("uri", audioItem.uri);
			item.put("title", audioItem.title);
			item.put("description", audioItem.description);
			item.put("type", audioItem.type.name());
			item.put("artist", audioItem.artist);
			item.put("album", audioItem.album);
			item.put("year", audioItem.year);
			itemArray.put(item);
		}
		json.put("items", itemArray);
		if (shuffleOrder != null) {
			// The Integers are stored as JSON numbers, which the reader gets back with getInt.
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * A missing key reads as null (put drops keys whose value is null).
	 */
	private static String getString(final JSONObject json, final String key) throws JSONException {
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * Makes the random source that shuffle uses, once.
	 */
	public static synchronized void prepare() {
		// Synchronized, so two threads calling at the same time still create only one Random.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when the track types hold an M3U entry, a playlist file whose tracks must be put in its
	 * place by an Expander.
	 */
	public static boolean isExpandable(final Context context) {
		final String[] types = context.getResources().getStringArray(R.array.Audio582024_track_types);
		for (final String type : types) {
			if (AudioItem.Type.M3U.name().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Playlists with the same id are the same playlist, whatever their items or modes.
	 */
	public boolean isSame(final Playlist other) {
		// A null id never matches, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	public int getCurrentIndex() {
		return position;
	}

	/**
	 * An invalid index leaves no current item.
	 */
	public void setCurrentIndex(final int index) {
		// setCurrentIndex(5) on a three-item playlist leaves position at -1.
		position = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrent(final int index) {
		// -1 is excluded so that no index counts as current when none is set, even though position
		// is then -1 too.
		return index != -1 && index == position;
	}

	public AudioItem getItem(final int index) {
		// An out-of-range index gives null rather than an exception.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	public String getItemUri(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Makes a new random shuffle order of all items.
	 */
	public void shuffle() {
		// Calls prepare first, so shuffling works even if nothing called prepare before.
		prepare();
		final int size = size();
		final ArrayList<Integer> order = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) {
			order.add(i);
		}
		// Every index appears exactly once, so shuffleOrder is a permutation of 0 to size-1; for
		// three items it might be [2, 0, 1].
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next item, in shuffle order in SHUFFLE mode. An automatic advance in ONE_TRACK
	 * mode stays on the current item. At the end ALL_TRACKS wraps to the start; otherwise there is
	 * no next item, and false is returned with the index unchanged.
	 */
	public boolean next(final AdvanceType advanceType) {
		final int size = size();
		if (size == 0) {
			return false;
		}
		// Only an automatic advance repeats the track, so a manual next still moves on in
		// ONE_TRACK mode; without a valid current item the normal advance picks one.
		if (repeatMode == RepeatMode.ONE_TRACK && advanceType == AdvanceType.AUTOMATIC
				&& isValidIndex(position)) {
			return true;
		}
		// With no current item getStep gives -1, so the step is 0 and play starts at the first
		// item of the order. For three sequential items at position 2, step 3 is past the end: OFF
		// and ONE_TRACK return false, and ALL_TRACKS wraps to 0.
		int step = getStep() + 1;
		if (step >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			step = 0;
		}
		// In SHUFFLE mode the step is turned back into an item index: the order [2, 0, 1] at
		// position 0 is step 1, so next moves to item 1.
		position = getIndexAt(step);
		return true;
	}

	/**
	 * Moves to the previous item, in shuffle order in SHUFFLE mode. At the start ALL_TRACKS wraps
	 * to the end; otherwise false is returned with the index unchanged.
	 */
	public boolean previous() {
		final int size = size();
		if (size == 0) {
			return false;
		}
		// With no current item the step is -2: OFF returns false and ALL_TRACKS starts at the last
		// item of the order.
		int step = getStep() - 1;
		if (step < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			step = size - 1;
		}
		position = getIndexAt(step);
		return true;
	}

	/**
	 * The current item's place in the play order, -1 for none. A missing or outdated shuffle order
	 * is made anew first.
	 */
	private int getStep() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return position;
		}
		// The order is redrawn when it is missing or its length differs from the item count, so
		// indexOf never searches an order for another set of items; the new order replaces the old
		// one.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		// indexOf gives -1 when position is -1, the same as the sequential case.
		return shuffleOrder.indexOf(position);
	}

	private int getIndexAt(final int step) {
		// Relies on getStep having just made shuffleOrder match the items.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(step) : step;
	}

	/**
	 * Collects what a playlist is made of; build() makes it.
	 */
	public static class Builder {

		public enum Source {
			RESOURCES
		}

		public String id;
		public String name;
		/**
		 * RESOURCES: the tracks come from resource arrays, and asset items are found in the
		 * folder named by the id's part before the first '/'.
		 */
		public Source source;
		public UpdateType updateType = UpdateType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Class name of the activity that shows the playlist.
		 */
		public String ownerClassName;
		public String description;
		public String artwork;
		public String genre;
		/**
		 * Stamped when the builder is created, not when build() runs.
		 */
		public long createdTime = System.currentTimeMillis();
		/**
		 * Package-private so that Expander and the Playlist constructor read the list directly.
		 */
		final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The owner defaults to the class of the building context.
		 */
		public Builder(final Context context) {
			// Expander passes null, so its playlists have no owner unless one is set afterwards.
			if (context != null) {
				ownerClassName = context.getClass().getName();
			}
		}

		/**
		 * One track per file. A missing title or description is null, a missing type AUDIO;
		 * types are AudioItem.Type names.
		 */
		public void setTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// Replaces any tracks set before rather than adding to them.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				// A type string that is not an AudioItem.Type name makes valueOf throw
				// IllegalArgumentException.
				final AudioItem.Type type = (types != null && i < types.length)
						? AudioItem.Type.valueOf(types[i]) : AudioItem.Type.AUDIO;
				items.add(new AudioItem(files[i], (titles != null && i < titles.length) ? titles[i] : null,
						(descriptions != null && i < descriptions.length) ? descriptions[i] : null, type));
			}
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Builds a playlist from resource arrays in which each M3U entry is replaced by the tracks its
	 * playlist file lists; the other entries are kept. The file is read through java.net.URL, so
	 * file: and http(s): URIs work. build() gives null unless the expansion is DONE.
	 */
	public static class Expander extends Builder {

		public enum State {
			READY, WORKING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so expand sees a cancel made on another thread between entries and between M3U
		 * lines.
		 */
		public volatile State state = State.READY;

		public Expander(final String id, final String name) {
			super(null);
			this.id = id;
			this.name = name;
			source = Source.RESOURCES;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * A cancel stays in force over the state given.
		 */
		private synchronized void setState(final State newState) {
			// Without this check, an expand that finishes would overwrite CANCELLED with DONE and
			// build() would return a playlist.
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		public Builder expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// A cancel made before this call stays in force, so the loop returns at its first
			// entry.
			setState(State.WORKING);
			setTracks(files, titles, descriptions, types);
			// The entries are moved out of items so that items can be refilled with the expanded
			// tracks, in order.
			final ArrayList<AudioItem> entries = new ArrayList<AudioItem>(items);
			items.clear();
			try {
				for (final AudioItem entry : entries) {
					if (isCancelled()) {
						// Returns with only the tracks gathered so far; the state stays CANCELLED,
						// so build() gives null.
						return this;
					}
					if (entry.type == AudioItem.Type.M3U) {
						readM3u(entry);
					} else {
						items.add(entry);
					}
				}
			} catch (final IOException e) {
				// One failed M3U read stops the whole expansion, and the state FAILED makes
				// build() return null.
				e.printStackTrace();
				setState(State.FAILED);
				return this;
			}
			setState(State.DONE);
			return this;
		}

		/**
		 * Adds the tracks the entry's M3U file lists. A #EXTINF line gives the next track's title
		 * (else the file name is used); its length -1 marks a live stream. Relative paths are
		 * resolved against the M3U file's URL. Tracks take the entry's description.
		 */
		private void readM3u(final AudioItem entry) throws IOException {
			// A uri without a known scheme makes new URL throw MalformedURLException, an
			// IOException that expand treats as a failed read.
			final URL url = new URL(entry.uri);
			final InputStream in = url.openStream();
			try {
				// Read as UTF-8, whatever the file's actual encoding.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				boolean live = false;
				String line;
				// Cancel is checked on each line, so a long or slow file stops early; expand sees
				// the cancel at its next entry.
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						// "#EXTINF:-1,Radio One" gives the title "Radio One" with live true, while
						// "#EXTINF:215,Song" gives live false.
						title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
						live = line.substring(8).trim().startsWith("-");
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A line that starts with a URI scheme is kept as it is; any other is
						// resolved against url, so songs/a.mp3 in a list at .../lists/x.m3u
						// becomes .../lists/songs/a.mp3.
						final String uri = line.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")
								? line : new URL(url, line).toString();
						items.add(new AudioItem(uri,
								(title != null && title.length() > 0) ? title : AudioItem.getFileName(uri),
								entry.description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO));
						// The #EXTINF values apply to one track only, so the next track without
						// its own line gets the file name and the AUDIO type.
						title = null;
						live = false;
					}
				}
			} finally {
				in.close();
			}
		}

		@Override
		public Playlist build() {
			// Any state other than DONE gives null, including READY before expand has run.
			return (state == State.DONE) ? super.build() : null;
		}
	}

	/**
	 * The saved form of a playlist: JSON holding savedAt (when it was written, in milliseconds) and
	 * the playlist.
	 */
	public static class PlaylistFile {

		public enum State {
			READY, WORKING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a state set on another thread, such as CANCELLED, is seen by a read in
		 * progress.
		 */
		public volatile State state = State.READY;
		public long savedAt;
		/**
		 * The playlist to write, or the one read.
		 */
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file from the app's files. A missing file throws FileNotFoundException; an
		 * unreadable one throws IOException, and content that is not a playlist leaves the state
		 * FAILED. A cancel stops the read and leaves the state CANCELLED.
		 */
		public void read(final Context context, final String filename) throws IOException {
			// A cancel made before the call leaves playlist and savedAt as they were.
			if (isCancelled()) {
				return;
			}
			state = State.WORKING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final InputStream in = context.openFileInput(filename);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (isCancelled()) {
							// Returns with the state left as the cancel set it and playlist
							// unchanged.
							return;
						}
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			} catch (final IOException e) {
				// This also covers FileNotFoundException, so the caller gets the exception with
				// the state already FAILED.
				state = State.FAILED;
				throw e;
			}
			try {
				// The JSON is parsed only after the whole file has been read into memory.
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				savedAt = json.getLong("savedAt");
				playlist = new Playlist(json.getJSONObject("playlist"));
				state = State.DONE;
			} catch (final JSONException | IllegalArgumentException e) {
				// The IllegalArgumentException comes from an enum name that the JSON constructor
				// does not know; neither error reaches the caller.
				e.printStackTrace();
				state = State.FAILED;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time as savedAt.
		 */
		public void write(final DataOutputStream out) throws IOException {
			// Set before serializing, so the field holds the new stamp even if the write then
			// fails.
			savedAt = System.currentTimeMillis();
			try {
				final JSONObject json = new JSONObject();
				json.put("savedAt", savedAt);
				// playlist must be set, for example by the PlaylistFile(Playlist) constructor.
				json.put("playlist", playlist.toJson());
				// Written as raw UTF-8 bytes with no length prefix, which matches read taking the
				// whole file as one JSON text; out is neither flushed nor closed here.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (final JSONException e) {
				// Wrapped so that callers deal with a single exception type.
				throw new IOException(e);
			}
		}
	}
}
