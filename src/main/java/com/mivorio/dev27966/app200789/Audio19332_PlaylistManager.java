/*
 * Runs queued LOAD, EXPAND and SAVE requests for playlists one at a time on the IntentService
 * worker thread and reports each outcome as a local broadcast. Progress is kept in the status
 * field and also written to private SharedPreferences by setStatus, so the static
 * isLoading/isSaving/isExpanding helpers can read it through any context. The static
 * currentPlaylist is shared by all requests: a successful load or expand replaces it, and expand
 * and save read from it. A CANCEL intent is acted on in onStartCommand, which sets flags and
 * cancels the loader and expander that the worker thread checks after its work finishes.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Audio19332_PlaylistManager extends IntentService {
	
	/**
	 * Broadcast actions and request actions are built by appending suffixes such as "action.LOAD"
	 * or "broadcast.ERROR" to this prefix.
	 */
	private static final String PREFIX = "com.mivorio.dev27966.app200789.Audio19332.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app200789.PlaylistManager.extra.";
	private static final String STATUS_EXTRA = "com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS";
	/**
	 * Name of the private preferences file whose "STATUS" key holds the last PlaylistStatus name
	 * written by setStatus.
	 */
	private static final String PRIVATE_PREFS = "com.mivorio.dev27966.app200789.Audio19332.PlaylistManager";
	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND store their result here, and
	 * EXPAND and SAVE start from it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast sent from onHandleIntent has a manager to use.
	 */
	private LocalBroadcastManager broadcaster = null;

	public Audio19332_PlaylistManager() {
		super("Audio19332_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns the loaded playlist only if it loaded without cancellation or failure and is fresh
	 * enough; otherwise returns null and leaves the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example with maxAgeMillis 86400000: a playlist stamped 90000000 ms before
					// now is STALE, one stamped 1000 ms before is FRESH, and a timestamp in the
					// future makes the age negative, which is also STALE.
					final long playlistAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 ||
							!(playlistAge < 0 || playlistAge > maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch(FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only a failure overwrites the status, so FRESH or STALE set above are kept.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return result;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename; a
	 * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced here, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is read from the field when this method runs, so callers set the error status
	 * first and then call this.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction(PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * commit writes synchronously, so a later getStatus call from another component sees the new
	 * value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio19332_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still running or pending is marked cancelled unless a save is under
		// way; an active expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// If the extra is missing, the default of 86400000 ms (24 × 60 × 60 × 1000) limits
				// the playlist to one day old.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a playlist that loaded while a
					// CANCEL arrived is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// The status carried here is whatever loadPlaylist left behind, for
						// example STALE or NOT_FOUND.
						final Intent broadcast = new Intent();
						broadcast.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				// Builds a new playlist from currentPlaylist's id, name and metadata plus tracks
				// read from four string-array resources named in the extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// The resource ids default to 0 when the extras are missing.
					final int filesID = intent.getIntExtra(EXTRA_PREFIX
							+ "FILES_RES_ID", 0);
					final int titlesID	= intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int desID	= intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int typesID	= intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING to be true and a filename that is not
					// empty; a missing (null) filename still passes this check, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesID);
								final String[] titles = r.getStringArray(titlesID);
								final String[] descriptions = r.getStringArray(desID);
								final String[] types = r.getStringArray(typesID);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// addTracks receives the four arrays as parallel lists, and build
								// produces the playlist that replaces currentPlaylist below.
								playlist = expander.addTracks(
										files,
										titles,
										descriptions,
										types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// The save runs only after EXPANDED has been broadcast, so its status and
						// its PLAYLIST_SAVED or error broadcast follow that one.
						if (doSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((PREFIX + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ((PREFIX + "action.CANCEL").equals(action)) {
				/* Cancelling is handled in onStartCommand */
			}
		}
	}
	
	/**
	 * CANCEL is handled here because this method runs at once on the main thread, while
	 * onHandleIntent would only see the intent after the current work finishes; the intent is
	 * still passed to super and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
