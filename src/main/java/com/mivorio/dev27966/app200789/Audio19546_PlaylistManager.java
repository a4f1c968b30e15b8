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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler
 * thread and reports the results as broadcasts.
 */
public class Audio19546_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all begin with the prefix returned by getActionPrefix(); the extras
     * use a different prefix, so keep both in step with any receiver that filters on them.
     */
    static final String ACTION_LOAD_PLAYLIST_FILE =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_LAST_PLAYLIST =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_LAST_PLAYLIST =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_PLAYLIST_FILENAME =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME";
    static final String EXTRA_LOAD_MAX_AGE =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_STATUS =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
            "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Class members
    private static Playlist lastPlaylist;
    
    // Instance fields
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving, so onDestroy checks the status to tell which operation
     * it belongs to.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates an intent that can be used to send an action to the service to load
     * a playlist from file.
     *
     * @param context The context in which the intent is to be started.
     * @param fileName The name of the file from which the playlist is to be loaded.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST_FILE, null, context,
                Audio19546_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so intents built here never
        // yield STALE. The one-day default applies only when the extra is absent.
        intent.putExtra(EXTRA_LOAD_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Instantiates a new Audio19546_PlaylistManager.
     */
    public Audio19546_PlaylistManager() {
        super("Audio19546_PlaylistManager");
    }

    /**
     * Loads a playlist from a file and returns the result.
     *
     * @param fileName   Specifies the file from which the playlist is to be loaded.
     * @param maxAgeMillis The maximum age of the playlist, in milliseconds. Zero or less
     *                   disables the age check.
     * @return The newly loaded playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            // The time is taken before load() so that the load's own duration does not count
            // toward the file's age.
            try {
                // Get current date and time
                long now = System.currentTimeMillis();
                // Load the file
                loader.load(this, fileName);
                // If the loading was cancelled or failed, return null
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel leaves the status as the caller set it, normally LOADING.
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Get time of file from load operation
                long lastModified = loader.timestamp;
                // If the file is older than the maximum age specified,
                // return null
                long age = now - lastModified;
                // Example: with a max age of 86,400,000 a file saved 90,000,000 ms ago is STALE. A
                // negative age, meaning a saved time in the future, is also STALE.
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the common prefix of the playlist manager's action and broadcast names.
     */
    public static String getActionPrefix() {
        // Same as PREFS_NAME plus a trailing dot.
        return "com.mivorio.dev27966.app200789.Audio19546.PlaylistManager.";
    }

    /**
     * Reads the current status of the playlist manager.
     *
     * @param context A context wrapper.
     * @return The playlist manager's status, one of the values defined in {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string must be a PlaylistStatus name, or valueOf throws
                // IllegalArgumentException; setStatus is the only writer here and always stores
                // name().
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * Sets the cached playlist.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist A reference to the playlist to be saved.
     * @param fileName The filename under which the playlist is to be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, null file name or empty file name skips the save and falls through to
        // ERROR_SAVING.
        boolean valid = playlist != null && fileName != null && !"".equals(fileName);
        if (valid) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader from an earlier load, which onStartCommand and onDestroy
            // could otherwise still cancel.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Error broadcast for: invalid filename or playlist, or a failed save
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, in which case the error broadcast has no file name extra.
        broadcastError(fileName, null);
    }

    /**
     * Broadcasts an error message.
     * <p/>
     * Please Note: Depending on what kind of action was being undertaken when the error
     * occurred, one of the arguments to this method may be null.
     *
     * @param fileName   The file name of the playlist, if known, or null if unknown.
     * @param playlistId The id of the playlist, if known, or null if unknown.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_PLAYLIST_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a static readStatus call made after this
                // returns sees the new value.
                prefsEditor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns true if the playlist manager is currently expanding a playlist,
     * or false if it not.
     *
     * @param context A context wrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is currently loading or expanding a
     * playlist, or false if it neither loading nor expanding a playlist.
     *
     * @param context A context wrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is currently saving or expanding a
     * playlist, or false if it neither saving nor expanding a playlist.
     *
     * @param context A context wrapper.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading the playlist, if loading is in progress
        // Note: The saving operation is not interrupted.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop expanding the playlist, if expanding is in progress
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist file
            if (ACTION_LOAD_PLAYLIST_FILE.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // The default age below uses int arithmetic: 1000*60*60*24 = 86,400,000 fits, but
                // 25 days (2,160,000,000) would pass Integer.MAX_VALUE before widening to long.
                final String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // If maximum age not provided or invalid, use the default,
                // 1 day in milliseconds (86,400,000)
                long maxAge = intent.getLongExtra(EXTRA_LOAD_MAX_AGE, 1000 * 60 * 60 * 24);
                // Load the playlist
                Playlist playlist;
                // A null or empty file name reports ERROR_LOADING without trying to load.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // If the loading was cancelled, return
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over the loaded or not-loaded outcome, even
                        // when a playlist was produced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported cancellation.
                        playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored statically so later EXPAND and SAVE intents act on this
                            // playlist.
                            lastPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                return;
            }
            if (ACTION_EXPAND_LAST_PLAYLIST.equals(action)) {
                Playlist lastPlaylist;
                String originalPlaylistId;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                setStatus(PlaylistStatus.EXPANDING);
                lastPlaylist = getLastPlaylist();
                // Expanding requires an earlier successful load or a setLastPlaylist call;
                // otherwise the error carries neither file name nor id.
                if (lastPlaylist != null) {
                    originalPlaylistId = lastPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Get the parameters from the intent
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                            intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Only an empty string blocks saving. A null file name passes this test and
                    // then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If we cancelled, report it and skip the expansion
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    // Expand the playlist
                    else if (lastPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                            if (expander != null) {
                                String files[] = resources.
                                        getStringArray(filesResId);
                                String titles[] = resources.
                                        getStringArray(titlesResId);
                                String descriptions[] = resources.
                                        getStringArray(descriptionsResId);
                                String trackTypes[] = resources.
                                        getStringArray(trackTypesResId);
                                expander.author = lastPlaylist.author;
                                expander.artwork = lastPlaylist.artwork;
                                expander.description = lastPlaylist.description;
                                expander.category = lastPlaylist.category;
                                expandedPlaylist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expansion was cancelled, return
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Pass the expanded playlist to the AudioService class
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist with the expanded one so that a
                            // following SAVE writes the expanded tracks.
                            Audio19546_PlaylistManager.lastPlaylist = expandedPlaylist;
                            playlistExpandedIntent.
                                    putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE_LAST_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
                // when they are not.
                setStatus(PlaylistStatus.SAVING);
                String fileName =
                        intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(getLastPlaylist(), fileName);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker, so it
            // flags and cancels the running work directly instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
