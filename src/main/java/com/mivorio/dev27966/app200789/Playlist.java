package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * A playlist: its tracks (the four track arrays, one AudioItem per file), the current index, the
 * play order under shuffle, the repeat and playlist modes and the player state shown for it.
 * PlaylistLoader reads and writes it as a JSON file; PlaylistExpander builds it from the arrays.
 * <p>
 * Track types (the track-types array): "asset" (a file in the playlist's asset folder), "file"
 * (a local file path), "stream" (a remote audio url), "html" (a web page). A missing or unknown
 * type is taken from the uri (see AudioItem.Kind.fromTrackType). A list with a stream or web page
 * is expandable: it is expanded and saved through its playlist manager.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum UpdateMode { AUTOMATIC }

	/** Why the current track changes: the user asked, or the player reached a track's end. */
	public enum ChangeSource { MANUAL, AUTOMATIC }

	public final String id;
	public final String name;
	/** Asset folder of the "asset" tracks. */
	public final String folder;
	public String description;
	public String artwork;
	public String author;
	public String category;
	public String extras;
	public String album;
	public String copyright;
	public String sourceId;
	public String sourceUri;
	public String sourceName;
	public String sourceType;
	public final String[] files;
	public final String[] titles;
	public final String[] descriptions;
	public final String[] trackTypes;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public volatile AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** Play order under SHUFFLE (a permutation of the indexes), null until shuffled. */
	private int[] order;

	private static final Map<Playlist, String> signatures = new WeakHashMap<>();
	private static final Random random = new Random();

	Playlist(String id, String name, String folder, String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.files = files != null ? files : new String[0];
		final int n = this.files.length;
		this.titles = Arrays.copyOf(titles != null ? titles : new String[0], n);
		this.descriptions = Arrays.copyOf(descriptions != null ? descriptions : new String[0], n);
		this.trackTypes = Arrays.copyOf(trackTypes != null ? trackTypes : new String[0], n);
		final List<AudioItem> list = new ArrayList<>(n);
		for (int i = 0; i < n; i++) {
			list.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i],
					AudioItem.Kind.fromTrackType(this.trackTypes[i], this.files[i])));
		}
		items = Collections.unmodifiableList(list);
	}

	/** Whether the arrays hold a track that is a remote stream or a web page (see the class comment). */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		final Resources res = context.getResources();
		final String[] files = res.getStringArray(filesResId);
		final String[] types = res.getStringArray(trackTypesResId);
		for (int i = 0; i < files.length; i++) {
			final AudioItem.Kind kind = AudioItem.Kind.fromTrackType(i < types.length ? types[i] : null, files[i]);
			if (kind == AudioItem.Kind.STREAM || kind == AudioItem.Kind.HTML) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The cache key of the item at index: its uri. */
	public String getKey(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).sameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At a track's end (AUTOMATIC) ONE_TRACK stays on the
	 * track; after the last track ALL_TRACKS starts over, the other modes stay and return false.
	 */
	public synchronized boolean next(ChangeSource source) {
		return move(1, source);
	}

	/** The mirror of next: before the first track ALL_TRACKS goes to the last. */
	public synchronized boolean previous(ChangeSource source) {
		return move(-1, source);
	}

	private boolean move(int step, ChangeSource source) {
		final int n = items.size();
		if (n == 0) {
			return false;
		}
		if (playlistMode == PlaylistMode.SHUFFLE && (order == null || order.length != n)) {
			shuffle();
		}
		if (currentIndex == -1) {
			currentIndex = playIndex(0);
			return true;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && source == ChangeSource.AUTOMATIC) {
			return true;
		}
		int position = playPosition(currentIndex) + step;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = (position + n) % n;
		}
		currentIndex = playIndex(position);
		return true;
	}

	private int playIndex(int position) {
		return playlistMode == PlaylistMode.SHUFFLE && order != null ? order[position] : position;
	}

	private int playPosition(int index) {
		if (playlistMode == PlaylistMode.SHUFFLE && order != null) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	/** A new random play order that starts with the current track. */
	public synchronized void shuffle() {
		final int n = items.size();
		final int[] newOrder = new int[n];
		for (int i = 0; i < n; i++) {
			newOrder[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		for (int i = 0; i < n && currentIndex != -1; i++) {
			if (newOrder[i] == currentIndex) {
				newOrder[i] = newOrder[0];
				newOrder[0] = currentIndex;
			}
		}
		order = newOrder;
	}

	public synchronized boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** The same playlist: the same id. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * This exact list: the same playlist with the same tracks, order and current index. Compares
	 * signatures taken once per playlist since the last resetComparison().
	 */
	public boolean isSameAs(Playlist other) {
		return other == this || (matches(other) && signature(this).equals(signature(other)));
	}

	public static void resetComparison() {
		synchronized (signatures) {
			signatures.clear();
		}
	}

	private static String signature(Playlist p) {
		synchronized (signatures) {
			String s = signatures.get(p);
			if (s == null) {
				synchronized (p) {
					s = Arrays.deepToString(new Object[]{p.files, p.titles, p.descriptions, p.trackTypes,
							p.order, p.currentIndex});
				}
				signatures.put(p, s);
			}
			return s;
		}
	}

	/**
	 * The state of a loader or an expander: PENDING when made, RUNNING while working, then DONE
	 * or FAILED; CANCELLED when its manager says so.
	 */
	abstract static class Task {
		public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		synchronized boolean begin() {
			if (isCancelled()) {
				return false;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			return true;
		}

		synchronized void end(PlaylistLoader.LoaderState newState) {
			if (!isCancelled()) {
				state = newState;
			}
		}
	}

	/** Reads and writes a playlist file (JSON, with the time it was saved) in the app's files folder. */
	public static class PlaylistLoader extends Task {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** When the file was saved (epoch ms): set by load and save. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
		public void load(Context context, String fileName) throws IOException {
			if (!begin()) {
				return;
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (FileInputStream in = context.openFileInput(fileName)) {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				final Playlist p = fromJson(json);
				timestamp = json.getLong("timestamp");
				playlist = p;
				end(LoaderState.DONE);
			} catch (JSONException | RuntimeException e) {
				end(LoaderState.FAILED);
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist given or last loaded. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			if (!begin()) {
				return;
			}
			try {
				final long now = System.currentTimeMillis();
				final byte[] data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
				try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				timestamp = now;
				end(LoaderState.DONE);
			} catch (JSONException | RuntimeException e) {
				end(LoaderState.FAILED);
				throw new IOException("Cannot write playlist file " + fileName, e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("folder", p.folder);
			json.put("description", p.description);
			json.put("artwork", p.artwork);
			json.put("author", p.author);
			json.put("category", p.category);
			json.put("extras", p.extras);
			json.put("album", p.album);
			json.put("copyright", p.copyright);
			json.put("sourceId", p.sourceId);
			json.put("sourceUri", p.sourceUri);
			json.put("sourceName", p.sourceName);
			json.put("sourceType", p.sourceType);
			json.put("repeatMode", p.repeatMode.name());
			json.put("playlistMode", p.playlistMode.name());
			final JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.files.length; i++) {
				final JSONObject track = new JSONObject();
				track.put("file", p.files[i]);
				track.put("title", p.titles[i]);
				track.put("description", p.descriptions[i]);
				track.put("type", p.trackTypes[i]);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			synchronized (p) {
				json.put("currentIndex", p.currentIndex);
				if (p.order != null) {
					final JSONArray order = new JSONArray();
					for (int index : p.order) {
						order.put(index);
					}
					json.put("order", order);
				}
			}
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray tracks = json.getJSONArray("tracks");
			final int n = tracks.length();
			final String[] files = new String[n];
			final String[] titles = new String[n];
			final String[] descriptions = new String[n];
			final String[] types = new String[n];
			for (int i = 0; i < n; i++) {
				final JSONObject track = tracks.getJSONObject(i);
				files[i] = optString(track, "file");
				titles[i] = optString(track, "title");
				descriptions[i] = optString(track, "description");
				types[i] = optString(track, "type");
			}
			final Playlist p = new Playlist(optString(json, "id"), optString(json, "name"),
					optString(json, "folder"), files, titles, descriptions, types);
			p.description = optString(json, "description");
			p.artwork = optString(json, "artwork");
			p.author = optString(json, "author");
			p.category = optString(json, "category");
			p.extras = optString(json, "extras");
			p.album = optString(json, "album");
			p.copyright = optString(json, "copyright");
			p.sourceId = optString(json, "sourceId");
			p.sourceUri = optString(json, "sourceUri");
			p.sourceName = optString(json, "sourceName");
			p.sourceType = optString(json, "sourceType");
			p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			p.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
			p.setCurrentIndex(json.optInt("currentIndex", -1));
			final JSONArray order = json.optJSONArray("order");
			if (order != null && order.length() == n) {
				p.order = new int[n];
				for (int i = 0; i < n; i++) {
					p.order[i] = order.getInt(i);
				}
			}
			return p;
		}

		private static String optString(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key, null);
		}
	}

	/**
	 * Builds a playlist from the four track arrays: for the manager from (id, name) and the
	 * arrays, for a screen from a Context, its path and the array resources. Adding tracks
	 * replaces those held. The manager can cancel it while it works.
	 */
	public static class PlaylistExpander extends Task {

		public String id;
		public String name;
		/** The playlist's asset folder; also its id when none is given. */
		public String path;
		/** Set by the screens; the playlist does not keep it. */
		public String ownerClassName;
		public UpdateMode updateMode;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public String description;
		public String artwork;
		public String author;
		public String category;
		public String extras;
		public String album;
		public String copyright;
		public String sourceId;
		public String sourceUri;
		public String sourceName;
		public String sourceType;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander(Context context) {
		}

		public synchronized void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Takes these arrays as the tracks, in place of any held. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!begin()) {
				return this;
			}
			this.files = files != null ? files.clone() : null;
			this.titles = titles != null ? titles.clone() : null;
			this.descriptions = descriptions != null ? descriptions.clone() : null;
			this.trackTypes = trackTypes != null ? trackTypes.clone() : null;
			return this;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public Playlist build() {
			final String folder = path != null ? path : id;
			final Playlist p = new Playlist(id != null ? id : path, name, folder, files, titles, descriptions, trackTypes);
			p.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
			p.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
			p.description = description;
			p.artwork = artwork;
			p.author = author;
			p.category = category;
			p.extras = extras;
			p.album = album;
			p.copyright = copyright;
			p.sourceId = sourceId;
			p.sourceUri = sourceUri;
			p.sourceName = sourceName;
			p.sourceType = sourceType;
			end(PlaylistLoader.LoaderState.DONE);
			return p;
		}
	}
}
