/*
 * Runs an Android service that keeps an in-memory map of audio cache items for one named cache
 * file, starts downloader services to fetch audio into that map's directory, and starts separate
 * saver and loader services to write and read the map. Requests arrive through public methods on
 * the bound service or as actions to onStartCommand. Results come back as local broadcasts caught
 * by four inner receivers, which update the map, the set of pending uris and the active-download
 * counter, then send the service's own BROAD_ events. A static registry keyed by file name holds
 * the maps that saver and loader intents refer to only by name. Change and save timestamps decide
 * whether a save is needed, and onCreate must run first because it sets the broadcaster that every
 * broadcast uses.
 */
package com.mivorio.dev27966.app200789;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.FileDeleteTask;
import unnamed.NetworkState;
import unnamed.PendingTaskHandle;
import unnamed.ServiceBinder;

/**
 * Each bind wraps this instance in a new ServiceBinder, and each started command is dispatched by
 * action in onStartCommand; the public download, delete and query methods all act on cacheMap, the
 * map for currentFilename.
 */
public class AudioCacheService extends Service implements PendingTaskHandle
{
    /**
     * Name of the cache file whose map is cacheMap; empty until the first setCurrentFile. Download
     * and cancel intents carry it so the downloader receiver can tell results for this file from
     * results for a file switched away from.
     */
    private String currentFilename = "";
    /**
     * Name of a file to load once the running save ends. Each saver result (saved, cancelled or
     * error) loads it and empties it, and loadFile empties it when it starts that same name
     * itself, so it is not started twice.
     */
    private String pendingFilename = "";
    /**
     * Name whose save is in flight, or empty (null until onCreate) when there is none. startSaving
     * refuses a second save for this name, and the saver receiver acts only on results carrying
     * it; starting a save for a different name replaces it, so the earlier save's result is then
     * ignored.
     */
    private String savingFilename;
    /**
     * Name whose load is in flight. loadFile skips a request for this same name, and the loader's
     * cancel, not-found and error results for it empty it, as does a LOADED result for the current
     * file; merge loads never set it.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds of the last change. This and lastSavedTime both start at 0, so
     * hasChanges is false until the first change is stamped.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Snapshot of lastChangeTime taken when a save starts and copied into lastSavedTime on
     * success. Example: a change at 100, a save starts (snapshot 100), another change at 150 while
     * saving; SAVED sets lastSavedTime to 100, and 150 > 100 keeps hasChanges true.
     */
    private long savingChangeTime;
    /**
     * Counts downloads started by download() that have not yet reported completion, cancellation
     * or error. When a decrement brings it to 0 or below it is reset to 0, the current map is
     * saved if anything changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight. It is created on first add and set back to null when the
     * last uri is removed; download() returns true at once for a uri already in it.
     */
    private Set<String> pendingFiles;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so maps registered here outlive this service instance and are shared by every
     * instance in the process; created lazily by registerCache and null before the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * When non-null, receives every status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private PendingTaskHandle.StatusListener delegateListener;

    /**
     * The four receivers are created and registered on the local broadcaster in onCreate, then
     * unregistered and nulled in onDestroy; a null field means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * In-process broadcaster set in onCreate. Every broadcast helper and the status listener send
     * through it, so none of them may run before onCreate.
     */
    @SuppressWarnings("WeakerAccess")
    LocalBroadcastManager broadcaster;

    /**
     * Registers a map under a file name, or removes the name when cache is null. Null and empty
     * names are ignored; the null checks also matter because ConcurrentHashMap throws on null keys
     * and values.
     */
    public static void registerCache(String name, AudioCacheMap cache)
    {
        if (name != null)
        {
            if (name.length() > 0)
            {
                if (cacheRegistry == null)
                {
                    cacheRegistry = new ConcurrentHashMap<>();
                }

                if (cacheRegistry != null)
                {
                    if (cache != null)
                    {
                        cacheRegistry.put(name, cache);
                    }
                    else
                    {
                        cacheRegistry.remove(name);
                    }
                }
            }
        }
    }

    /**
     * Returns the map registered under a file name, or null for a null or empty name, before any
     * registration, or when nothing is registered under it.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (cacheRegistry != null)
                {
                    return cacheRegistry.get(filename);
                }
            }
        }

        return null;
    }

    /**
     * Saves the current map under currentFilename only when hasChanges is true. It runs when the
     * download counter drops to zero and in onDestroy; startSaving ignores an empty
     * currentFilename.
     */
    private void saveCurrentCache()
    {
        if (hasChanges())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Sets a flag keyed by the file name in the service's private preferences; mergeAndDelete
     * reads the same key and skips flagged files. apply writes to disk asynchronously, but reads
     * in the same process see the new value at once.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null)
                    {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Starts the saver service for a file name unless a save for that name is already in flight.
     * The intent carries only the name, so the map is registered under it first. The change time
     * is snapshotted before the start so a later SAVED result records how far the save reached.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (cache != null)
                {
                    if (!filename.equals(savingFilename))
                    {
                        Intent intent = new Intent(this, AudioCacheSaver.class);

                        AudioCacheService.registerCache(filename, cache);

                        intent.putExtra(EXTRA_FILENAME, filename);

                        savingFilename = filename;
                        savingChangeTime = lastChangeTime;

                        // startForegroundService lets the saver start while the app is in the
                        // background on Android 8 and later; the started service must then call
                        // startForeground promptly.
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * With no registered map for the name, a new map is created (holding the old map's entries
     * with merge), registered and a load started. The file's entries arrive when LOADED for this
     * name re-enters with merge set. With a registered map, it is adopted directly, and with merge
     * the old map's entries are folded into it.
     */
    private void switchCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null)
        {
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            // A fresh map gets its delete listener through the constructor, but the status
            // listener has to be set here, or its changes would neither be stamped in
            // lastChangeTime nor broadcast.
            cacheMap.statusListener = statusListener;
            if (merge && oldCache != null)
            {
                cacheMap.merge(oldCache);
            }

            AudioCacheService.registerCache(filename, cacheMap);

            // loadFile does nothing if this name is already loading.
            loadFile(filename);
        }
        else
        {
            // An adopted map may have been created elsewhere, so it is wired to this service's
            // listeners before use.
            newCache.deleteListener = mapListener;
            newCache.statusListener = statusListener;

            if (merge)
            {
                if (cacheMap != null)
                {
                    // Merging a map into itself is skipped, which matters when the registered map
                    // is already the current one, as it is right after the first branch registered
                    // it.
                    if (newCache != cacheMap)
                    {
                        newCache.merge(cacheMap);
                    }
                }
            }

            cacheMap = newCache;
        }

        // Set in both branches, so a later LOADED result for this name is handled as the current
        // file's.
        currentFilename = filename;
    }

    /**
     * The change time is set by every status change and by merges; the saved time only by a
     * successful SAVED broadcast, to the change time when that save began. So true means something
     * changed after the last completed save began.
     */
    private boolean hasChanges()
    {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * setOnlyAlertOnce stops the repeated notify calls from PROGRESS broadcasts from alerting
     * again, and setOngoing keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                    .setContentTitle(getString(R.string.downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, saves without checking hasChanges; it always hands over cacheMap,
     * registered under whatever name is given.
     */
    private void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * A set, so a uri added by download() and again by the DOWNLOADING broadcast is stored once.
     */
    private void addPending(String uri)
    {
        if (pendingFiles == null)
        {
            pendingFiles = new ArraySet<>();
        }

        pendingFiles.add(uri);
    }

    /**
     * Sends BROAD_ERROR with an empty file extra and no message, for failures not tied to one
     * item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the loader service for a name unless that name is already loading; null and empty
     * names are ignored. AudioCacheLoaderReceiver clears loadingFilename on cancel, error,
     * not-found, or LOADED for the current file.
     */
    final void loadFile(String filename)
    {
        if (filename != null)
        {
            if (filename.length() > 0)
            {
                if (!filename.equals(loadingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    loadingFilename = filename;
                    startService(intent);

                    // A load queued for after the current save is now under way, so it is dropped
                    // rather than started again when that save ends.
                    if (filename.equals(pendingFilename))
                    {
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * This and the other two setters forward to the current map and do nothing once onDestroy has
     * set it to null.
     */
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Reports a finished download with its source uri and local path.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROAD_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the uri is already downloading, is already cached with its file present,
     * or a download was just started. Returns false for a null or empty uri, no map, or no
     * connection. Example: calling twice for the same uri starts one download, because the second
     * call finds it pending and returns true.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
    {
        if (isPending(uri))
        {
            return true;
        }

        boolean status = false;

        if (cacheMap != null)
        {
            if (uri != null)
            {
                if (uri.length() > 0)
                {
                    boolean absent = true;

                    // With overwrite true this check is skipped and the file is fetched again. An
                    // item marked downloaded whose file has gone falls through to a fresh
                    // download.
                    if ((!overwrite) && (cacheMap.isDownloaded(uri)))
                    {
                        String path = cacheMap.getPath(uri);
                        if (new File(path).exists())
                        {
                            // This is a status change, so it counts toward hasChanges even though
                            // no file is fetched.
                            cacheMap.setStatus(uri, CacheItem.Status.READY);

                            Intent intent = new Intent();
                            intent.setAction(BROAD_ALREADY_IN_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FROM_URI, uri);
                            intent.putExtra(EXTRA_TO_PATH, path);
                            broadcaster.sendBroadcast(intent);

                            status = true;
                            absent = false;
                        }
                    }

                    if (absent)
                    {
                        // While offline nothing is queued and the method returns false.
                        if (NetworkState.isConnected())
                        {
                            cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                            File temp_dir = new File(cacheMap.getDirectory());
                            temp_dir.mkdirs();
                            // The generated name is stored on the item first, so getPath(uri)
                            // below yields the target path inside the map's directory.
                            String file_name = cacheMap.generateFilename(uri);
                            cacheMap.setFilename(uri, file_name);
                            Intent intent = new Intent(this, FileDownloader.class);
                            intent.putExtra(EXTRA_FROM_URI, uri);
                            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                            intent.putExtra("com.mivorio.dev27966.app200789.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                            // Tagging the request with currentFilename lets FileDownloaderReceiver
                            // tell whether a result belongs to the map that is current when it
                            // arrives, even after file switches.
                            intent.putExtra("com.mivorio.dev27966.app200789.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (playIntent != null)
                            {
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                            }
                            // The downloader is always told not to overwrite; the overwrite
                            // argument only decides whether the cached-file check above is
                            // skipped.
                            intent.putExtra(EXTRA_OVERWRITE, false);
                            // Responses of type text/html are listed as unacceptable to the
                            // downloader.
                            ArrayList<String> bad_types = new ArrayList<>();
                            bad_types.add("text/html");
                            intent.putStringArrayListExtra("com.mivorio.dev27966.app200789.extra.UNACCEPTABLE_MIME_TYPES", bad_types);
                            // Content text starts empty; PROGRESS broadcasts later fill in the
                            // file name and progress bar on the same builder.
                            Notification notification = getNotificationBuilder().setContentText("").build();
                            // Only a started download raises the counter and enters the
                            // foreground. The counter is lowered only by a completion, cancel or
                            // error broadcast for a pending or current uri.
                            ++activeDownloads;
                            // startForeground runs before the downloader starts, and every call
                            // uses the same notification id, so concurrent downloads share one
                            // notification.
                            startForeground(R.id.notification_audio_cache, notification);
                            startService(intent);

                            // Added after the start, so a repeated call for this uri returns true
                            // at the top instead of starting a second download.
                            addPending(uri);

                            status = true;
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Used both by deleteItem's asynchronous delete and by mapListener for deletions the map
     * reports.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROAD_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with the merge flag. The LOADED handler then
     * folds the current map into that file's map, adopts it and deletes the other file. Files
     * flagged by markNotFound, after a finished merge or when missing, are skipped along with the
     * current file, so a file already merged is not loaded again.
     */
    public final void mergeAndDelete(String otherFilename)
    {
        if (otherFilename.length() > 0)
        {
            boolean was_not_found = false;
            if (otherFilename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    was_not_found = prefs.getBoolean("notfound_" + otherFilename, false);
                }
            }

            if (!was_not_found)
            {
                if (!otherFilename.equals(currentFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, otherFilename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Sends BROAD_ERROR with a message and the file name or item key it concerns.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Switches the service to another cache file. Example: with currentFilename empty,
     * setCurrentFile("a") calls switchCache("a", true), so items gathered before any name was set
     * are merged into a's map. A later setCurrentFile("b") registers the map under "a", saves it
     * unconditionally and calls switchCache("b", false). The same name is a no-op, and an empty
     * name is ignored.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }

                if ((currentFilename == null) || (currentFilename.length() <= 0))
                {
                    switchCache(filename, true);
                    return;
                }

                // Re-registering keeps the old name pointing at this map after the switch, even
                // when saveCache returns early because a save for that name is already running.
                AudioCacheService.registerCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            // Also reached when cacheMap is null after onDestroy, in which case nothing is saved
            // first.
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe: false for a null key or when no download is pending.
     */
    final boolean isPending(String key)
    {
        return ((pendingFiles != null) && (key != null) && (pendingFiles.contains(key)));
    }

    /**
     * Download with no overwrite, no autoplay and no play intent.
     */
    public final boolean downloadQuiet(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Sends a cancel request for a queued or downloading item and ignores every other status.
     * Status, pending set and counter change only when the downloader's CANCELLED broadcast
     * reaches FileDownloaderReceiver, not here.
     */
    public final void cancelDownload(String key)
    {
        if (cacheMap != null)
        {
            if (key != null)
            {
                if (key.length() > 0)
                {
                    CacheItem.Status status = cacheMap.getStatus(key);

                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                    {
                        Intent intent = new Intent("com.mivorio.dev27966.app200789.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, key);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        intent.putExtra("com.mivorio.dev27966.app200789.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Deletes the downloaded file of an item. Returns true whenever the device is connected and
     * the item is marked downloaded, even with an empty path where nothing is done; otherwise
     * returns false and changes nothing. A missing file resets the item at once without a
     * broadcast, while an existing file is removed by a FileDeleteTask whose listener resets the
     * item and broadcasts DELETED, or sends an error naming the path.
     */
    public final boolean deleteItem(final String key)
    {
        if (cacheMap != null)
        {
            if (key != null)
            {
                if (key.length() > 0)
                {
                    if (NetworkState.isConnected())
                    {
                        if (cacheMap.isDownloaded(key))
                        {
                            final String path = cacheMap.getPath(key);
                            if ((path != null) && (path.length() > 0))
                            {
                                if (new File(path).exists())
                                {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Listener()
                                    {
                                        @Override
                                        public void onComplete(boolean status)
                                        {
                                            if (status)
                                            {
                                                cacheMap.setDownloaded(key, false);
                                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                                broadcastDeleted(key, path);
                                            }
                                            else
                                            {
                                                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.delete_failed, path));
                                            }
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                else
                                {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                }
                            }

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when no map exists, as after onDestroy.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    /**
     * Like the two getters below, answers false or an empty string once onDestroy has cleared the
     * map.
     */
    public final boolean hasEntry(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        }

        return false;
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isDownloaded(key);
        }

        return false;
    }

    public final String getPath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(key);
        }

        return "";
    }

    /**
     * Announces a load, with the loaded file's name; sent both for the current file and after a
     * merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROAD_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell from the action which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROAD_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Deletion callback handed to every map this service creates or adopts, turning each reported
     * deletion into BROAD_DELETED or an error naming the target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String targetPath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(key, targetPath);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.delete_failed, targetPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set here;
     * statusListener is declared below and is attached in onCreate instead. onDestroy sets this to
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each change the map reports stamps lastChangeTime, making hasChanges true, then is broadcast
     * with the status enum's name and the item key, and finally forwarded to delegateListener.
     */
    private PendingTaskHandle.StatusListener statusListener = new PendingTaskHandle.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROAD_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);

            if (delegateListener != null)
            {
                delegateListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles broadcasts from the downloader service. A result is applied to cacheMap when it is
     * tagged with the current file or its uri already has an entry; otherwise it is ignored,
     * except that DOWNLOADED results for other files are forwarded to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // True only when the request was tagged with the file that is current now; results
            // from before a switch stay false even if the uri also exists in the new map.
            boolean current = false;

            String source_audio_filename = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.AUDIO_CACHE_FILENAME");
            if (source_audio_filename != null)
            {
                if (source_audio_filename.equals(currentFilename))
                {
                    current = true;
                }
            }

            if ("com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null)
                {
                    if (uri.length() > 0)
                    {
                        if (current || cacheMap.contains(uri))
                        {
                            String temp_path = intent.getStringExtra(EXTRA_TO_PATH);
                            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                            // Added to the pending set without raising the counter.
                            addPending(uri);

                            Intent downloading_intent = new Intent();
                            downloading_intent.setAction(BROAD_DOWNLOADING);
                            downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            downloading_intent.putExtra(EXTRA_FROM_URI, uri);
                            downloading_intent.putExtra(EXTRA_TO_PATH, temp_path);
                            broadcaster.sendBroadcast(downloading_intent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null)
                {
                    if (uri.length() > 0)
                    {
                        if (current || cacheMap.contains(uri))
                        {
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            cacheMap.setDownloaded(uri, true);
                            cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                            // Autoplay fires the caller's PendingIntent once the file is in place;
                            // a PendingIntent cancelled meanwhile throws CanceledException, which
                            // is ignored.
                            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                            {
                                PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                if (playIntent != null)
                                {
                                    try
                                    {
                                        playIntent.send();
                                    }
                                    catch (PendingIntent.CanceledException ignored)
                                    {
                                    }
                                }
                            }

                            // Read before the uri is removed below, since removal makes isPending
                            // false.
                            boolean wasPending = current || AudioCacheService.this.isPending(uri);
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(uri);
                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }
                            broadcastDownloaded(uri, path);

                            // Example: two downloads started make the counter 2; the first
                            // DOWNLOADED lowers it to 1 and the notification stays; the second
                            // reaches 0, saves the map if it changed, and stopForeground(true)
                            // removes the notification.
                            if (wasPending)
                            {
                                --activeDownloads;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    AudioCacheService.this.saveCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }

                // Downloads that belong to another cache file are recorded in that file
                if (!current)
                {
                    // This block runs even when the first one applied, as long as the result was
                    // not tagged with the current file; it needs a non-empty source file, uri and
                    // path.
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (source_audio_filename != null)
                    {
                        if (source_audio_filename.length() > 0)
                        {
                            if (uri != null)
                            {
                                if (uri.length() > 0)
                                {
                                    if (path != null)
                                    {
                                        if (path.length() > 0)
                                        {
                                            // The updater gets every extra of the original result,
                                            // autoplay data included, with file name, key and path
                                            // set explicitly. Its results are handled by
                                            // AudioCacheUpdaterReceiver.
                                            Intent update = new Intent("com.mivorio.dev27966.app200789.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                            if (intent != null)
                                            {
                                                update.putExtras(intent.getExtras());
                                            }
                                            update.putExtra("com.mivorio.dev27966.app200789.extra.AUDIO_CACHE_FILENAME", source_audio_filename);
                                            update.putExtra("com.mivorio.dev27966.app200789.extra.KEY", uri);
                                            update.putExtra("com.mivorio.dev27966.app200789.extra.PATH", path);
                                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null)
                {
                    if (uri.length() > 0)
                    {
                        if (current || cacheMap.contains(uri))
                        {
                            // Missing byte counts default to 0.
                            long progress_bytes = intent.getLongExtra("com.mivorio.dev27966.app200789.extra.PROGRESS_BYTES", 0);
                            long total_bytes = intent.getLongExtra("com.mivorio.dev27966.app200789.extra.TOTAL_BYTES", 0);
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            String file = "";
                            // Only the last path segment is shown: "/x/audio/a.mp3" gives "a.mp3".
                            // Backslashes are tried when there is no slash, and a path with
                            // neither is shown whole.
                            if (path != null)
                            {
                                int pos = path.lastIndexOf('/');
                                if (pos < 0)
                                {
                                    pos = path.lastIndexOf('\\');
                                }

                                if (pos >= 0)
                                {
                                    ++pos;
                                    file = path.substring(pos);
                                }
                                else
                                {
                                    file = path;
                                }
                            }

                            notificationBuilder = getNotificationBuilder().setContentText(file)
                                    .setProgress((int) total_bytes, (int) progress_bytes, false);
                            // Same id as startForeground, so this updates the foreground
                            // notification in place.
                            notificationManager.notify(R.id.notification_audio_cache, notificationBuilder.build());
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null)
                {
                    if (uri.length() > 0)
                    {
                        if (current || cacheMap.contains(uri))
                        {
                            // The status changes for any matched result, but the counter moves
                            // only for the current file or a pending uri, matching how DOWNLOADED
                            // counts.
                            cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                            if (current || AudioCacheService.this.isPending(uri))
                            {
                                if (pendingFiles != null)
                                {
                                    pendingFiles.remove(uri);
                                    if (pendingFiles.isEmpty())
                                    {
                                        pendingFiles = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    AudioCacheService.this.saveCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null)
                {
                    if (uri.length() > 0)
                    {
                        if (current || cacheMap.contains(uri))
                        {
                            cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                            // A non-empty downloader message is forwarded without a file extra;
                            // otherwise broadcastError sends an empty file extra and no message.
                            String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                            if ((message != null) && (message.length() > 0))
                            {
                                Intent error_intent = new Intent();
                                error_intent.setAction(AudioCacheService.BROAD_ERROR);
                                error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                error_intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                                broadcaster.sendBroadcast(error_intent);
                            }
                            else
                            {
                                broadcastError();
                            }

                            // Same bookkeeping as CANCELLED: remove from the pending set, lower
                            // the counter, then save and leave the foreground when it reaches
                            // zero.
                            if (current || AudioCacheService.this.isPending(uri))
                            {
                                if (pendingFiles != null)
                                {
                                    pendingFiles.remove(uri);
                                    if (pendingFiles.isEmpty())
                                    {
                                        pendingFiles = null;
                                    }
                                }
                                --activeDownloads;
                                if (activeDownloads <= 0)
                                {
                                    activeDownloads = 0;
                                    AudioCacheService.this.saveCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver service; only the one for savingFilename counts. Every
     * outcome empties savingFilename, so a new save of that name can start, and then starts any
     * load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null)
                {
                    // Results for any name other than the one being saved are stale and ignored.
                    // Only success moves lastSavedTime, so after a cancel or error hasChanges
                    // stays true, and so does a change made while the save ran.
                    if (filename.equals(savingFilename))
                    {
                        lastSavedTime = savingChangeTime;

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROAD_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);

                        savingFilename = "";

                        if (pendingFilename != null)
                        {
                            if (pendingFilename.length() > 0)
                            {
                                loadFile(pendingFilename);

                                pendingFilename = "";
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        // Reported through the shared BROAD_CANCELLED with the file name.
                        broadcastCancelled(filename);

                        savingFilename = "";

                        if (pendingFilename != null)
                        {
                            if (pendingFilename.length() > 0)
                            {
                                loadFile(pendingFilename);

                                pendingFilename = "";
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null)
                {
                    if (filename.equals(savingFilename))
                    {
                        // Reported without a file name or message.
                        broadcastError();

                        savingFilename = "";

                        if (pendingFilename != null)
                        {
                            if (pendingFilename.length() > 0)
                            {
                                loadFile(pendingFilename);

                                pendingFilename = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader service, for both plain loads and merge loads started by
     * mergeAndDelete; merge results carry EXTRA_MERGE_AND_DELETE set to true.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null)
                {
                    if (filename.length() > 0)
                    {
                        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                        if (mergeAndDelete)
                        {
                            boolean loaded = false;

                            if (filename.length() > 0)
                            {
                                // A merge result for the current file is ignored, since this
                                // branch would otherwise delete the current file after merging it
                                // into itself.
                                if (!filename.equals(currentFilename))
                                {
                                    AudioCacheMap other = AudioCacheService.getCache(filename);
                                    // The loaded map is looked up in the registry under the other
                                    // name; if it is absent, nothing is merged, deleted or flagged
                                    // and no LOADED is sent.
                                    if (other != null)
                                    {
                                        if (other != null)
                                        {
                                            other.deleteListener = mapListener;
                                            other.statusListener = statusListener;

                                            // The current map's entries are folded into the loaded
                                            // map, which then becomes current and is registered
                                            // under the current name, so the merged set is what
                                            // the next save writes.
                                            if (other != cacheMap)
                                            {
                                                if (cacheMap != null)
                                                {
                                                    other.merge(cacheMap);
                                                }
                                            }

                                            cacheMap = other;
                                            registerCache(currentFilename, cacheMap);
                                        }

                                        // getFileStreamPath resolves the name inside the app's
                                        // private files directory; the file is deleted
                                        // asynchronously and the outcome is not used.
                                        File old_file = getFileStreamPath(filename);
                                        String old_path = old_file.getAbsolutePath();
                                        if (old_file.exists())
                                        {
                                            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.Listener()
                                            {
                                                @Override
                                                public void onComplete(boolean status)
                                                {

                                                }
                                            });
                                            deleter.execute(old_path);
                                        }

                                        // Flagging the name stops mergeAndDelete from loading it
                                        // again, and removing it from the registry drops the map
                                        // reference kept under the old name.
                                        markNotFound(AudioCacheService.this, filename);

                                        if (filename != null)
                                        {
                                            if (filename.length() > 0)
                                            {
                                                if (cacheRegistry != null)
                                                {
                                                    cacheRegistry.remove(filename);
                                                }
                                            }
                                        }

                                        loaded = true;
                                    }
                                }
                            }

                            if (loaded)
                            {
                                // Stamping the change time makes hasChanges true, so the merged
                                // map is saved under the current name at the next conditional
                                // save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        else if (filename.equals(currentFilename))
                        {
                            // A plain load of the current file: switchCache with merge adopts the
                            // registered map, folding in the in-memory map when the two differ.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared so the same name can be loaded again. A non-merge LOADED for
                            // any other name falls through both branches and changes nothing.
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null)
                {
                    // Only a cancel for the name being loaded is reported.
                    if (filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);

                        loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge load is only flagged, so mergeAndDelete stops asking
                // for it; no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null)
                    {
                        if (filename.equals(loadingFilename))
                        {
                            broadcastError();

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are dropped without flagging the file, so a later
                // mergeAndDelete tries it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename != null)
                    {
                        if (filename.equals(loadingFilename))
                        {
                            broadcastError();

                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service, which receives downloads finished for a cache file
     * other than the current one. Example: a download starts under file a, setCurrentFile("b")
     * switches away, and b's map has no entry for the uri; FileDownloaderReceiver then leaves the
     * counter alone and forwards the result, and the updater's SAVED arriving here finds the uri
     * pending and lowers the counter instead.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.KEY");
                if (key != null)
                {
                    if (key.length() > 0)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.PATH");

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // When the downloader receiver has already removed the uri, only the
                        // broadcast is sent, so the counter is not lowered twice.
                        if (isPending(key))
                        {
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(key);
                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                        else
                        {
                            broadcastDownloaded(key, path);
                        }
                    }
                }
            }

            // A cancelled update only settles the pending set and counter; no status is set,
            // because the item lives in another file's map.
            if ("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.KEY");
                if (key != null)
                {
                    if (key.length() > 0)
                    {
                        if (isPending(key))
                        {
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(key);
                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Same bookkeeping as CANCELLED, with no error broadcast.
            if ("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev27966.app200789.extra.KEY");
                if (key != null)
                {
                    if (key.length() > 0)
                    {
                        if (isPending(key))
                        {
                            if (pendingFiles != null)
                            {
                                pendingFiles.remove(key);
                                if (pendingFiles.isEmpty())
                                {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcaster, network state, audio directory, notification channel, map listener
     * and receivers; later steps depend on earlier ones, as the status listener sends through the
     * broadcaster.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first, since the status listener attached below and every broadcast helper send
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Initialised before any request can reach NetworkState.isConnected in download or
        // deleteItem.
        NetworkState.init(this);
        // Sets the directory statically on AudioCacheMap, to an audio folder under the app's cache
        // directory; download creates it on first use.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8, where every notification needs one,
        // including the foreground notification download posts. Low importance plays no sound, and
        // secret visibility hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_media_service), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared EMPTY instance is replaced, so the listener below is not
        // attached to the shared empty map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app200789.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app200789.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200789.FileDownloader.broadcast.ERROR");
            // An incoming intent matches only if the filter lists every category it carries, so
            // the default category lets broadcasts that carry it match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);

                // Reset on registration so no stale in-flight name blocks startSaving.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Reset on registration so no stale in-flight name blocks loadFile.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app200789.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no result is handled after the map is cleared below.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Emptied before saveCurrentCache below, so that save starts even if one for the same
            // name was still in flight; its result is no longer received.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before the map is detached and nulled, since it saves cacheMap.
        saveCurrentCache();

        if (cacheMap != null)
        {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches a started command by action. START and SET_ITEM do nothing beyond starting the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ACTION_START))
        {
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFilename; if both are empty,
            // startSaving ignores the request.
            if ((filename == null) || (filename.length() == 0))
            {
                if (currentFilename != null)
                {
                    if (currentFilename.length() > 0)
                    {
                        filename = currentFilename;
                    }
                }
            }

            // With IF_CHANGED set, the save is requested only when hasChanges is true; without it,
            // the save is requested regardless.
            if ((!intent.getBooleanExtra(IF_CHANGED, false)) || (hasChanges()))
            {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as SAVE_CACHE; loadFile ignores an empty name.
            if ((filename == null) || (filename.length() == 0))
            {
                if (currentFilename != null)
                {
                    if (currentFilename.length() > 0)
                    {
                        filename = currentFilename;
                    }
                }
            }

            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {

        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The boolean result is discarded; callers using this action learn the outcome only
            // from broadcasts.
            download(uri, overwrite, play, playIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            // The result is discarded here too; success is reported by a DELETED broadcast.
            deleteItem(uri);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.mivorio.dev27966.app200789.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev27966.app200789.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev27966.app200789.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev27966.app200789.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev27966.app200789.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev27966.app200789.AudioCache.action.DELETE";

    /**
     * Extra keys used in the intents this service sends and in the broadcasts it reads.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev27966.app200789.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app200789.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app200789.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app200789.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev27966.app200789.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev27966.app200789.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev27966.app200789.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev27966.app200789.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app200789.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev27966.app200789.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app200789.extra.STATUS";

    /**
     * Notification channel id, created in onCreate on Android 8 and later and used by the download
     * notification.
     */
    public static final String CHANNEL_ID = "audio_cache";

    /**
     * Local broadcasts this service sends, each with the default category.
     */
    public static final String BROAD_STATUS_CHANGE = "com.mivorio.dev27966.app200789.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROAD_SAVED = "com.mivorio.dev27966.app200789.AudioCache.broadcast.SAVED";
    public static final String BROAD_LOADED = "com.mivorio.dev27966.app200789.AudioCache.broadcast.LOADED";
    public static final String BROAD_DOWNLOADING = "com.mivorio.dev27966.app200789.AudioCache.broadcast.DOWNLOADING";
    public static final String BROAD_DOWNLOADED = "com.mivorio.dev27966.app200789.AudioCache.broadcast.DOWNLOADED";
    public static final String BROAD_ALREADY_IN_CACHE = "com.mivorio.dev27966.app200789.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROAD_CANCELLED = "com.mivorio.dev27966.app200789.AudioCache.broadcast.CANCELLED";
    public static final String BROAD_ERROR = "com.mivorio.dev27966.app200789.AudioCache.broadcast.ERROR";
    public static final String BROAD_DELETED = "com.mivorio.dev27966.app200789.AudioCache.broadcast.DELETED";

    /**
     * Boolean extra read by SAVE_CACHE; when true, the save is requested only if hasChanges is
     * true.
     */
    public static final String IF_CHANGED = "com.mivorio.dev27966.app200789.extra.ONLY_IF_CHANGED";
}
