/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the extras and
 * calls setSound. setSound picks the target directory from the type, builds the MediaStore row,
 * opens the source stream, copies it through copy into a new MediaStore entry and then makes that
 * entry the default. The broadcast depends only on whether setSound returned true without
 * throwing.
 */
package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the system's default ringtone, notification sound or alarm sound. The track's
 * sound (an asset under AUDIO_FOLDER, a file or a web URL) is copied to the public Ringtones,
 * Notifications or Alarms directory of external storage, added to the MediaStore marked as that
 * type and made the default of RINGTONE_TYPE. Broadcasts RINGTONE_SET when done, ERROR when it
 * can't be done.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Starts as ERROR and changes only when setSound succeeds, so a missing item, a bad type
		// or any exception all report ERROR.
		String action = "com.example.audioapp.SetRingtoneService.ERROR";
		try {
			final AudioItem audioItem =
					intent.getParcelableExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM");
			final String folder = intent.getStringExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER");
			// With no type extra, -1 is used; it matches none of the three types, so setSound
			// returns false.
			final int type = intent.getIntExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", -1);
			if (audioItem != null && setSound(audioItem, folder, type)) {
				action = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Sent in every case through the local broadcast manager, so only receivers in this
		// process hear it.
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * False for a type other than the three RingtoneManager types or when the MediaStore takes no
	 * entry; an unreadable sound or unwritable storage throws.
	 */
	private boolean setSound(final AudioItem audioItem, final String folder, final int type)
			throws IOException {
		final String directory;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			return false;
		}
		final String fileName = AudioItem.getFileName(audioItem.uri);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE,
				(audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : fileName);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(fileName));
		// An extension MimeTypeMap does not know gives null, and the column is then left out.
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Exactly one of the three flags is true, matching the chosen type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// An asset sits under the playlist's folder, or at the root when the folder is empty.
		final InputStream in;
		// For example, folder "jingles" with uri "bell.mp3" opens the asset "jingles/bell.mp3".
		if (audioItem.isAsset()) {
			in = getAssets().open((folder != null && folder.length() > 0) ?
					folder + "/" + audioItem.uri : audioItem.uri);
		} else if (audioItem.isWebStream()) {
			in = new URL(audioItem.uri).openStream();
		} else {
			final Uri uri = Uri.parse(audioItem.uri);
			in = new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : audioItem.uri);
		}
		final ContentResolver resolver = getContentResolver();
		final Uri soundUri;
		// The finally closes the source on every exit, including the early false returns; copy
		// closes only the output.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The MediaStore makes the file in the directory and hands out a stream to it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri == null) {
					return false;
				}
				copy(in, resolver.openOutputStream(soundUri));
			} else {
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				// When the directory can't be made, the FileOutputStream below throws, and that
				// ends as ERROR.
				dir.mkdirs();
				final File file = new File(dir, fileName);
				// A file of the same name already there is overwritten.
				copy(in, new FileOutputStream(file));
				final String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// An earlier entry for the same file is replaced.
				final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				soundUri = resolver.insert(contentUri, values);
				if (soundUri == null) {
					return false;
				}
			}
		} finally {
			in.close();
		}
		// Runs after the source is closed and the entry exists; an exception here is caught in
		// onHandleIntent and reported as ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks and closes out even when a read or write
	 * fails, but leaves in to the caller.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

}
