/*
 * Robolectric tests for setting a track as the ringtone, notification or alarm sound, both from
 * the player screen's track menu and directly through SetRingtoneService, together with the
 * permission requests, the refusal messages and sharing a track. setUp mounts external storage,
 * grants the storage permission, launches the screen and records the service's RINGTONE_SET and
 * ERROR broadcasts by name. In the track menu the group picks the action (1 ringtone, 2
 * notification, 3 alarm, 4 share) and the item id picks the track. Success is proven by reading
 * back the system default sound and the last media store insert.
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * The service's action names and extra keys all start with this prefix.
     */
    private static final String PREFIX = "com.example.audioapp.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private AppHost host;
    /**
     * Kept so a test can recreate the screen while a permission answer is pending.
     */
    private ActivityController<Audio582024> controller;
    private Audio582024 activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // External storage must be mounted; the refusal test shows the alarm sound is refused when
        // it is removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        controller = Robolectric.buildActivity(Audio582024.class).setup();
        activity = controller.get();
        host.run();
        // Only the two outcomes are recorded, each by its name after PREFIX.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Lets broadcasts that carry the default category match, since every category an intent
        // carries must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Selects a track menu entry, also one the menu leaves out. */
    private void select(int group, int track) {
        RoboMenuItem entry = new RoboMenuItem(track);
        entry.setGroupId(group);
        // The item is passed straight to onContextItemSelected, with no menu shown, and host.run
        // lets any service start complete.
        activity.onContextItemSelected(entry);
        host.run();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void setWriteSettings(int mode) {
        // The app op for WRITE_SETTINGS, set for this uid and package, decides whether the app may
        // change system settings: MODE_ERRORED refuses, MODE_ALLOWED grants.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private ContentValues lastMediaStoreEntry() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        // The newest insert into the content resolver, i.e. the media store entry for the sound
        // just copied; this throws if nothing was inserted.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private byte[] defaultSound(int type) throws IOException {
        // Reads the bytes behind the current default for a type, so comparing them to the source
        // proves a copy was stored and made the default.
        return ByteStreams.toByteArray(host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type)));
    }

    @Test
    public void eachEntrySetsTheSystemDefaultToACopyOfTheTrack() throws IOException {
        // The asset is read from the project directory, so the test must run with that as its
        // working directory.
        byte[] sound = Files.readAllBytes(new File("src/main/assets/Audio582024/track1.mp3").toPath());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] marks = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 on track 0 sets the type at index i; the three arrays below are in the
            // same order.
            TrackInfoTest.selectTrackMenu(host, activity, i + 1, 0);

            assertArrayEquals(sound, defaultSound(types[i]));
            ContentValues entry = lastMediaStoreEntry();
            assertEquals(directories[i], entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("track1.mp3", entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Morning Tone", entry.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < 3; j++) {
                // Only the flag matching the chosen type is true; the other two are false.
                assertEquals(i == j, entry.getAsBoolean(marks[j]));
            }
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    private void startService(String uri, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.Type.AUDIO))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio582024")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created and handed one start command; host.run lets its work and
        // broadcast complete.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        host.run();
    }

    @Test
    public void serviceCopiesAFileAndAWebTrackAndReportsAMissingOne() throws IOException {
        File file = File.createTempFile("bell", ".ogg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A file URI, then a path that does not exist; the second fails with ERROR and leaves the
        // notification default unchanged.
        for (String uri : new String[]{"file://" + file.getAbsolutePath(), "/no/such/bell.ogg"}) {
            startService(uri, RingtoneManager.TYPE_NOTIFICATION);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        // After the loop the default still holds the temp file's bytes, and the last media store
        // entry carries its name.
        assertEquals(file.getName(), lastMediaStoreEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // A fixed length of 3 with the three bytes the test then expects as the alarm sound.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{4, 5, 6});
            exchange.close();
        });
        server.start();
        try {
            startService("http://localhost:" + server.getAddress().getPort() + "/song.mp3", RingtoneManager.TYPE_ALARM);
        } finally {
            // The server is stopped in finally so its port is freed even when the service fails.
            server.stop(0);
        }
        assertArrayEquals(new byte[]{4, 5, 6}, defaultSound(RingtoneManager.TYPE_ALARM));
        assertEquals("song.mp3", lastMediaStoreEntry().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // One broadcast per start, in order: the file, the missing path, then the web track.
        assertEquals("[RINGTONE_SET, ERROR, RINGTONE_SET]", results.toString());
    }

    @Test
    public void writeSettingsAndStoragePermissionsAreAskedFirst() {
        // Both permissions are refused, so confirming the notification choice leads to the
        // settings screen first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        select(2, 0);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this package, with request code 50.
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // The request outlives a rotation while each answer is awaited.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity = controller.recreate().get();
        // The result goes to the recreated screen, which must still know the pending request and
        // move on to the storage permission.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        // The storage request's code follows the menu group here: 2 for notification, 3 for alarm
        // below.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Nothing is set until storage is also granted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(host.app).grantPermissions(STORAGE);
        activity = controller.recreate().get();
        // The grant is answered on yet another recreated screen, and only then is the sound set.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("[RINGTONE_SET]", results.toString());

        // Once refused, the rationale comes before the request.
        shadowOf(host.app).denyPermissions(STORAGE);
        // With the rationale flag set, the alarm choice first shows its explanation dialog, and
        // clickOk on that dialog leads to the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(3, 0);
        clickOk();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusalsShowTheirMessages() {
        // With no phone service, the ringtone entry is refused with a toast and the service is
        // never started.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("This device has no phone service, so no ringtone can be set", ShadowToast.getTextOfLatestToast());
        // The notification entry still works on such a device, giving the only RINGTONE_SET in
        // this test.
        TrackInfoTest.selectTrackMenu(host, activity, 2, 0);
        assertEquals("[RINGTONE_SET]", results.toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No external storage is mounted, so the alarm sound can't be set",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A playlist holding only a live stream, whose notification entry is refused.
        TrackInfoTest.showPlaylist(host,
                new AudioItem("http://localhost:1/live", "Radio", "", AudioItem.Type.LIVE_STREAM));
        select(2, 0);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // While the playlist manager is busy at the start, the screen has no playlist yet.
        host.app.getSharedPreferences("com.Selbetix.Music.Lamastudio.Audio582024.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        activity = Robolectric.buildActivity(Audio582024.class).setup().get();
        select(2, 0);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // Every refusal stopped before the service, so the one success from the notification entry
        // is all that was broadcast.
        assertEquals(1, results.size());
    }

    @Test
    public void shareSendsTheTrackDescription() {
        AudioItem song = new AudioItem("http://localhost:1/song.mp3", "Song", "", AudioItem.Type.AUDIO);
        song.artist = "Lama";
        song.year = "2024";
        TrackInfoTest.showPlaylist(host, song);
        TrackInfoTest.selectTrackMenu(host, activity, 4, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to " + title + " (artist, year) " + uri.
        assertEquals("Listening to Song (Lama, 2024) http://localhost:1/song.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
