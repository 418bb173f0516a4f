package com.Selbetix.Music.Lamastudio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the system's default ringtone, notification sound or alarm sound. The track's
 * sound (an asset under AUDIO_FOLDER, or a file) is copied to the public Ringtones,
 * Notifications or Alarms directory, added to the MediaStore marked as that type and made the
 * default of RINGTONE_TYPE. Broadcasts RINGTONE_SET when done, ERROR when it can't be done.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action = "com.example.audioapp.SetRingtoneService.ERROR";
		try {
			final AudioItem audioItem =
					intent.getParcelableExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM");
			final String folder = intent.getStringExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER");
			final int type = intent.getIntExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", -1);
			if (audioItem != null && setSound(audioItem, folder, type)) {
				action = "com.example.audioapp.SetRingtoneService.RINGTONE_SET";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * False for a type other than the three RingtoneManager types or when the MediaStore takes no
	 * entry; an unreadable sound or unwritable storage throws.
	 */
	private boolean setSound(final AudioItem audioItem, final String folder, final int type)
			throws Exception {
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
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		final String fileName = AudioItem.getFileName(audioItem.uri);
		final File file = new File(dir, fileName);

		// An asset sits under the playlist's folder, or at the root when the folder is empty.
		final InputStream in;
		if (audioItem.isAsset()) {
			final String assetName = (folder != null && folder.length() > 0) ?
					folder + "/" + audioItem.uri : audioItem.uri;
			in = getAssets().open(assetName);
		} else {
			final Uri uri = Uri.parse(audioItem.uri);
			in = new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : audioItem.uri);
		}
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		final String path = file.getAbsolutePath();
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(fileName));
		if (mimeType == null) {
			mimeType = "audio/*";
		}
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE,
				(audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// An earlier entry for the same file is replaced.
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		final Uri soundUri = getContentResolver().insert(contentUri, values);
		if (soundUri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return true;
	}

}
