/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in two
 * places: the volatile status field and private shared preferences. The static readStatus and is*
 * helpers read the preferences, so they can check progress from any context without a service
 * reference. A successful load or expand replaces the static currentPlaylist, and a later SAVE
 * intent writes that playlist out. Cancel intents skip the work queue: onStartCommand flags the
 * running loader or expander, and the worker checks those flags after loading or building.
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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio19545_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent and onStartCommand match these action strings. The extras use a different
	 * prefix that lacks the Audio19545 segment, so the two prefixes are not interchangeable.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev27966.app200789.Audio19545.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev27966.app200789.PlaylistManager.extra.";
    // Expand extras
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // Load and expand extras
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Save extras (filename only)

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Results are sent only through LocalBroadcastManager, so receivers must register with it in
     * this process. Every result intent carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Broadcast extras reuse the request extra prefix. Result intents also carry the request's
     * EXTRA_FILENAME key.
     */
    public static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX;
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";

    // PlaylistManager status prefs
    private static final String PREFS_NAME = "com.mivorio.dev27966.app200789.Audio19545.PlaylistManager";
    /**
     * setStatus stores the enum's name under this key, and readStatus parses it back.
     */
    private static final String MY_STATUS_TAG = "STATUS";

    // Default maximum age of a loaded playlist
    private static final long TWENTY_FOUR_HOURS = 86400000L;

    /**
     * Static, so the loaded playlist outlives this service instance, which stops once its queue
     * empties. LOAD, EXPAND and setCurrentPlaylist replace it, and SAVE reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it. Once it is set, every later LOAD
     * or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio19545_PlaylistManager() {
        super("Audio19545_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit. An
     * intent without this extra gets twenty-four hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio19545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. All but the
     * cancelled case set a status here.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, file);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null without changing the status. LOADING stays in
                // place until onHandleIntent replaces it with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                // Age of the stored playlist when the load started. Example: with maxAge 86400000
                // and a timestamp 90000000 ms before start, elapsed is 90000000 and the result is
                // STALE. A timestamp later than start gives a negative elapsed, which is also
                // STALE.
                long elapsed = start - loader.timestamp;
                if (0 < maxAge && (0 > elapsed || maxAge < elapsed)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only after the status is FRESH, and before
                // onHandleIntent broadcasts the load.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the IOException it extends, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context and after the service
     * has stopped. With no stored value it returns UNKNOWN. Enum valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(MY_STATUS_TAG))
            result = PlaylistStatus.valueOf(
                    prefs.getString(MY_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader == null) {
                    return;
                }
                else {
                    // The status becomes SAVED, and the saved broadcast goes out, only when save
                    // returns without throwing.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status field as the reason, so callers must call setStatus first for the
     * broadcast to name the right cause.
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (file != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        if (playlistId != null)
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast sent afterwards
     * reaches a receiver that calls readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MY_STATUS_TAG, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. An expand in progress therefore
     * answers true to all three checks.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left running, so a destroy does not cancel the write. A
        // running or pending expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a rejected request briefly
                // reports LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
                if (!"".equals(file) && null != file) {
                    Playlist playlist = loadPlaylist(file, maxAge);
                    // Cancellation is checked once loading returns. Any of three flags counts: the
                    // CANCEL intent's own flag, the loader's state, or a leftover expander from an
                    // earlier EXPAND in this instance.
                    if (cancelled
                            || null != loader && loader.isCancelled()
                            || null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                        return;
                    }

                    if (playlist != null) {
                        if (null != playlist) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, file);
                            resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        return;
                    }

                    // A null result that was not cancelled ends here. The status last set by
                    // loadPlaylist, such as STALE or NOT_FOUND, goes out as the reason.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, file);
                    broadcaster.sendBroadcast(resultIntent);

                    return;
                }

                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that is already loaded. Without one, the request ends
                // with ERROR_EXPANDING and an error broadcast with no id.
                final Playlist oldPlaylist = currentPlaylist;
                if (null != oldPlaylist) {
                    final String playlistId = oldPlaylist.id;

                    // Each resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (null != oldPlaylist) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (null != expander) {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.copyright = oldPlaylist.copyright;
                                newPlaylist = expander.addTracks( files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a CANCEL that arrives mid-expansion discards the
                    // result even if build returned a playlist.
                    if ((null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expansion before currentPlaylist is replaced
                        // and before the broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (null != newPlaylist) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            resultIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then either SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load or expand left. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents wait in a queue for the single worker thread, but this method runs on the
            // main thread. Handling CANCEL here lets it flag work already in progress instead of
            // waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf ends the service, and its onDestroy repeats the cancellation of any
                // running loader or expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass, which queues it; onHandleIntent
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
