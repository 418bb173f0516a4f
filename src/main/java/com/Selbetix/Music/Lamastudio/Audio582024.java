/*
 * Shows one playlist of tracks and controls its playback through a bound AudioService, with an
 * AudioCacheService (reached through cacheConnection) for downloads and cached-file state. The
 * playlist is built straight from string-array resources, or, when Playlist.isExpandable says so,
 * by the Audio582024_PlaylistManager service, which loads, expands and saves it and reports back
 * with local broadcasts handled by PlaylistManagerReceiver. Buttons, context-menu entries and
 * options-menu items become intents started on the audio service. AudioServiceReceiver and
 * refreshPlaybackUi keep the seek bar, times, title and play/pause buttons in step with the
 * service. The playlist field, the audioService reference and the shuffle and repeat modes stored
 * in shared preferences are shared by most methods; onStart binds and registers receivers and
 * onStop undoes both, so service code must allow audioService to be null.
 */
package com.Selbetix.Music.Lamastudio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles its own control-bar clicks and receives row selection and context-menu creation from
 * PlaylistAdapter, so the adapter is built with this activity passed as its listeners.
 */
public class Audio582024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate finds this class in R.array.activity_000_classes; the index is used
     * only to look up the app title for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * A set-as-sound request (type 1 ringtone, 2 notification, 3 alarm) and its track index, kept
     * while a permission dialog, the write-settings screen or a rotation intervenes; -1 means
     * nothing is pending, and the dialog, settings and permission callbacks reset both once the
     * request is done or refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Playlist playlist;
    /**
     * Null until onServiceConnected fills it and again after onDestroy; most callers check it
     * first, because binding is asynchronous and the service can arrive after the UI is built.
     */
    private AudioService audioService = null;
    /**
     * serviceBound is set when the connection arrives and serviceBinding when bindService is
     * called, so onStart does not bind a second time while a bind is in flight; onStop unbinds
     * when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connection the activity either hands its playlist to an idle service or adopts the
     * service's own Playlist instance when both describe the same list, so index and state changes
     * made by the service show up in the list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceComponent, IBinder serviceBinder) {

            // The binder is cast to ServiceBinder and its serviceRef read; audioService is checked
            // for null below before any use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and buttons show the service's current
            // track as soon as it is available.
            refreshPlaybackUi();
            // A paused track on this playlist is shown by blinking the current-time text, as it is
            // when a Paused broadcast arrives.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Use the playlist currently being played.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist gets ours, starting from position 0 with
                // auto-play off, so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist; set its playlist to our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service has the same playlist, use its instance.
                    if (playlist.isSame(servicePlaylist)) {
                        // Taking the service's instance rather than keeping ours means the current
                        // index and playing state the service updates are the ones the adapter
                        // draws.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // If playlist adapter is ready, keep it consistent with playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra; it is played here only
                // once the service exists, then reset to -1 so a later reconnection does not start
                // it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn after the playlist is settled because the mode getters fall
            // back on the playlist and then the service when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponent) {

            // Only the flag is cleared; audioService keeps its last reference and the null checks
            // elsewhere do not guard against a disconnected service.
            serviceBound = false;
        }
    };
    /**
     * Set by cacheConnection; the download, delete and cancel context actions call
     * audioCacheService directly when it is present and fall back to starting AudioCacheService
     * with intents when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceComponent, IBinder serviceBinder) {

            // Once connected the cache service is switched to audio_cache.dat and, if present,
            // Audio582024_cache.dat is queued for merging into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            // Switch the service to this activity's cache file.
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // If another cache is already open under a recorded name, its map is saved before
                // ours is opened. If no name is recorded, ours is opened directly
                // with the second argument true. Nothing is reopened when the service already uses
                // our file.
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCurrent(cacheFilename, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.switchCurrent(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCurrent(cacheFilename, false);
                }
            }

            // Merge the activity's own cache file into the service's cache.
            AudioCacheService mergeService = audioCacheService;
            String mergeFilename = "Audio582024_cache.dat";
            // The merge runs only until isNotFound reports the file, as after its merge. It never runs
            // when the file to merge is the service's open cache, which would merge the file into
            // itself.
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(mergeService, mergeFilename)
                    && !mergeFilename.equals(mergeService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started from the cache service's context
                // with the file name and MERGE_AND_DELETE set to true.
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", mergeFilename);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponent) {

            cacheBound = false;
            // infoLoader is dropped together with the cache connection.
            infoLoader = null;
        }
    };
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled on each track, so the cancel
     * stops a reconcile part way through.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needsRefresh decides whether the options menu keeps its refresh item, and it is true when
     * the playlist is expandable; refreshSpinning records a refresh animation waiting for that
     * item, saved across rotation as StartProgressWhenActionReady.
     */
    private boolean needsRefresh;
    private boolean refreshSpinning;
    /**
     * Set only in onCreateOptionsMenu, and only when needsRefresh; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view when it exists.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one still on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Background colour of the music-controls bar, taken from onToolbarSwatchReady when that gives
     * a colour other than -1.
     */
    private int toolbarColor;
    /**
     * themeColor tints the transport icons and time texts and also marks active shuffle or repeat
     * modes; accentColor tints the inactive indicators. Both are overwritten by applyToolbarTheme,
     * which onCreate always calls.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags gate the context-menu entries in onCreateTrackMenu and the matching handlers in
     * onContextItemSelected; showShareAction decides whether the options-menu share item stays and
     * is forced into the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Cleared in onCreate; refreshPlaylistAdapter and onServiceConnected start track 0 when it is
     * true, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * saved across rotation and checked by onRestart and onStop before reloading or saving.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Vertical scroll of the track-info dialog's scroll view; saved on rotation, re-applied by
     * onPrepareDialog, and reset to 0 whenever new track info arrives so it opens at the top.
     */
    int trackInfoScrollY;

    // The item for which to get and display metadata.
    AudioItem pendingItem;
    // Stream URI for which metadata is not fetched again.
    volatile String lastBadStreamUri;
    // Used to get and display metadata.
    TrackInfoTask pendingTask;
    // Title to display.
    String trackInfoTitle;
    // Album information to display.
    String trackInfoAlbum;
    // Artist information to display.
    String trackInfoArtist;
    // Year information to display.
    String trackInfoYear;
    // SHOUTcast information to display.
    String trackInfoShoutcast;
    // Description to display.
    String trackInfoDescription;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The last title text set by setTrackTitle, kept even when the view is missing. It is saved
     * across rotation, and comparing it with R.string.no_track decides whether refreshPlaybackUi
     * and the broadcast receiver may overwrite it.
     */
    private String statusText;
    /**
     * True while the track-info dialog should be showing; the dialog's OK and cancel handlers
     * clear it, and it is restored from the saved state so the dialog returns after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Track index to start once both the playlist and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Created on the activity's thread during construction, so Runnables posted to it from
     * track-info callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * startBlinking posts the timer's task and stopBlinking removes it; each run flips the
     * current-time view between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            // Skipped until the view has been looked up, so the first tick can do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // The updater posts itself again only while the service reports playing, so the loop
            // ends by itself on pause or stop and refreshPlaybackUi restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track: title, then present artist, album and year in parentheses
     * joined with ", ", then the URI for web streams. Example: title Song, artist A, no album,
     * year 1999 gives "Song (A, 1999)". With no title the URI alone is used; with neither, an
     * empty description. The result always goes through R.string.listening_to.
     */
    private String buildTrackDescription(AudioItem item) {

        String description = "";
        if (item != null) {
            // Append title (if there is one).
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts exists, and
                // a separator only between parts present, so album and year alone give "Song
                // (Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                }
                // If an HTTP/HTTPS stream, append URL.
                if (item.isWebStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                // No title, but there's a URI. Use the URI as the track description.
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /*
     * Starts the request to set the selected sound; requests permissions if needed.
     * Args:
     *      type is 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
     *      position is the position of the item to be set as ringtone.
     */
    private void setAsSound(int type, int position) {

        // Store info to be referenced when the permission check returns.
        pendingRequestType = type;
        pendingTrackIndex = position;
        // Setting a sound needs the external-storage write permission first; without it the method
        // asks for it and returns, and the work resumes in onRequestPermissionsResult.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int hasPermission = ContextCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains the request first; OK
            // asks for the permission and cancel or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals type here, so the request code
                                // is the sound type and onRequestPermissionsResult can map cases 1
                                // to 3 back to the RingtoneManager constants.
                                ActivityCompat.requestPermissions(
                                        Audio582024.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Request code is the sound type itself; the track index waits in
                // pendingTrackIndex until the result comes back.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // With the permission held, the type maps to the RingtoneManager constant; any type other
        // than 1 to 3 sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge goes in as
     * MAX_AGE_MILLISECS. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.example.audioapp.Audio582024.PlaylistManager.action.LOAD", null,
                this, Audio582024_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio582024_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Records fetched or fallback track details and shows them in dialog 2. The task and item are
     * cleared at once so cancelling the progress dialog no longer cancels a finished task; the
     * dialog work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);
                    // Record the new info.
                    String serverStats = null;
                    // TrackInfo.empty() is compared by identity, so only that instance counts as
                    // "no server data" and takes the else branch.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title is added below the item title after two line
                        // separators, e.g. "Radio One" and "Song X" give "Radio One", a blank
                        // line, then "Song X".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle +=
                                    separator + separator +
                                            trackInfo.getSongTitle();
                        }
                        String statusMessage;
                        // A non-zero serverStatus reads as online; the status text is followed on
                        // separate lines by current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        if (trackInfo.serverStatus != 0) {
                            statusMessage = getString(R.string.metadata_status_online);
                        } else {
                            statusMessage = getString(R.string.metadata_status_offline);
                        }
                        serverStats = statusMessage + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = (serverStats != null) ? serverStats : "";
                    // Stream results carry no artist, album or year, so those are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the results.
                    showingTrackInfo = true;
                    // Dialog 2 is managed: onCreateDialog inflates it once and onPrepareDialog
                    // fills it from the trackInfo fields on each show.
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch, as showTrackInfo does, so cancelling the progress dialog no longer cancels a
     * finished task.
     */
    void resetLoadingState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top of its scroll view.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog built for earlier info, so dialog 2 is built anew from the fields.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SEQUENTIAL restores the plain icon with the accent tint; SHUFFLE keeps the current drawable
     * and tints it with the theme colour; any other mode resets icon and accent tint and returns
     * before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int tint = accentColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = accentColor;
                    break;

                case SHUFFLE:
                    tint = themeColor;
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the local playlist first so its shuffleOrder can be copied into the service's
     * playlist, giving both the same order; the mode is then drawn, stored under PLAYLIST_MODE,
     * and announced when feedback is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be a different instance from ours, so it gets the mode and an
        // order of its own as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean set = false;
                // The order is copied only when the sizes agree or the service list is empty; e.g.
                // a local order of 10 entries is copied onto a 10-item service list, while a
                // 12-item service list shuffles itself instead.
                if (playlist != null) {
                    if (playlist != null &&
                            playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        set = true;
                    }
                }
                if (!set) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // returns.
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * OFF uses the plain icon with the accent tint; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS keeps the plain icon, both ending with the theme tint applied by the shared line
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int tint = accentColor;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = themeColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeResolver.resolveColor(this, R.attr.colorPrimary));
                    tint = themeColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the next track transition follows the new mode, then the local
     * playlist, the indicator and the REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the button constant;
     * cancelListener covers back and outside taps, so each exit from the dialog reaches one of the
     * two listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);

        {
            builder.setNegativeButton(android.R.string.cancel, clickListener);
        }

        android.support.v7.app.AlertDialog dialog = builder.setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    // Shows the play or pause button, depending on whether our playlist is playing.
    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only when playing and the service's playlist is ours; a different
        // playlist playing in the service leaves the play button visible here.
        boolean showPause = playing && isPlaylistActive();
        // The buttons are looked up lazily because the control bar comes from a ViewStub and may
        // not exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI and for the URI stored in lastBadStreamUri, so that stream's metadata is
     * not fetched again.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package;
     * it returns with request code 50, and onActivityResult re-checks the permission and continues
     * through setAsSound.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {

        // Store info to be referenced when the permission check returns.
        pendingRequestType = requestType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {

                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the setting for
                        // this app only; the request code 50 must match the case in
                        // onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the track it is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // With no service playlist, the new playlist is handed over directly; otherwise the
        // service's current track is located in the new list first so playback position in the
        // list survives the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = playlist;
                boolean same = true;
                // The old local playlist counts as "same" when it is the service's instance or all
                // its compared fields are equal; then the new list is handed over without
                // re-indexing.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name) ||
                                !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                                !ObjectUtils.equal(servicePlaylist.sourcePath, current.sourcePath) ||
                                !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(servicePlaylist.updateType, current.updateType) ||
                                !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(servicePlaylist.position, current.position) ||
                                !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A changed list that isSame does not match is not pushed: the method returns
                    // and the service keeps playing its own playlist.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The current index is reused when the new list has the same item there;
                    // otherwise the service's current item is searched for by equals, then by URI
                    // ignoring case. Example: service at index 3 playing b.mp3, new list with an
                    // item inserted at 0 holds b.mp3 at 4, so index 4 is chosen.
                    if (currentIndex == -1 ||
                            !AudioItem.same(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (item != null) {
                            // Search on the item itself.
                            if (newPlaylist.items != null) {
                                int length = newPlaylist.items.size();
                                for (int i = 0; i < length; i++) {
                                    if (item.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                // Search on URI.
                                String matchUri = item.uri;
                                if (newPlaylist.items != null && matchUri != null) {
                                    int length = newPlaylist.items.size();
                                    for (int i = 0; i < length; i++) {
                                        if (matchUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An item found nowhere leaves currentIndex at -1, which isValidIndex rejects,
                    // so the new list keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playing state so isSame checks and adapter
                // rows stay consistent after the swap.
                newPlaylist.state = audioService.getState();
            }
            // resumePosition 0 is written after each hand-over, as in the other places that give
            // the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color -1 means derive the main colour from the theme named by the toolbar_theme attribute;
     * any other value is used directly. The accent is that theme's secondary text colour, falling
     * back to the main colour. Transport icons and time and title texts take the main colour;
     * shuffle and repeat take the accent.
     */
    private void applyToolbarTheme(int color) {

        View view;
        // If no toolbar theme resolves, themeColor keeps its previous value.
        if (color == -1) {
            // Get non-Material Design custom theme resource ID
            int themeResId = ThemeResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeResolver.getTextColor(ThemeResolver.obtainTheme(this, themeResId));
            }
        } else {
            themeColor = color;
        }

        accentColor = themeColor;
        int themeResId = ThemeResolver.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeResolver.getSecondaryTextColor(ThemeResolver.obtainTheme(this, themeResId), themeColor);
        }

        view = findViewById(R.id.play);
        if (view != null) {
            ImageView button = (ImageView) view;
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView button = (ImageView) view;
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView text = (TextView) view;
            text.setTextColor(themeColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView text = (TextView) view;
            text.setTextColor(themeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView button = (ImageView) view;
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            ImageView button = (ImageView) view;
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints are the inactive look; the indicator update methods later switch to
        // themeColor for active shuffle or repeat modes.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView shuffle = (ImageView) view;
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView repeat = (ImageView) view;
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView text = (TextView) view;
            text.setTextColor(themeColor);
        }
    }

    //
    // Sets the chosen sound. On SDK 23 and above, requires that WRITE_SETTINGS permission has been granted.
    // Args:
    //      itemIndex is the index of the AudioItem to set as the sound.
    //      type is RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM.
    //
    private void setAsRingtone(int itemIndex, int type) {

        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and a phone for ringtones; each failure shows its own long toast and stops.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }

            if (audioItem != null) {
                // Live streams cannot be ringtones
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(
                                    R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // A device without phone service cannot take a ringtone, but notification and
                // alarm sounds still go ahead; hasPhoneService treats a missing TelephonyManager
                // as having a phone.
                if (!hasPhoneService()) {
                    // Notify user that ringtone is not set.
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }

                // The actual setting happens in SetRingtoneService, given the item, the playlist
                // folder and the RingtoneManager type; it reports back through broadcasts
                // registered in onStart.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.example.audioapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.audioapp.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this,
                        getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG)
                        .show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Plays the track at the given index.
    private void playTrack(int trackIndex) {

        // The local index moves first so the adapter highlights the chosen row even when playback
        // cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter's playlist, which after onServiceConnected may be the
        // service's instance; with no item or no service nothing starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(trackIndex);
        }
        // The service gets our playlist before the play intent so the TRACK_INDEX extra refers to
        // this list.
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.audioapp.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi treat the title as stale
                // and reload it from the service's now-playing text.
                trackTitleView = null;
                // If not yet bound, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {

        // statusText is stored before the lookup so it survives even when the title view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty Playlist shell with this playlist's id and modes through
     * setCurrentPlaylist, then asks the manager to fill it from the four resource arrays and save
     * it to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.example.audioapp.Audio582024.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio582024_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio582024/playlist_1020967_833090_582024";
        builder.updateType = Playlist.UpdateType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell must be published before startService so the manager finds it when it handles
        // the EXPAND intent.
        Audio582024_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio582024_track_files);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio582024_track_titles);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio582024_track_descriptions);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio582024_track_types);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio582024_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then restores the
     * list scroll saved under listIndex and handles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState on pause and before a refresh, and defaults to
        // 0 for the first run.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or
                // paused on another playlist; paused on this same playlist, the user's paused
                // track is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so it is attempted
                // only once.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns early and leaves autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file rather than getPreferences, which is private to one activity class;
     * shuffle and repeat modes live here, scroll position and player state in getPreferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences preferences = getAudioPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // The stored mode name defaults to OFF, so the fallback to the playlist or the service
            // below runs only when no preferences object is available.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences preferences = getAudioPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the last
            // resort.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, e.g. during a fling or with an empty list, so 0 is
            // stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playing state and current index are saved with the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist matches ours by isSame; it gates seeking, prev/next
     * routing, the pause button and every AudioServiceReceiver update.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before Android M apps may write system settings without asking, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having phone service, so only a device that reports
        // PHONE_TYPE_NONE hides the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshSpinning is
     * left true so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {

        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists.
            pending = true;
        }
        // refreshSpinning ends true only when the start is still waiting for the menu item.
        refreshSpinning = pending;
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view if present and clears any start still waiting for the menu.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Draws the playback controls from the service when our playlist is the active one, and
     * otherwise shows a disabled bar, zero times and the no-track title. The seek bar is looked up
     * each time because onStop clears the cached reference.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a current track only the bar is zeroed; title and times keep their
                // previous text.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet cached, no text is set,
                    // or it shows no_track, so an error message or a newer now-playing text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // getDuration may return -1, shown as 0:00; e.g. 185000 ms is passed to
                    // TimeFormatter.format.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The once-a-second updater is started only while playing; it stops itself
                    // when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on our active playlist; programmatic
                        // setProgress calls arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive path: everything is reset and the list redrawn so no row stays marked as
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current playlist is published through setCurrentPlaylist before the SAVE intent so the
     * manager writes this instance to the JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.example.audioapp.Audio582024.PlaylistManager.action.SAVE", null,
                this, Audio582024_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio582024_playlist.json");
        Audio582024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {

        if (blinker != null) {
            BlinkTimer timer = blinker;
            // The running flag keeps a second start from posting the task twice and doubling the
            // blink rate.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            // The view is made visible on stop so it does not stay hidden if the last tick left it
            // invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the track index, so the handler can find the track without other state.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {

        // Don't create menu if no playlist or the index is off the playlist
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            {
                int groupId = 6; // Track info
                menu.add(groupId, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone; notification, alarm and share depend
        // on their flags only.
        if (ringtoneEnabled && hasPhoneService()) {
            int groupId = 1; // Set as ringtone
            String titleText = getString(R.string.audio_context_menu_ringtone);
            menu.add(groupId, trackIndex, Menu.NONE, titleText);
        }

        if (notificationEnabled) {
            int groupId = 2; // Set as notification sound
            String titleText = getString(R.string.audio_context_menu_notification_sound);
            menu.add(groupId, trackIndex, Menu.NONE, titleText);
        }

        if (alarmEnabled) {
            int groupId = 3; // Set as alarm sound
            String titleText = getString(R.string.audio_context_menu_alarm_sound);
            menu.add(groupId, trackIndex, Menu.NONE, titleText);
        }

        if (shareEnabled) {
            int groupId = 4; // Share
            String titleText = getString(R.string.audio_context_menu_share);
            menu.add(groupId, trackIndex, Menu.NONE, titleText);
        }
    }

    /**
     * Builds the event name "audio_event" from the activity type.
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, which the adapter may send for no row, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {

        if (position < 0) {
            return;
        }
        // Play the selected track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One resolver shared by all instances of the class.
     */
    private static AndromoActivity.ParentResolver s_parentResolver = new AndromoActivity.ParentResolver();

    @Override
    protected boolean isParentReachable() {
        return s_parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * backgroundColor -1 leaves the control bar's colour alone; the title text colour is passed
     * on, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * Routes the control-bar clicks: play, pause and stop go to the service as intents, prev and
     * next go to the service only when our playlist is active, and the shuffle and repeat
     * indicators cycle modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is handed our playlist before the PLAY intent so the track
                    // index, the current index or 0 when there is no playlist, applies to this
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.audioapp.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (viewId == R.id.prev) {
                // With another playlist active, prev and next only move the local index and redraw
                // the rows, so the highlight moves without changing what the service plays.
                if (isPlaylistActive()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
                return;
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG)
                            .show();
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast; repeat cycles OFF
                // to ONE_TRACK to ALL_TRACKS and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Off
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                return;
            }
        }
    }

    /**
     * Request 50 comes back from the write-settings screen; if the permission is now held, the
     * stored request resumes through setAsSound, which may still ask for storage permission, and
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
            case 50: // Write settings permission
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The item id is the track index set in onCreateTrackMenu and the group id is the action; -1
     * ids and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Cases that return true themselves skip the analytics calls at the end; cases that break,
        // including failed share, download and pause attempts, still reach them and return true.
        switch (item.getGroupId()) {
            // Track info stores the item in pendingItem and shows progress dialog 3;
            // onPrepareDialog then starts the matching fetch task.
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 1: { // Set as ringtone
                if (ringtoneEnabled) {
                    // Without the write-settings permission, the request goes through
                    // requestWriteSettingsPermission and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setAsSound(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }

            case 2: { // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }

            case 3: { // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }

            case 4: { // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            // Falls back to the app title when the formatted text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTitleResolver.getTitle(this, activityIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Download-and-play queues a download whose completion fires a PendingIntent that
            // plays the track in AudioService with this playlist's id, manager prefix and title,
            // plus a second PendingIntent that reloads the playlist file.
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so it is not matched with, and does not replace, an earlier one for the
                        // same service.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String titleToPlay = audioItem.title;

                        Intent intentToStart = new Intent("com.example.audioapp.audio.action.PLAY", null,
                                this, AudioService.class);
                        intentToStart.putExtra("com.example.audioapp.extra.TRACK_INDEX", itemId);
                        intentToStart.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            intentToStart.putExtra("com.example.audioapp.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        String prefix = Audio582024_PlaylistManager.getActionPrefix();
                        intentToStart.putExtra("com.example.audioapp.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (titleToPlay != null && !titleToPlay.isEmpty()) {
                            intentToStart.putExtra("com.example.audioapp.extra.TITLE", titleToPlay);
                        }

                        Intent loadIntent = Audio582024_PlaylistManager.loadIntent(this,
                                "Audio582024_playlist.json");
                        intentToStart.putExtra(
                                "com.example.audioapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntentToStart =
                                PendingIntent.getService(this, requestCode, intentToStart, 0);
                        if (pendingIntentToStart != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingIntentToStart);
                            } else {
                                Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntentToStart);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }
                break;
            }

            // Plain download: same two routes as above, but the intent carries AUTOPLAY false and
            // no PendingIntent.
            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        // Only downloads still QUEUED or DOWNLOADING can be cancelled; the cancel
                        // goes to FileDownloader with a timestamp and the cache file name in use.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", uri);
                                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Both play groups start the track through playTrack and then reach the common return.
            case 14:
            case 15: { // Play
                playTrack(itemId);
                break;
            }

            case 16: { // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // on our playlist; other rows fall through and change nothing.
                    boolean isCurrentServiceTrack = playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    if (isCurrentServiceTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentServiceTrack = playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    if (isCurrentServiceTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Restart seeks the current track to 0 in the service; for any other row only the
            // cached progress is reset, and the list is redrawn in either case when an update was
            // made.
            case 18: { // Restart
                if (audioService != null && playlist != null) {
                    boolean isCurrentServiceTrack = playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);
                    boolean updateAdapter = false;
                    if (isCurrentServiceTrack) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        updateAdapter = true;
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getItemUri(itemId), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(
                                    playlist.getItemUri(itemId), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Delete works through the bound cache service when present, or through a DELETE
            // intent otherwise; the deletion itself happens in the cache service.
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the controls, wires listeners, restores saved state and then starts getting the
     * playlist, either from the manager or straight from resources; the service itself is bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio582024_activity_title);

        // The control bar is inflated from a ViewStub; if inflation gives no view the stub is
        // hidden and the lookups below find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is matched against the package name plus "." plus each array entry; e.g.
        // an entry "Audio582024" matches com.Selbetix.Music.Lamastudio.Audio582024.
        if (activityIndex == -1) {
            String className = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            activityIndex = -1;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0, length = classNames.length; i < length; i++) {
                String currentClassName = prefix + classNames[i];
                if (className.equals(currentClassName)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // trackInfoPending marks a track-info dialog or fetch caught by a rotation; it changes the
        // playlist load age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // If user rotated screen while getting track info, treat as if it's new.
            if (pendingItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A set-as-sound request waiting for a permission result is restored so the callback
            // still finds its type and track.
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        // Check intent extras
        {
            Intent intent = getIntent();
            if (intent != null) {
                // Read on every creation, so a rotation re-reads the same extra and the track may
                // be requested again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist.
        if (!Audio582024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needsRefresh = true;
                // A normal start allows a saved playlist up to 86400000 ms (one day) old; with
                // track info showing or pending the load is requested with max age 0 instead.
                long milliseconds = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                startPlaylistLoad(milliseconds);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the list is filled before the first draw.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio582024/playlist_1020967_833090_582024";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio582024_track_files);
                String[] titles = resources.getStringArray(R.array.Audio582024_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio582024_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio582024_track_types);
                builder.setTracks(files, titles, descriptions, types);
                builder.updateType = Playlist.UpdateType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // After a rotation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio582024_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the media stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        {
            LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, view);
        }

        // Remember the screen rotation.
        {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 inflates the track-info view once and keeps it in trackInfoView for onPrepareDialog
     * to fill; dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                {
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView);
                    {
                        // OK and cancel both clear showingTrackInfo so the dialog is not shown
                        // again after a rotation.
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        });
                    }
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                return dialog;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only acts while a task is pending; removeDialog then discards the
                // dialog so the next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forces the share item into the toolbar when enabled, keeps the refresh item only when the
     * playlist can be refreshed, and starts a refresh animation that was waiting for that item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            // refreshItem is captured so startRefreshAnimation and stopRefreshAnimation can reach
            // it later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is reloaded into the same layout after the superclass's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        {
            LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadContentAd(this, view);
        }
    }

    /**
     * Cancels a track-info fetch so its result cannot be delivered to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set consumed return true; shuffle items and repeat items without a playlist fall
     * through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, with the
            // URI added for web streams; otherwise from the local current item; otherwise from the
            // app title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared, so a stopped service with that text
                    // falls back below.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service has no current track, so a list position
                    // chosen with prev or next is what is shared.
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppTitleResolver.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position, player state and current index each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding heading, divider line and text for each
     * empty section; dialog 3 starts the fetch for pendingItem, or dismisses itself when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows R.string.track_has_no_title instead.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll is applied only when the description is shown, and
                            // is posted so it runs once the newly visible text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // Getting track info
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams fetch server metadata unless their URI equals lastBadStreamUri;
                    // in that case the item's own info is shown without a fetch. Assets and other
                    // files use their own loaders.
                    if (item.type.isLiveStream()) {
                        if (isNewStreamUri(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new StreamStatusListener(this, item));
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(new TrackDetailsDisplay(this, item),
                                    new NoTrackDetailsDisplay(this, item), new TrackInfoErrorToast(this));
                            pendingTask = assetTask;
                            try {
                                // Asset paths are the item URI under the playlist folder, e.g.
                                // folder audio and URI a.mp3 give audio/a.mp3.
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                // An asset that cannot be opened ends the fetch silently: pending
                                // state is cleared and the progress dialog removed on the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss the progress dialog.
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Items that are neither live streams nor assets are read by URI
                            // through a StreamLoadTask, with the same details, no-details and
                            // error callbacks as assets.
                            StreamLoadTask streamTask = new StreamLoadTask(new TrackDetailsDisplay(this, item),
                                    new NoTrackDetailsDisplay(this, item), new TrackInfoErrorToast(this));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                    }

                } else {
                    // No pending item, e.g. the dialog re-shown after its fetch ended, so the
                    // progress dialog is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss the progress dialog.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            int id = R.id.repeat_mode_off;
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsSound; pendingTrackIndex supplies the
     * track. A denied or cancelled request leaves the arrays empty or denied and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped activity, an expandable playlist is refreshed based on the
     * manager's status: EXPANDED re-expands from resources, SAVED reloads with a one-day maximum
     * age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAdLoad();
            PlaylistStatus status = Audio582024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the track-info dialog is
     * showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        // A sound request waiting for a permission answer outlives a rotation.
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Binds the audio service with a START intent and registers three local receivers; the null
     * checks make repeated calls harmless, and the final refresh shows the idle state until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.example.audioapp.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioapp.Audio582024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync task, unbinds, unregisters receivers and clears cached views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio582024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // trackTitleView and seekBar are nulled so refreshPlaybackUi and setTrackTitle find fresh
        // views next time.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshSpinning, so a refresh animation is not resumed by the next menu
        // creation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //
    // Receives playback broadcasts from the audio service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * All playback broadcasts are ignored unless our playlist is the service's, so another
         * playlist's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.example.audioapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.audioapp.extra.STATE");
                intent.getIntExtra("com.example.audioapp.extra.PLAYER_TYPE", 0);
                // The state extra is a State enum name; valueOf turns it back into the constant.
                AudioService.State status = AudioService.State.valueOf(state);
                switch (status) {
                    // Preparing shows the upcoming title, the pause button and a zeroed position
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped resets the bar and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.audioapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates arrive in the same milliseconds as getCurrentPosition and
                    // feed both the bar and the time text.
                    int seekPosition = intent.getIntExtra("com.example.audioapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; a non-empty text sent after a stop is blanked
                // unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.audioapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; since it is not no_track, refreshPlaybackUi
                // leaves it in place.
                String message = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //
    // Receives broadcasts from the ringtone service.
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.audioapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.audioapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // Receives broadcasts from the playlist manager.
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's answers: a loaded or expanded playlist replaces ours and is synced
         * with the service, a missing saved playlist triggers an expansion, and an expansion error
         * stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service against the
                // old list: the service takes the new one only if it had none or was playing this
                // list.
                boolean loadPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist)));
                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio582024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written back with the current modes.
                    savePlaylist();

                    if (loadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio582024_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (loadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The animation stops even when no playlist was delivered.
                stopRefreshAnimation();
                return;
            }

            if ("com.example.audioapp.Audio582024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.example.audioapp.Audio582024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Only ERROR_EXPANDING needs UI cleanup here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist, the files on storage and what the
     * service is playing, off the UI thread, and redraws the list when anything changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio582024 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Check whether external storage is mounted.
                boolean externalStorage = false;
                {
                    // Read-only mounted storage still counts, since only the existence of files is
                    // checked; when storage is not mounted every file lookup fails.
                    final String state = Environment.getExternalStorageState();
                    externalStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                }

                // Network policy is read once per run and applies to every queued download below.
                boolean isAllowedNetwork = ConnectionPolicy.isDownloadAllowed();

                if (activity.audioService != null) {

                    // Only when the service plays our playlist can a row be the current item;
                    // otherwise AudioItem.empty() stands in for it.
                    boolean isServicePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem audioItem = isServicePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {

                        // Check the corresponding CacheItem, if any.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compare against the service's current item.
                            boolean isCurrentItem = false;
                            // Rows and the current item are matched by the names
                            // AudioItem.getFileName returns, ignoring case.
                            if (audioItem != null &&
                                    item.uri != null && audioItem.uri != null) {
                                isCurrentItem = AudioItem.getFileName(item.uri).equalsIgnoreCase(
                                        AudioItem.getFileName(audioItem.uri));
                            }
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // If item is marked to keep, make sure its file still exists.
                                if (cacheItem.keep) {
                                    // A kept entry whose file is gone, or unreachable because
                                    // storage is unmounted, loses its keep flag.
                                    boolean found = false;
                                    if (externalStorage) {
                                        // Check on external device.
                                        found = (activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded file still present is marked to keep; a missing
                                    // one resets to NONE so it can be downloaded again.
                                    boolean found = false;
                                    if (externalStorage) {
                                        found = (activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
                                    }
                                    if (found) {
                                        // Set to keep the file.
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        // The file is gone; reset its status.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // The status read here was captured from the CacheItem before any
                                // setStatus call above on this pass.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when the network policy
                                // allows and the item is downloadable and not a live stream.
                                if (isAllowedNetwork && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Download if policies allow.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // If item is marked playing but isn't the current item, set it to stopped.
                                    if (!isServicePlaylist || !isCurrentItem) {
                                        // A row marked playing or streaming that the service is
                                        // not playing is set to STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state the row is
                            // skipped without change.
                            if (isServicePlaylist && isCurrentItem) {
                                // Current item should be marked as playing, paused or streaming.
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No audio service; only check the cached files.
                    int n = activity.playlist.size();

                    // Without a service only the file checks run; playback-related statuses are
                    // left untouched.
                    for (int i = 0; i < n && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {

                                    boolean found = false;
                                    if (externalStorage) {
                                        found = (activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
                                    }
                                    if (!found) {
                                        activity.audioCacheService.setKeep(uri, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                    boolean found = false;
                                    if (externalStorage) {
                                        found = (activity.audioCacheService != null) &&
                                                (cacheItem.filename != null) &&
                                                (cacheItem.filename.length() > 0) &&
                                                new File(activity.audioCacheService.getPath(cacheItem.filename)).exists();
                                    }
                                    if (found) {
                                        // Set to keep the file.
                                        activity.audioCacheService.setKeep(uri, true);
                                    } else {
                                        // The file is gone; reset its status.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to a Boolean through the Object return type; onPostExecute casts it back.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean updated = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
