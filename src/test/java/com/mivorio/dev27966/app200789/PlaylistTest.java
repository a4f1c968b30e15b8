/*
 * Checks the playlist model through behaviour the rest of the app relies on. It covers building
 * playlists with PlaylistExpander, saving and reloading them through PlaylistLoader, and stepping
 * through tracks in sequential and shuffled order. It also covers comparing playlists and items
 * and parcelling an AudioItem. Most tests build their playlists with the list helper, and
 * Playlist.resetComparison is called before every isSameAs assertion.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The rules the playlist managers, the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The Robolectric application, used as the storage for saved playlist files and as the source
	 * of the resource arrays.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist of n tracks whose file names double as titles and descriptions, with no
	 * track types; n = 3 gives t0.mp3, t1.mp3 and t2.mp3. Two calls with the same n give playlists
	 * with the same id and tracks, which the comparison test relies on.
	 */
	private static Playlist list(int n, Playlist.RepeatMode repeat, Playlist.PlaylistMode mode) {
		final String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
		}
		// The id is fixed at "id" so that separate list results match, while the comparison test
		// builds one with id "other" that must not match.
		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
		e.repeatMode = repeat;
		e.playlistMode = mode;
		return e.addTracks(files, files, files, null).build();
	}

	@Test
	public void saveThenLoadKeepsThePlaylist() throws IOException {
		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(context);
		e.path = "Folder/list";
		e.description = "about";
		e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		e.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// Only two track types are given for three files, so the third item's kind has to come
		// from its path, and "/sd/f.mp3" is expected to become FILE.
		final Playlist saved = e.addTracks(new String[]{"a.mp3", "http://h/s", "/sd/f.mp3"},
				new String[]{"A", "S", "F"}, new String[]{"da", null, "df"}, new String[]{"asset", "stream"}).build();
		// The current index is set before shuffling, so the saved shuffled order starts from track
		// 2 and the reload must keep both.
		saved.setCurrentIndex(2);
		saved.shuffle();
		// Taken before saving so the loader's timestamp can be bounded between the save and the
		// end of the load.
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "list.json");

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A fresh loader reports pending until load is called; after a good load it is neither
		// failed, cancelled nor running.
		assertTrue(loader.isPending());
		loader.load(context, "list.json");
		assertFalse(loader.isFailed() || loader.isCancelled() || loader.isRunning());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		final Playlist p = loader.getPlaylist(context);
		// Both id and folder come back as the expander's path.
		assertEquals("Folder/list", p.id);
		assertEquals("Folder/list", p.folder);
		assertEquals("about", p.description);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, p.playlistMode);
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.hasSameOrder(saved));
		assertArrayEquals(saved.files, p.files);
		// A null description survives the round trip as null, not as an empty string.
		assertEquals(null, p.getItem(1).description);
		assertEquals(AudioItem.Kind.FILE, p.getItem(2).kind);
		Playlist.resetComparison();
		assertTrue(p.isSameAs(saved));
		assertTrue(p.getItem(0).sameTrack(saved.getItem(0)));
	}

	@Test
	public void cancelStopsLoaderAndExpander() throws IOException {
		new Playlist.PlaylistLoader(list(2, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL)).save(context, "c.json");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Forcing the state to CANCELLED before load must keep it cancelled, and getPlaylist then
		// yields null instead of the saved list.
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		loader.load(context, "c.json");
		assertTrue(loader.isCancelled());
		assertEquals(null, loader.getPlaylist(context));

		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("id", "name");
		// Once the expander is cancelled, later addTracks calls add nothing, so build gives an
		// empty playlist.
		e.cancel();
		assertEquals(0, e.addTracks(new String[]{"a"}, null, null, null).build().size());
		assertTrue(e.isCancelled());
	}

	@Test
	public void expansionFromArraysReplacesTracks() {
		final Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(context);
		e.path = "Audio19545/playlist_200789_27966_19545";
		// This single track must be replaced, not kept, by the resource-array expansion below, so
		// the size equals the resource array length.
		e.addTracks(new String[]{"old.mp3"}, null, null, null);
		final Playlist p = e.addTracks(context, R.array.playlist_files, R.array.playlist_titles,
				R.array.playlist_descriptions, R.array.playlist_track_types).build();
		final String[] files = context.getResources().getStringArray(R.array.playlist_files);
		final String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(files.length, p.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], p.getItem(i).uri);
			assertEquals(titles[i], p.getItem(i).title);
			// The key of each item is its file uri.
			assertEquals(files[i], p.getKey(i));
		}
		// No track is current until one is chosen, and an index one past the end gives null rather
		// than an exception.
		assertEquals(-1, p.getCurrentIndex());
		assertEquals(null, p.getItem(files.length));
		assertEquals(files.length - 1, p.indexOfUri(files[files.length - 1]));
		boolean remote = false;
		for (int i = 0; i < p.size(); i++) {
			remote |= p.getItem(i).isDownloadable();
		}
		// isExpandable is expected to be true exactly when at least one item built from the same
		// arrays is downloadable.
		assertEquals(remote, Playlist.isExpandable(context, R.array.playlist_track_types, R.array.playlist_files));
	}

	@Test
	public void trackTypesGiveKinds() {
		// An explicit type wins regardless of the uri and of case ("Asset"). A null or unknown
		// type ("odd") falls back to the uri: https gives STREAM, an absolute path gives FILE and
		// a bare name gives ASSET.
		assertEquals(AudioItem.Kind.HTML, AudioItem.Kind.fromTrackType("html", "a.mp3"));
		assertEquals(AudioItem.Kind.ASSET, AudioItem.Kind.fromTrackType("Asset", "http://h/a"));
		assertEquals(AudioItem.Kind.STREAM, AudioItem.Kind.fromTrackType(null, "https://h/a"));
		assertEquals(AudioItem.Kind.FILE, AudioItem.Kind.fromTrackType("odd", "/sdcard/a.mp3"));
		assertEquals(AudioItem.Kind.ASSET, AudioItem.Kind.fromTrackType(null, "a.mp3"));
		final AudioItem page = new AudioItem("http://h/p", "P", null, AudioItem.Kind.HTML);
		// An HTML item on an http uri is downloadable and has a web link but is not an asset,
		// while a FILE item is not downloadable.
		assertTrue(page.isDownloadable() && page.hasWebLink() && page.kind.isHtml() && !page.isAsset());
		assertFalse(new AudioItem("/a", "A", null, AudioItem.Kind.FILE).isDownloadable());
	}

	/** What AudioServiceTest leaves out: previous before the first track, and the shuffled order. */
	@Test
	public void previousWrapsAndShuffleStartsAtTheCurrentTrack() {
		final Playlist all = list(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
		// With repeat on all tracks, previous from index 0 of three wraps to index 2.
		all.setCurrentIndex(0);
		assertTrue(all.previous(Playlist.ChangeSource.MANUAL));
		assertEquals(2, all.getCurrentIndex());

		final Playlist shuffled = list(8, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
		shuffled.setCurrentIndex(5);
		// Shuffling from current index 5 must put track 5 first in the shuffled order. Running
		// next with repeat off until it returns false ends on the last shuffled track, and
		// wrapping forward with repeat all must land back on 5.
		shuffled.shuffle();
		while (shuffled.next(Playlist.ChangeSource.AUTOMATIC)) {
		}
		final int last = shuffled.getCurrentIndex();
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(shuffled.next(Playlist.ChangeSource.AUTOMATIC));
		assertEquals(5, shuffled.getCurrentIndex());
		// Going back from the wrapped start returns to the last shuffled track, so previous wraps
		// in shuffled order too.
		assertTrue(shuffled.previous(Playlist.ChangeSource.MANUAL));
		assertEquals(last, shuffled.getCurrentIndex());
		// An empty playlist never advances, even with repeat all.
		assertFalse(list(0, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL).next(Playlist.ChangeSource.MANUAL));
	}

	@Test
	public void comparisons() {
		final Playlist a = list(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
		final Playlist b = list(3, Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
		final Playlist other = new Playlist.PlaylistExpander("other", "name").addTracks(a.files, null, null, null).build();
		// matches compares the playlist's identity, not its tracks: the same files under id
		// "other" do not match, and null does not match either.
		assertTrue(a.matches(b) && !a.matches(other) && !a.matches(null));
		Playlist.resetComparison();
		assertTrue(a.isSameAs(b));
		b.setCurrentIndex(1);
		Playlist.resetComparison();
		// isSameAs also takes the current index into account, while hasSameOrder looks only at the
		// track order, which shuffling changes.
		assertFalse(a.isSameAs(b));
		assertTrue(a.hasSameOrder(b));
		b.shuffle();
		assertFalse(a.hasSameOrder(b));

		final AudioItem item = a.getItem(1);
		assertTrue(AudioItem.areSame(item, b.getItem(1)));
		assertFalse(AudioItem.areSame(item, a.getItem(2)) || AudioItem.areSame(null, item));
		// Empty items never count as the same track, not even as each other.
		assertFalse(AudioItem.empty().sameTrack(AudioItem.empty()) || item.sameTrack(AudioItem.empty()));
		// After b is shuffled, indexOf still gives the track's position in the file order, here 1,
		// and gives -1 for a track the playlist lacks.
		assertEquals(1, b.indexOf(item));
		assertEquals(-1, b.indexOf(AudioItem.empty()));
	}

	@Test
	public void audioItemParcels() {
		final AudioItem item = new AudioItem("http://h/s", "T", "D", AudioItem.Kind.STREAM);
		item.artist = "Ar";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel, because reading starts at the current position, which is just past
		// the written data.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.sameTrack(item));
		assertEquals("D", copy.description);
		assertEquals("Ar", copy.artist);
		// The kind comes back as the same enum constant.
		assertSame(AudioItem.Kind.STREAM, copy.kind);
	}
}
