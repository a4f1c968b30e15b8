/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, the expand branch or savePlaylist. Each step records a status through
 * setStatus, which keeps it in a field and in private shared preferences, so static helpers such
 * as getStatus can read it without a service instance. The result is held in a static field shared
 * across service instances, so expanding and saving work on whatever the last load or expand
 * stored.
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

public class Audio19322_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_PREFIX;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_MAX_AGE_IN_MILLISECS;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_STATUS;
    private static final String BROADCAST_EVENT_PLAYLIST_LOADED;
    private static final String BROADCAST_EVENT_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_EVENT_PLAYLIST_EXPANDED;
    private static final String BROADCAST_EVENT_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    private static final String preferencesName;
    private static final String prefKey_Status;
    
    static {
        // Action and broadcast names share the action prefix, which getActionPrefix exposes.
        // Extras use a separate prefix that lacks the Audio19322 segment.
        ACTION_PREFIX = "com.mivorio.dev27966.app200789.Audio19322.PlaylistManager.";
        ACTION_LOAD = Audio19322_PlaylistManager.ACTION_PREFIX + "action.LOAD";
        ACTION_EXPAND = Audio19322_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
        ACTION_SAVE = Audio19322_PlaylistManager.ACTION_PREFIX + "action.SAVE";
        ACTION_CANCEL = Audio19322_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
        EXTRA_PREFIX = "com.mivorio.dev27966.app200789.PlaylistManager.extra.";
        EXTRA_FILENAME = Audio19322_PlaylistManager.EXTRA_PREFIX + "FILENAME";
        EXTRA_PLAYLIST_ID = Audio19322_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
        EXTRA_MAX_AGE_IN_MILLISECS = Audio19322_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = Audio19322_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
        EXTRA_FILES_RES_ID = Audio19322_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = Audio19322_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = Audio19322_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = Audio19322_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        EXTRA_STATUS = Audio19322_PlaylistManager.EXTRA_PREFIX + "STATUS";
        BROADCAST_EVENT_PLAYLIST_LOADED = Audio19322_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_EVENT_PLAYLIST_NOT_LOADED = Audio19322_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_EVENT_PLAYLIST_EXPANDED = Audio19322_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_EVENT_PLAYLIST_SAVED = Audio19322_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ERROR = Audio19322_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
        // setStatus stores the status under this preferences file and key as the enum's name(),
        // and getStatus parses it back with valueOf.
        preferencesName = "com.mivorio.dev27966.app200789.Audio19322.PlaylistManager";
        prefKey_Status = "STATUS";
    }
    
    /**
     * Static, so it outlives any one service instance for as long as the process lives. It is
     * written only after a successful load or expand, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel intent in onStartCommand on the main thread and never reset within this
     * instance. Any later intent handled by the same instance therefore reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * savePlaylist also replaces this with a loader wrapping the playlist being saved, which is
     * why onDestroy skips cancelling it while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    
    public Audio19322_PlaylistManager() {
        super("Audio19322_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The preferences keep whatever was last
        // written until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio19322_PlaylistManager.ACTION_LOAD, null, context, Audio19322_PlaylistManager.class);
        intent.putExtra(Audio19322_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
        // extra gets the 86400000 ms (24 hour) default in onHandleIntent instead.
        intent.putExtra(Audio19322_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
        return Audio19322_PlaylistManager.ACTION_PREFIX;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. Because only setStatus writes the key, using
     * name(), valueOf always finds a matching constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Audio19322_PlaylistManager.preferencesName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio19322_PlaylistManager.prefKey_Status)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(Audio19322_PlaylistManager.prefKey_Status, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio19322_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio19322_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, so a value written earlier (for example LOADING)
     * stays visible until some instance overwrites it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // The status is also persisted so other components can query it through getStatus().
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio19322_PlaylistManager.preferencesName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio19322_PlaylistManager.prefKey_Status, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }
    
    // A maxAgeMillis of 0 or less disables the staleness check.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        if (this.loadTask != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                // On cancel the status is left unchanged, normally LOADING.
                if (this.loadTask.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loadTask.isCancelled() || this.loadTask.isFailed()) {
                    return playlist;
                }
                final long modifiedAt = this.loadTask.timestamp;
                // Example with maxAge 86400000: a timestamp 1000 ms in the future gives age -1000,
                // which is stale. A timestamp 25 hours old gives 90000000, which is above the
                // limit and also stale.
                final long age = now - modifiedAt;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    // Returning null with STALE set makes onHandleIntent send PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    return null;
                }
                playlist = this.loadTask.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent checks for cancellation and
                // stores the playlist as current.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loadTask = new Playlist.PlaylistLoader(playlist);
            if (this.loadTask == null) {
                return;
            }
            try {
                this.loadTask.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio19322_PlaylistManager.BROADCAST_EVENT_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio19322_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                // Success returns here. An IOException falls through to the ERROR_SAVING tail.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Sends the current status name, so each caller sets its specific error status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio19322_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio19322_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio19322_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio19322_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent call, so the broadcaster is ready
        // for every broadcast on the worker thread.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Runs on the main thread, possibly while the worker thread is still busy. A running save
        // is left alone, but a pending or running load is marked cancelled by setting its state
        // directly.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isPending() || this.loadTask.isRunning())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio19322_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio19322_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Audio19322_PlaylistManager.EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. A playlist that loaded, and
                    // already set FRESH and notified AudioService, is still reported as
                    // CANCELLED_LOADING and never becomes current.
                    if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio19322_PlaylistManager.BROADCAST_EVENT_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful, uncancelled
                            // load.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(Audio19322_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio19322_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The playlist is null without a cancellation, so the status left by
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes out with this
                        // broadcast.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio19322_PlaylistManager.BROADCAST_EVENT_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio19322_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(Audio19322_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            else if (Audio19322_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    final String templatePlaylistId = playlist.id;
                    // Each missing resource id extra becomes 0, and each id is passed directly to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(Audio19322_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio19322_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio19322_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio19322_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio19322_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio19322_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancellation that arrived before expansion starts skips building the
                    // playlist entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and name, copies its
                            // metadata fields, and builds tracks from the four string arrays.
                            this.expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expandTask != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expandTask.author = playlist.author;
                                this.expandTask.album = playlist.album;
                                this.expandTask.artwork = playlist.artwork;
                                this.expandTask.category = playlist.category;
                                expandedPlaylist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during the build wins over any result. The error carries the
                    // id of the playlist the expansion started from.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, templatePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the expanded playlist becomes current
                        // and PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio19322_PlaylistManager.BROADCAST_EVENT_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(Audio19322_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same intent after the EXPANDED broadcast, so
                            // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, templatePlaylistId);
                    }
                }
            }
            else if (Audio19322_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(Audio19322_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio19322_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService. onHandleIntent has no
        // branch for the cancel action, so a queued cancel intent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
