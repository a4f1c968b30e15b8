/*
 * Loads, expands and saves one shared Playlist as queued background work, reporting each result by
 * a local broadcast and recording each status change in SharedPreferences. onHandleIntent
 * dispatches on the intent action: load goes through loadPlaylist and then handleLoadedPlaylist,
 * expand appends resource string arrays to the current playlist through a PlaylistExpander and can
 * then save, and save writes the current playlist through savePlaylist. The current playlist lives
 * in a static field that load, expand and setLoadedPlaylist replace. A cancel request is acted on
 * in onStartCommand, outside the worker queue, by flagging the loader, the expander and the
 * cancelled field. The static status helpers read the stored preference, so other components can
 * query progress without a service instance.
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

/**
	PlaylistManager
	 - handles the background task of loading a playlist from a file, using the PlaylistLoader
	 - handles the background task of expanding a playlist with the track arrays from the resources, using the PlaylistExpander
	 - handles the background task of saving the current playlist to a file
	 - broadcast Intents to report on results of load, expand, save
	 - keeps the current status in SharedPreferences, in commit mode
*/

public class Audio19547_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; expand and save both read it, so a successful
	 * load or expand must run before them.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy cancel it
	 * from the main thread. It holds the saving loader as well as the loading one, since
	 * savePlaylist reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request; nothing here resets it, so every later load or expand on this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private LocalBroadcastManager registrar;
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError reads it, so callers
	 * set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio19547_PlaylistManager() {
		super("Audio19547_PlaylistManager");
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		registrar = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving loader, so it is not cancelled here and
		// the write is left to finish; an expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because queued intents wait behind the
			// running one and the cancel must reach the loader or expander while it works.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// the background work for the service
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus (PlaylistStatus.LOADING); 
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; createLoadIntent
				// passes 0 instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000)); // default max age is 24 hours

				// LOADING was already stored, so an empty or missing name moves the status from
				// LOADING to ERROR_LOADING; a null name is left out of the error broadcast.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
					
					// A cancel from any of the three sources makes the result be dropped, even if
					// a playlist was read, and reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (loaded != null) {
							handleLoadedPlaylist(loaded, fileName);
						} else {
							// status has been set in loadPlaylist
							
							// broadcast the failure as an Intent
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status set in loadPlaylist (STALE, NOT_FOUND or
							// ERROR_LOADING).
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
		
							registrar.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcast the cancellation as an Intent
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// A local copy of the static reference; when it is null the whole block is skipped
				// and the code reports ERROR_EXPANDING with no playlist id.
				Playlist toExpand = loadedPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String fileName = "";
				boolean saveAfterExpanding = false;
				// if error, we won't broadcast expanded
				// otherwise broadcast expanded
				if (toExpand != null) {
					playlistId = toExpand.id;
					filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing name with the flag set still asks for
					// a save; savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						expanded = null;
						return;
					} else if (toExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null) {
								final String[] fileUris = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descrs = res.getStringArray(descriptionsId);
								final String[] types = res.getStringArray(trackTypesId);
		
								// The expander starts from the loaded playlist's tracks before
								// addTracks receives the resource arrays.
								expander.files = toExpand.files;
								expander.titles = toExpand.titles;
								expander.descriptions = toExpand.descriptions;
								expander.trackTypes = toExpand.trackTypes;
								expanded = expander.addTracks(fileUris, titles, descrs, types).build();
							}
						}
					}
					// A cancel that lands while addTracks or build runs throws away the built
					// playlist: no EXPANDED status, no expanded broadcast and no save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					}
				}
				
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears of the expansion before the static field is replaced and
					// before the broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);
			
					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replacing the shared playlist means a later SAVE or EXPAND works on the
						// expanded version.
						loadedPlaylist = expanded;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
						registrar.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// broadcast an error
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here already marks the save for
				// onDestroy and for isSavingOrExpanding.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it, stored in the shared loader
	 * field. It broadcasts PLAYLIST_SAVED on success, and otherwise sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist toSave, String fileName) {
		if (toSave != null && fileName != null
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
					
				registrar.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				// cannot persist
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty name, or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcast an error
		broadcastError(fileName, null);
	}

	private void handleLoadedPlaylist (Playlist loaded, String fileName) { //should not be null
		if (loaded != null) {
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// broadcast the loaded playlist as an Intent
			loadedPlaylist = loaded;

			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

			registrar.sendBroadcast(loadedIntent);
		}
	};
	/**
	 * Returns the loaded playlist only when it is present, loaded without failure or cancel, and
	 * young enough; otherwise it returns null with the reason stored in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// Read before load so the time the read takes does not count toward the playlist's
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);
				
				// A cancel leaves the status at LOADING here; the caller tells it by checking the
				// loader.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age is over the limit, so the status is STALE and null is returned; a
				// timestamp in the future gives a negative age and is also STALE.
				final long playlistAge = now - loader.timestamp;

				if (maxAgeMillis > 0
						&& ( (playlistAge < 0) || playlistAge > maxAgeMillis)) {
					// too old
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only for a fresh playlist, before the caller broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// cannot load
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	private void setStatus (PlaylistStatus newStatus) { //sets status also in SharedPreferences
		status = newStatus;

		// commit writes at once, so readStatus in another component sees the new value as soon as
		// this returns.
		final SharedPreferences prefs = getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SETTING_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName, String playlistId) {
		// broadcast the error as an Intent
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status in effect at call time; fileName and playlistId are added only when
		// non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		registrar.sendBroadcast(errorIntent);
	}

	private static final String SETTINGS_FILENAME = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager";
	private static final String SETTING_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.action.CANCEL";
	/**
	 * The extra names leave out the Audio19547 part, so actionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static String actionPrefix() {
		// Gives "com.mivorio.dev27966.app200789.Audio19547.PlaylistManager.", including the
		// trailing dot, which prefixes every action and broadcast name here.
		return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action")); // extract the part before "action" part of the action intent name
	}

	/**
	 * Targets this class explicitly, so the intent starts this service and is handled as a load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio19547_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; the stored text always comes from an enum
	 * name written by setStatus, so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SETTING_STATUS)) {
			final String status = prefs.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		
		return playlistStatus;
	}
	
	/**
	 * Lets other code install a playlist that a later EXPAND or SAVE intent will work on.
	 */
	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	};
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the stored preference, not the instance field, so it works from any component holding
	 * a ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio19547_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True during a save or an expansion; an expansion that ends with a save passes through
	 * EXPANDED, SAVING and then SAVED.
	 */
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
