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
 * An {@link IntentService} subclass for handling playlists as a background task.
 * <p/>
 * Loads, expands and saves {@link Playlist}s off the UI thread and reports
 * the results as broadcasts. The latest {@link PlaylistStatus} is also
 * kept in the shared preferences so it can be read with {@link #readStatus(ContextWrapper)}.
 */
public class Audio19544_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix. The extra keys and the preference name are
     * spelled out separately, so changing the prefix does not rename them.
     */
    private static final String actionPrefix = "com.mivorio.dev27966.app200789.Audio19544.PlaylistManager.";

    public static String actionPrefix() {
        return actionPrefix;
    }

    // Intent actions: LOAD, EXPAND, SAVE, CANCEL
    static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    // Broadcasts: PLAYLIST_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED, ERROR
    static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    // Extras: Filename and maxAge for LOAD; filename for SAVE
    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app200789.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app200789.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app200789.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev27966.app200789.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev27966.app200789.Audio19544.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared through the static accessors.
     * It is replaced only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager registrar;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so every later load or expand request handled
     * by this instance is treated as cancelled.
     */
    private volatile boolean cancelled = false;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio19544_PlaylistManager() {
        super("Audio19544_PlaylistManager");
    }

    /**
     * Used to create intent for loading a playlist
     *
     * @param   context       Could be service or Activity
     * @param   filename      Fully qualified filename containing playlist
     * @return                The load Intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent theIntent = new Intent(ACTION_LOAD, null, context, Audio19544_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check. An intent without this extra gets onHandleIntent's 24-hour
        // default instead.
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return theIntent;
    }

    /**
     * Loads the playlist from file
     *
     * @param   filePath        Fully qualified filename containing playlist
     * @param   maxAgeMilliSecs Max # milliseconds for playlist age. Zero or a negative number is treated as no aging
     * @return  Loaded playlist or {@code null}
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMilliSecs) {
        Playlist thePlaylist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Reference time for the age check
                long currentTimeMillis = System.currentTimeMillis();

                // Load the playlist using our loader
                loader.load(this, filePath);

                // Abort if we were cancelled or failed
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return thePlaylist;

                // Check for stale data
                long ageMilliSecs = currentTimeMillis - loader.timestamp;
                // With maxAge 86400000 (24 h) and a file modified 25 h ago, the age is 90000000,
                // so the data is STALE. A modification time in the future gives a negative age and
                // is also STALE.
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return thePlaylist;
                }

                // Convert to playlist
                thePlaylist = loader.getPlaylist(this);
                // FRESH is committed before AudioService is told, so a status read during that
                // callback already sees it.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(thePlaylist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return thePlaylist;
    }

    /**
     * Static method used to get the latest status value
     *
     * @param   context Any ContextWrapper, such as an Activity or a Service
     * @return  The latest playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been stored yet.
        String value = PlaylistStatus.UNKNOWN.name();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_STATUS))
            value = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException for a string that is not a constant name.
        // Renaming a PlaylistStatus constant therefore breaks reading a value stored under the old
        // name.
        return PlaylistStatus.valueOf(value);
    }

    /**
     * Sets the current playlist
     *
     * @param currentPlaylist The playlist to use as the current one
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio19544_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist to the given filename
     *
     * @param   playlist        Can be any valid playlist, but typically will be the current one
     * @param   filename        Fully qualified filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist thePlaylist = playlist;
        String fname = filename;
        // A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING.
        if (thePlaylist != null && fname != null && !"".equals(fname)) {
            boolean success = false;
            setStatus(PlaylistStatus.SAVING);
            // Create new playlist loader
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader == null)
                return;
            try {
                loader.save(this, fname);
                setStatus(PlaylistStatus.SAVED);
                Intent theIntent = new Intent();
                theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                theIntent.putExtra(EXTRA_FILENAME, fname);
                registrar.sendBroadcast(theIntent);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // success is set only after the save and its broadcast, so an IOException leads to
            // ERROR_SAVING and an error broadcast.
            if (!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fname, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
    }

    /**
     * Broadcasts an error while saving/loading a playlist
     * @param filename Fully qualified filename containing the file that was being loaded e.g. /sdcard/mine/foo.txt
     * @param playlistId ID assigned to playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent theIntent = new Intent();
        theIntent.setAction(BROADCAST_ERROR);
        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the stored status, so setStatus must be called before this method for the
        // broadcast to carry the right cause.
        theIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            theIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        registrar.sendBroadcast(theIntent);
    }

    /**
     * Set the {@code PlaylistStatus} to the given value
     * @param aStatus The new status, also stored in the shared preferences
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // commit() writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * @return The current playlist, or {@code null}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which survives the process. A LOADING or SAVING
     * value written before the process ended is still reported.
     */
    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving below.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every handler sends through the registrar. onCreate always runs before onStartCommand
        // and onHandleIntent, so it is set in time.
        registrar = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            Playlist thePlaylist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used when the intent carries no max-age extra.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    thePlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loading, so a cancel that arrives mid-load wins even if a
                    // playlist was produced. currentPlaylist is then left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (thePlaylist != null) {
                        if (thePlaylist != null) {
                            Intent theIntent = new Intent();
                            theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = thePlaylist;
                            theIntent.putExtra(EXTRA_FILENAME, filename);
                            theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                            registrar.sendBroadcast(theIntent);
                        }
                    } else {
                        Intent theIntent = new Intent();
                        theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        theIntent.putExtra(EXTRA_STATUS, status.name());
                        theIntent.putExtra(EXTRA_FILENAME, filename);
                        registrar.sendBroadcast(theIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Make sure there is a current playlist to expand
                final Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    thePlaylist = null;
                    String failedPlaylistId = toExpand.id;

                    // Get request params
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING
                    // instead of saving.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    if (cancelled) {
                        thePlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander theExpander = expander;
                                theExpander.sourceId = toExpand.sourceId;
                                theExpander.sourceUri = toExpand.sourceUri;
                                theExpander.sourceName = toExpand.sourceName;
                                theExpander.sourceType = toExpand.sourceType;
                                thePlaylist = theExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Abort if we were cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(thePlaylist);
                        if (thePlaylist != null) {
                            Intent theIntent = new Intent();
                            theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = thePlaylist;
                            theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                            registrar.sendBroadcast(theIntent);
                        }
                        // Runs after the EXPANDED broadcast and sets its own status and
                        // broadcasts.
                        if (saveAfterExpanding)
                            savePlaylist(thePlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, failedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then the final result, or ERROR_SAVING when
                // there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename); // This will set status based on results
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, without waiting
     * for the worker thread to pick up the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the flags reach a load or
        // expansion the worker thread is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() without a start ID stops the whole service, not just this request.
            stopSelf();
        }
        // The cancel intent is still queued for the worker thread, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
