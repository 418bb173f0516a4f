/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a status to shared preferences,
 * so the static readers can tell other components what the service is doing. The working playlist
 * sits in a static field: a load or expand replaces it, and save and expand read it, so the order
 * of queued intents decides what gets saved. Cancel requests are caught in onStartCommand on the
 * main thread, which sets volatile flags and cancels the in-flight file or expander while the
 * worker is busy.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582024_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast action is built by appending a suffix such as "action.LOAD" or
	 * "broadcast.ERROR" to this prefix.
	 */
	public static String getActionPrefix() {
		return "com.example.audioapp.Audio582024.PlaylistManager.";
	}
	
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * <code>Intent</code> action for loading a playlist
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Extra key for the maximum age parameter for <code>Intent</code> action
	 * in ACTION_LOAD.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra key for filename parameter for <code>Intent</code> action in
	 * ACTION_LOAD.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";

	/**
	 * Extra key for resource id parameter for <code>Intent</code> action in
	 * ACTION_EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra key for a resource id parameter for
	 * <code>Intent</code> action in ACTION_EXPAND.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra key for a resource id parameter for
	 * <code>Intent</code> action in ACTION_EXPAND.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra key for a resource id parameter for
	 * <code>Intent</code> action in ACTION_EXPAND.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra key for the playlist id in <code>Intent</code> broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra key for an optional boolean parameter for <code>Intent</code> action
	 * in ACTION_EXPAND.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra key for <code>Intent</code> broadcasts of the status of a playlist.
	 */
	private static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";

	/**
	 * Stores the current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the status that has been saved to shared preferences.
	 * @param contextWrapper <code>ContextWrapper</code> of calling object.
	 * @return Status of the PlaylistManager as a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored. Enum valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Selbetix.Music.Lamastudio.Audio582024.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Checks for whether the PlaylistManager is saving or expanding a playlist.
	 * @param contextWrapper <code>ContextWrapper</code> of calling object.
	 * @return <code>true</code> if the PlaylistManager is saving or expanding
	 * a playlist, <code>false</code> otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		// Reads preferences rather than the instance field, so callers outside the service see the
		// last status any instance wrote.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.Expander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true in this code, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylistFromFile tests maxAge > 0.
	 * An intent built without this extra gets the one-day default from onHandleIntent.
	 */
	static Intent loadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio582024_PlaylistManager.class);
		intent.putExtra(Audio582024_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio582024_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled or failed, when the file is stale or missing, or on
	 * an I/O error. Only the stale, not-found, I/O-error and success cases change the status here.
	 */
	private Playlist loadPlaylistFromFile(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before the file, so the read time itself does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled()) {
					return null;
				} else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					return null;
				}
				// Example: with maxAge 86400000 and a file saved two days ago, age 172800000
				// exceeds it and the load reports STALE. A negative age, meaning the file was
				// saved in the future, is stale too.
				final long age = currentTime - playlistFile.savedAt;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = new Playlist(playlistFile, this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before any broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. Any rejection or IOException falls through to ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave,
			final String filename) {
		if (playlistToSave != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.state = Playlist.PlaylistFile.State.WORKING;
				DataOutputStream dataOutputStream = null;
				try {
					dataOutputStream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename,
									MODE_PRIVATE)));
					playlistFile.write(dataOutputStream);
					playlistFile.state = Playlist.PlaylistFile.State.DONE;
				} catch (final IOException e) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					// Rethrown so the outer catch skips the SAVED status and the success
					// broadcast.
					throw e;
				} finally {
					// The nested finally makes close run even if flush throws. An exception from
					// here replaces any exception from write.
					if (dataOutputStream != null) {
						try {
							dataOutputStream.flush();
						} finally {
							dataOutputStream.close();
						}

					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(Audio582024_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						Audio582024_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public Audio582024_PlaylistManager() {
		super("Audio582024_PlaylistManager");
	}
	
	/**
	 * commit writes synchronously, so the stored status is updated when this returns, ahead of the
	 * broadcast that usually follows.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.Selbetix.Music.Lamastudio.Audio582024.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so setStatus must come first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(Audio582024_PlaylistManager.getActionPrefix()
						+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				Audio582024_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					Audio582024_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					Audio582024_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save under way keeps its file state, while a pending or running read is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == Playlist.PlaylistFile.State.READY
						|| playlistFile.state == Playlist.PlaylistFile.State.WORKING)) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null
				&& (expander.state == Playlist.Expander.State.READY
						|| expander.state == Playlist.Expander.State.WORKING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the intent has no max-age extra.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylistFromFile(filename, maxAge);
				// Cancellation is checked before the result, so a playlist read while a cancel
				// arrived is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The broadcast carries whatever status the load left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (loadedPlaylist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(Audio582024_PlaylistManager.getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							Audio582024_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(
							Audio582024_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Audio582024_PlaylistManager.getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when a load succeeds.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(
								Audio582024_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(
								Audio582024_PlaylistManager.EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared playlist. The intent supplies only string-array
				// resource ids and an optional filename.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = playlistToExpand.description;
								expander.artwork = playlistToExpand.artwork;
								expander.genre = playlistToExpand.genre;
								expander.createdTime = playlistToExpand.createdTime;
								
								// Blocks this worker thread. A cancel arriving meanwhile calls
								// expander.cancel() from onStartCommand.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

							}
						}
					}
				}
				
				// Cancellation wins over a result, so a playlist built while cancelled is not
				// published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and before
						// the broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Audio582024_PlaylistManager.getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									Audio582024_PlaylistManager.EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING, then with SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename); // Blocks
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Takes the shared playlist at the time this intent is handled, so a SAVE queued
				// after an EXPAND saves the expanded playlist.
				final Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename); // Blocks
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work that is
		// already running. The intent still goes to super, and onHandleIntent later ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * ACTION_CANCEL is never processed in onHandleIntent. It only takes effect in onStartCommand.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

}
