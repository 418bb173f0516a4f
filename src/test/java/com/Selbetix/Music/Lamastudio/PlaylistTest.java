/*
 * Robolectric tests for the playlist screen and the playlist manager service. They cover the
 * playlist built from the resource arrays, expanding M3U entries into tracks, saving and loading
 * the playlist file with its age checks, cancelling, and the shuffle and repeat modes. Each test
 * drives the manager by calling onHandleIntent on a fresh instance from manager(), with intents
 * built from the MANAGER and EXTRA prefixes. The receiver registered in setUp collects the
 * manager's broadcasts, and broadcasts() delivers and drains them. The current playlist is read
 * and set through static manager methods, so it carries over from one manager instance to the
 * next, and expand() must install its skeleton before the EXPAND intent is handled.
 */
package com.Selbetix.Music.Lamastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Broadcast actions are MANAGER + "broadcast." + name, and "broadcast." has 10 characters, so
	 * stripping MANAGER.length() + 10 in the receiver leaves only the name.
	 */
	private static final String MANAGER = "com.example.audioapp.Audio582024.PlaylistManager.";
	/**
	 * Extra keys are this prefix plus a name such as FILENAME, STATUS or MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";
	/**
	 * SAVE, EXPAND with SAVE_AFTER_EXPANDING, and LOAD all name this file, so a LOAD reads what an
	 * earlier save wrote; the stale-file test finds it under context.getFilesDir().
	 */
	private static final String FILE = "Audio582024_playlist.json";

	/**
	 * Holds the M3U file of the expansion test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	/**
	 * Each entry is the broadcast's name plus, when a STATUS extra is present, a space and that
	 * status, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	/**
	 * The manager reads its arrays by resource id; this one serves the test's arrays for them.
	 */
	public static class ArrayManager extends Audio582024_PlaylistManager {
		/**
		 * Static, so the map is shared by every ArrayManager instance and keeps its entries from
		 * one test to the next; an id not in the map falls back to the real resources.
		 */
		static final Map<Integer, String[]> ARRAYS = new HashMap<Integer, String[]>();

		@Override
		public Resources getResources() {
			final Resources base = super.getResources();
			// The wrapper is built from the base's assets, metrics and configuration, so
			// everything except getStringArray answers as the real resources would.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(final int id) {
					return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
				}
			};
		}
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			// Only these five broadcast names are collected; any other action from the manager is
			// not recorded.
			filter.addAction(MANAGER + "broadcast." + action);
		}
		// An intent matches only if every category it carries is in the filter, so adding the
		// default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager queues broadcasts to the main looper, so nothing reaches this
		// receiver until broadcasts() idles that looper.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				final String status = intent.getStringExtra(EXTRA + "STATUS");
				// Example: action MANAGER + "broadcast.ERROR" with STATUS "CANCELLED_EXPANDING" is
				// recorded as "ERROR CANCELLED_EXPANDING".
				broadcasts.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private static Audio582024_PlaylistManager manager() {
		// Each call creates a new service and runs its onCreate; the tests then call
		// onHandleIntent on it directly, so the intent is handled on the calling thread before the
		// call returns.
		return Robolectric.buildService(ArrayManager.class).create().get();
	}

	private static Intent load(final long maxAge) {
		// maxAge is in milliseconds; 86400000 is 24 × 3600000, one day, and the stale-file test
		// shows that 0 loads a file of any age.
		return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Hands the manager a skeleton playlist and an EXPAND intent for the given entries, as
	 * Audio582024.expandPlaylist does.
	 */
	private Intent expand(final String[] files, final String[] types) {
		// Files and types come from the caller, while titles and descriptions always have three
		// entries; the cancel test passes a single file, so only the first of each is paired with
		// it.
		ArrayManager.ARRAYS.put(R.array.Audio582024_track_files, files);
		ArrayManager.ARRAYS.put(R.array.Audio582024_track_titles, new String[] { "Entry 1", "Entry 2", "Entry 3" });
		ArrayManager.ARRAYS.put(R.array.Audio582024_track_descriptions, new String[] { "d1", "d2", "d3" });
		ArrayManager.ARRAYS.put(R.array.Audio582024_track_types, types);
		// A playlist with an id and no tracks becomes the current one; the EXPAND intent fills it
		// from the arrays named in the intent.
		final Playlist.Builder builder = new Playlist.Builder(context);
		builder.id = "Audio582024/playlist_1020967_833090_582024";
		Audio582024_PlaylistManager.setCurrentPlaylist(builder.build());
		// The arrays are passed by resource id, which ArrayManager answers from ARRAYS.
		// SAVE_AFTER_EXPANDING makes the manager also write FILE, which is why PLAYLIST_SAVED
		// follows PLAYLIST_EXPANDED.
		return new Intent(MANAGER + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio582024_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio582024_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio582024_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio582024_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private List<String> broadcasts() {
		// Idling the main looper delivers the queued broadcasts. Copying and then clearing means
		// each call returns only what arrived since the previous call.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> sent = new ArrayList<String>(broadcasts);
		broadcasts.clear();
		return sent;
	}

	private static PlaylistStatus status() {
		// Read through the application context rather than a manager instance, so it reflects the
		// work of whichever instance ran last.
		return Audio582024_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	private static RecyclerView list(final Audio582024 activity) {
		// Idling first applies pending adapter changes. The list is then measured and laid out at
		// a fixed 480 × 800 so that its rows get view holders before they are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static TextView row(final RecyclerView list, final int position) {
		// The position must have a bound holder after list(), or this throws a
		// NullPointerException.
		return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static boolean bold(final TextView row) {
		// A null typeface counts as not bold; the tests use boldness to find the row the screen
		// marks as current.
		return row.getTypeface() != null && (row.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	private static Audio582024 launch() {
		// The host is constructed before the activity is built, as in every test that builds the
		// screen; this helper does not keep it.
		new AppHost();
		return Robolectric.buildActivity(Audio582024.class).setup().get();
	}

	private static Playlist playlist(final Audio582024 activity) {
		// Reads the adapter's own playlist field, so assertions and calls act on the very object
		// the screen shows.
		return ((PlaylistAdapter) list(activity).getAdapter()).playlist;
	}

	private static String pref(final String key) {
		// The mode indicators store their choice in these preferences; a missing key gives null.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.audioapp.AudioActivity", 0)
				.getString(key, null);
	}

	@Test
	public void shippedPlaylistIsBuiltFromTheArraysAndListed() {
		final Audio582024 activity = launch();
		final RecyclerView list = list(activity);
		// Three rows, from the app's own arrays, since the screen does not use ArrayManager.
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Morning Tone", row(list, 0).getText().toString());
		assertEquals("Night Tone", row(list, 2).getText().toString());
		assertEquals("Audio582024", playlist(activity).folder);
		// A long press opens the row's track menu.
		assertTrue(row(list, 1).performLongClick());
		// The long-press dialog's list adapter holds MenuItem objects; the first is "Track info"
		// with item id 1.
		final MenuItem item = (MenuItem) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		assertEquals(1, item.getItemId());
	}

	@Test
	public void managerExpandsM3uEntriesSavesAndLoadsTheFile() throws Exception {
		final File m3u = folder.newFile("list.m3u");
		// Entry 1 has an #EXTINF duration and title, the blank line is skipped, the http entry has
		// duration -1, and sub/plain.mp3 has no #EXTINF line.
		write(m3u, "#EXTM3U\n#EXTINF:12,First Song\nsong1.mp3\n\n#EXTINF:-1,Radio\nhttp://localhost/live\nsub/plain.mp3\n");
		final String m3uUri = m3u.toURI().toString();
		final AppHost host = new AppHost();
		final Audio582024 activity = Robolectric.buildActivity(Audio582024.class).setup().get();
		// Called after setup and after each click so the service acts on it before the next check.
		host.run();
		// The service plays the screen's playlist at track 1; the expanded playlist takes that over.
		row(list(activity), 0).performClick();
		host.run();
		// The M3U entry is in the middle, so the result is track1, its three entries, then track3:
		// 1 + 3 + 1 = 5 tracks.
		manager().onHandleIntent(expand(new String[] { "track1.mp3", m3uUri, "track3.mp3" },
				new String[] { "AUDIO", "M3U", "AUDIO" }));
		// The expanded playlist starts at index 0, taken from the track the service was playing.
		assertEquals(0, Audio582024_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status());

		final Playlist expanded = Audio582024_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio582024", expanded.folder);
		assertEquals(0, expanded.getCurrentIndex());
		assertEquals(5, expanded.size());
		assertEquals("track1.mp3", expanded.getItem(0).uri);
		// The relative song1.mp3 is resolved against the M3U file's URI, and each M3U entry takes
		// the description of the entry it replaced ("d2").
		assertEquals(new AudioItem(m3u.toURI().resolve("song1.mp3").toURL().toString(), "First Song", "d2",
				AudioItem.Type.AUDIO), expanded.getItem(1));
		assertEquals(new AudioItem("http://localhost/live", "Radio", "d2", AudioItem.Type.LIVE_STREAM),
				expanded.getItem(2));
		// With no #EXTINF line, the title is the file name without its "sub/" path.
		assertEquals("plain.mp3", expanded.getItem(3).title);
		assertEquals("Entry 3", expanded.getItem(4).title);
		// The screen lists the expanded tracks.
		final RecyclerView list = list(activity);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("First Song", row(list, 1).getText().toString());

		// The next launch loads the saved file.
		Audio582024_PlaylistManager.setCurrentPlaylist(null);
		manager().onHandleIntent(load(86400000L));
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status());
		final Playlist loaded = Audio582024_PlaylistManager.getCurrentPlaylist();
		// Loaded and expanded playlists must agree by isSame, item for item, and on the folder.
		assertTrue(loaded.isSame(expanded));
		assertEquals(expanded.items, loaded.items);
		assertEquals("Audio582024", loaded.folder);

		// Refresh while plain.mp3 plays, after the M3U file gained an entry at its top: the index is
		// found again from the playing item, not carried over from the old list.
		row(list(activity), 3).performClick();
		host.run();
		// first.mp3 is prepended, so the list becomes track1, first, song1, live, plain, track3,
		// and plain.mp3 moves from index 3 to index 4.
		write(m3u, "first.mp3\n" + new String(Files.readAllBytes(m3u.toPath()), "UTF-8"));
		manager().onHandleIntent(expand(new String[] { "track1.mp3", m3uUri, "track3.mp3" },
				new String[] { "AUDIO", "M3U", "AUDIO" }));
		final Playlist refreshed = Audio582024_PlaylistManager.getCurrentPlaylist();
		// Right after the expansion no index is set yet; it is assigned only once the main looper
		// runs.
		assertEquals(-1, refreshed.getCurrentIndex());
		// Idles the main looper, which lets the service take the refreshed playlist and match its
		// playing item to index 4; the broadcasts themselves are not checked.
		broadcasts();
		final AudioService service = host.service(AudioService.class);
		assertEquals(4, refreshed.getCurrentIndex());
		assertTrue(service.getPlaylist() == refreshed);
		assertTrue(bold(row(list(activity), 4)));
		// From index 4, next reaches track3.mp3; an index carried over as 3 would have reached
		// plain.mp3 instead.
		activity.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("track3.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void missingStaleFutureAndUnreadableFilesAreNotLoaded() throws Exception {
		// No file has been saved in this test, so the load reports NOT_FOUND.
		manager().onHandleIntent(load(86400000L));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

		final Playlist.Builder builder = new Playlist.Builder(context);
		builder.id = "Audio582024/p";
		// One track, with the other three arrays null, is enough to produce a file to edit.
		builder.setTracks(new String[] { "a.mp3" }, null, null, null);
		Audio582024_PlaylistManager.setCurrentPlaylist(builder.build());
		manager().onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals(Collections.singletonList("PLAYLIST_SAVED"), broadcasts());

		final File file = new File(context.getFilesDir(), FILE);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		final long now = System.currentTimeMillis();
		// With a one-day limit, a file saved 25 hours ago is too old, and one dated an hour ahead
		// is rejected too; both report STALE.
		for (final long savedAt : new long[] { now - 25 * 3600000L, now + 3600000L }) {
			json.put("savedAt", savedAt);
			write(file, json.toString());
			manager().onHandleIntent(load(86400000L));
			assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		}
		// A max age of 0 (Audio582024_PlaylistManager.loadIntent) loads a file of any age.
		manager().onHandleIntent(Audio582024_PlaylistManager.loadIntent(context, FILE));
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), broadcasts());
		assertEquals("a.mp3", Audio582024_PlaylistManager.getCurrentPlaylist().getItem(0).uri);

		// A file holding only savedAt passes the age check when the max age is 0, then fails while
		// the playlist is read, and the manager reports the status LOADING.
		write(file, "{\"savedAt\": 1}");
		manager().onHandleIntent(load(0L));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED LOADING"), broadcasts());
	}

	@Test
	public void cancelStopsARunningExpansionAndALoad() throws Exception {
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The response is sent chunked (length 0). It writes one line, signals requested, waits up
		// to 10 s for release, then sends the rest, so the expansion is held mid-read.
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			final OutputStream body = exchange.getResponseBody();
			body.write("one.mp3\n".getBytes("UTF-8"));
			body.flush();
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write("two.mp3\nthree.mp3\n".getBytes("UTF-8"));
			body.close();
		});
		server.start();
		try {
			final Audio582024_PlaylistManager manager = manager();
			final Intent intent = expand(new String[] { "http://localhost:" + server.getAddress().getPort()
					+ "/list.m3u" }, new String[] { "M3U" });
			final Playlist skeleton = Audio582024_PlaylistManager.getCurrentPlaylist();
			// The expansion runs on its own thread so the test can cancel it while it blocks on
			// the response.
			final Thread worker = new Thread(() -> manager.onHandleIntent(intent));
			worker.start();
			// Once the first line is out, the manager is inside the expansion, which the status
			// EXPANDING confirms.
			assertTrue(requested.await(10, TimeUnit.SECONDS));
			assertEquals(PlaylistStatus.EXPANDING, status());
			// CANCEL goes through onStartCommand on the test thread while the worker is still
			// inside onHandleIntent.
			manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
			// Releasing the server lets the blocked read finish, so the worker sees the
			// cancellation and returns before the join times out.
			release.countDown();
			worker.join(10000);
			// Only the cancellation error arrives, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
			assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), broadcasts());
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
			// The skeleton, the same instance, is still current; a cancelled expansion replaces
			// nothing.
			assertTrue(skeleton == Audio582024_PlaylistManager.getCurrentPlaylist());

			// A load that the cancelled manager still handles reports CANCELLED_LOADING.
			manager.onHandleIntent(load(0L));
			assertEquals(Collections.singletonList("ERROR CANCELLED_LOADING"), broadcasts());
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void shuffleIndicatorShufflesAndStoresTheMode() {
		final AppHost host = new AppHost();
		final Audio582024 activity = Robolectric.buildActivity(Audio582024.class).setup().get();
		host.run();
		// Each click toggles the mode and stores it under PLAYLIST_MODE.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		final Playlist playlist = playlist(activity);
		// Sorting a copy checks that the shuffle order is a permutation of 0, 1, 2 without fixing
		// which one.
		final ArrayList<Integer> order = new ArrayList<Integer>(playlist.shuffleOrder);
		Collections.sort(order);
		assertEquals(Arrays.asList(0, 1, 2), order);

		// Next and previous, through the service that plays our playlist, follow the shuffle order.
		activity.findViewById(R.id.next).performClick();
		host.run();
		assertEquals((int) playlist.shuffleOrder.get(0), playlist.getCurrentIndex());
		activity.findViewById(R.id.next).performClick();
		host.run();
		assertEquals((int) playlist.shuffleOrder.get(1), playlist.getCurrentIndex());
		activity.findViewById(R.id.prev).performClick();
		host.run();
		assertEquals((int) playlist.shuffleOrder.get(0), playlist.getCurrentIndex());

		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
	}

	@Test
	public void repeatIndicatorCyclesModesThatRuleTheEndOfTheList() {
		final Audio582024 activity = launch();
		final View repeat = activity.findViewById(R.id.indicator_repeat);
		final Playlist playlist = playlist(activity);

		// Each click moves to the next mode: ONE_TRACK, then ALL_TRACKS, then OFF, and stores it
		// under REPEAT_MODE.
		repeat.performClick();
		assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		playlist.setCurrentIndex(0);
		// In ONE_TRACK a manual next still moves on (0 to 1), while an automatic advance at index
		// 2 stays on 2; a manual next at the last index returns false.
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));

		repeat.performClick();
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		// In ALL_TRACKS the ends wrap: an automatic next from 2 goes to 0 and previous from 0 goes
		// to 2.
		assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		repeat.performClick();
		assertEquals("OFF", pref("REPEAT_MODE"));
		// With OFF, next at the end and previous at the start both return false and leave the
		// index where it was.
		assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void prevAndNextMoveTheScreensOwnIndexWhileTheServiceHoldsAnotherPlaylist() {
		final AppHost host = new AppHost();
		final AudioService service = host.service(AudioService.class);
		final Playlist.Builder other = new Playlist.Builder(context);
		other.id = "other";
		other.setTracks(new String[] { "x.mp3", "y.mp3" }, null, null, null);
		// The service is given a different two-track playlist before the screen is built.
		service.setPlaylist(other.build());

		final Audio582024 activity = Robolectric.buildActivity(Audio582024.class).setup().get();
		host.run();
		// Two nexts move the screen's index from none to 0 and then to 1, so row 1 is bold; prev
		// brings it back to 0.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		RecyclerView list = list(activity);
		assertTrue(bold(row(list, 1)));
		assertFalse(bold(row(list, 0)));
		activity.findViewById(R.id.prev).performClick();
		list = list(activity);
		assertTrue(bold(row(list, 0)));
		assertFalse(bold(row(list, 1)));
		host.run();
		// The service's playlist keeps index -1, so the screen's prev and next did not move it.
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
	}

	private static void write(final File file, final String text) throws Exception {
		// Files.write replaces any earlier content of the file.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
