/*
 * Runs the same scenarios against each of seven playlist-manager IntentService classes, picked by
 * a screen name that forms both the class name and the prefix of its action and broadcast strings.
 * handle calls onHandleIntent directly by reflection, so the work runs on the test thread; it then
 * idles the main looper and turns each recorded local broadcast into "NAME" or "NAME:STATUS".
 * callStatic finds a manager's static helper by return type and argument count because the helper
 * names differ between managers. The steps of the first test build on each other: the file saved
 * early is loaded, expanded, saved again and finally deleted.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PlaylistStatus;

/** Each of the seven playlist managers, driven by intents as Android starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String EXTRA = "com.mivorio.dev27966.app200789.PlaylistManager.extra.";
	private static final String FILE = "managed_playlist.json";

	/**
	 * name "{0}" puts the screen name in each test's display name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		final List<Object[]> list = new ArrayList<>();
		for (String screen : new String[]{"Audio19211", "Audio19322", "Audio19332", "Audio19544", "Audio19545",
				"Audio19546", "Audio19547"}) {
			list.add(new Object[]{screen});
		}
		return list;
	}

	private final String prefix;
	private final Class<?> managerClass;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Context context;
	private IntentService service;

	public PlaylistManagersTest(String screen) throws ClassNotFoundException {
		// prefix ends in a dot, so action and broadcast names are formed by appending "action." or
		// "broadcast." to it.
		prefix = "com.mivorio.dev27966.app200789." + screen + ".PlaylistManager.";
		managerClass = Class.forName("com.mivorio.dev27966.app200789." + screen + "_PlaylistManager");
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		service = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
		final IntentFilter filter = new IntentFilter();
		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs the intent on the worker path and gives the broadcasts it sent, as "NAME[:STATUS]". */
	private List<String> handle(Intent intent) throws Exception {
		broadcasts.clear();
		// onHandleIntent is protected on IntentService; calling it directly skips the worker
		// thread and its queue.
		final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// The idle delivers broadcasts queued on the main looper before the recorded list is read.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> names = new ArrayList<>();
		for (Intent b : broadcasts) {
			final String status = b.getStringExtra(EXTRA + "STATUS");
			// For example an action ending in "broadcast.ERROR" with status ERROR_LOADING becomes
			// "ERROR:ERROR_LOADING".
			names.add(b.getAction().substring((prefix + "broadcast.").length()) + (status != null ? ":" + status : ""));
		}
		return names;
	}

	private Intent action(String name) {
		return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent load(long maxAge) {
		return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The manager's own static helper of the given return type (each manager names it its own way). */
	private Object callStatic(Class<?> returnType, Object... args) throws Exception {
		// Returns the first static method that matches on return type and arity;
		// getDeclaredMethods has no fixed order.
		for (Method m : managerClass.getDeclaredMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returnType
					&& m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new AssertionError("no static " + returnType.getSimpleName() + " helper");
	}

	private PlaylistStatus status() throws Exception {
		// The one-argument helper that returns a PlaylistStatus.
		return (PlaylistStatus) callStatic(PlaylistStatus.class, (ContextWrapper) context);
	}

	@Test
	public void loadExpandSaveAndCancelThroughIntents() throws Exception {
		// 86400000 ms is one day; with no file saved yet, the load reports NOT_FOUND.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(load(86400000L)));
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		final Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		template.path = "Test/list";
		// Saves an empty list with id "Test/list" to FILE so that the next LOAD finds it fresh.
		new Playlist.PlaylistLoader(template.build()).save(context, FILE);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(86400000L)));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Test/list", ((Playlist) callStatic(Playlist.class)).id);
		// A player holding the loaded list, so the test can check that the expansion reaches it.
		final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist((Playlist) callStatic(Playlist.class));

		final Intent expand = action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand));
		assertEquals(PlaylistStatus.SAVED, status());
		final int tracks = context.getResources().getStringArray(R.array.playlist_files).length;
		assertEquals(tracks, ((Playlist) callStatic(Playlist.class)).size());
		// The player that holds the list is handed the expanded one.
		assertEquals(tracks, player.get().getPlaylist().size());
		player.destroy();

		// The saved file is the expanded list; one just saved is stale for an age limit of 1 ms.
		Thread.sleep(5);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), handle(load(1)));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(load(0)));
		final Playlist loaded = (Playlist) callStatic(Playlist.class);
		assertEquals("Test/list", loaded.id);
		assertEquals(tracks, loaded.size());

		// SAVE under another file name writes the held list to copy.json, which a fresh loader
		// reads back.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
		final Playlist.PlaylistLoader copy = new Playlist.PlaylistLoader();
		copy.load(context, "copy.json");
		assertEquals(tracks, copy.getPlaylist(context).size());

		context.deleteFile(FILE);
		// The preferences name is the prefix without its trailing dot; clearing them and deleting
		// the file makes the status UNKNOWN.
		context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().clear().commit();
		assertEquals(PlaylistStatus.UNKNOWN, status());

		// CANCEL is taken on the main thread; a LOAD still queued reports the cancellation.
		service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), handle(load(0)));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void badFileAndMissingNameAreLoadErrors() throws Exception {
		// A file that is not valid JSON gives ERROR_LOADING; LOAD and SAVE without a FILENAME
		// extra give ERROR broadcasts.
		try (java.io.FileOutputStream out = context.openFileOutput(FILE, 0)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(load(0)));
		assertTrue(handle(new Intent(prefix + "action.LOAD")).contains("ERROR:ERROR_LOADING"));
		assertTrue(handle(new Intent(prefix + "action.SAVE")).contains("ERROR:ERROR_SAVING"));
	}
}
