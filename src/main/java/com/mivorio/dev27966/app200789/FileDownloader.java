/*
 * Downloads one remote resource per request on the IntentService worker thread, one request after
 * another, first into a ".part" file that is renamed to the target path only once complete. Each
 * request gets local broadcasts: DOWNLOADING, then PROGRESS at most every half second, then one of
 * DOWNLOADED, CANCELLED or ERROR. A request that ends before downloading (missing uri or path,
 * already cancelled, or a file kept in place) sends only its result. Cancels come in through
 * onStartCommand on the main thread and are stored in cancelTimes, a concurrent map shared with
 * the worker, which checks it before starting and after every read.
 */
package com.mivorio.dev27966.app200789;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches one uri over HTTP into the path AudioCacheService names, one download after the other,
 * and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each result carries the
 * request's extras, so the service can route it to the cache file it was queued for.
 */
public class FileDownloader extends IntentService
{
    /**
     * Sent as the intent action to cancel every queued or running download of the uri in
     * EXTRA_FROM_URI that was queued no later than EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app200789.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions; each carries all extras of the request it reports on.
     */
    static final String BROAD_DOWNLOADING = "com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADING";
    static final String BROAD_PROGRESS = "com.mivorio.dev27966.app200789.FileDownloader.broadcast.PROGRESS";
    static final String BROAD_DOWNLOADED = "com.mivorio.dev27966.app200789.FileDownloader.broadcast.DOWNLOADED";
    static final String BROAD_CANCELLED = "com.mivorio.dev27966.app200789.FileDownloader.broadcast.CANCELLED";
    static final String BROAD_ERROR = "com.mivorio.dev27966.app200789.FileDownloader.broadcast.ERROR";

    /**
     * Request extras: an optional Accept header value and an optional list of content types to
     * refuse; the progress extras are added only to PROGRESS broadcasts.
     */
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev27966.app200789.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev27966.app200789.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev27966.app200789.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev27966.app200789.extra.TOTAL_BYTES";

    /**
     * Minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Uri -> time of the latest cancel; downloads queued at or before that time stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on the main thread, so that it reaches a download that is already
     * running on the worker as well as one still waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null)
            {
                // Without a timestamp the cancel takes the current time, so it stops every
                // download of that uri already queued.
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }

        // The cancel intent is still queued by the superclass, so onHandleIntent must ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long queuedAt)
    {
        Long cancelledAt = cancelTimes.get(uri);
        // Example: a cancel at 1000 stops a request queued at 900 or 1000, but not one queued at
        // 1200; a request with no timestamp counts as queued at 0, so any cancel of its uri stops
        // it.
        return (cancelledAt != null) && (cancelledAt >= queuedAt);
    }

    private void report(String action, Intent request, String message)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver tell which uri and path the result
        // belongs to.
        intent.putExtras(request);
        if (message != null)
        {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Read before any network work, so a cancel that arrives while the request waits in the
        // queue is seen at the check below.
        long queuedAt = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if ((uri == null) || (path == null) || (path.length() == 0))
        {
            report(BROAD_ERROR, intent, "No uri or target path");
            return;
        }

        if (isCancelled(uri, queuedAt))
        {
            report(BROAD_CANCELLED, intent, null);
            return;
        }

        File target = new File(path);
        // Told not to overwrite, an existing file (always a finished one, as a download is only
        // renamed into place when complete) is kept as the result.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
        {
            report(BROAD_DOWNLOADED, intent, null);
            return;
        }

        report(BROAD_DOWNLOADING, intent, null);

        // Bytes go to a sibling ".part" file, so the target path never holds a partly written
        // download.
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Only 2xx responses are saved; a 404, for instance, ends with the error "HTTP 404
            // <uri>".
            if ((code < 200) || (code >= 300))
            {
                report(BROAD_ERROR, intent, "HTTP " + code + " " + uri);
                return;
            }

            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
            // before it is matched against the refused list; a missing type becomes "".
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((refused != null) && refused.contains(type))
            {
                report(BROAD_ERROR, intent, "Unacceptable type " + type + " " + uri);
                return;
            }

            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as EXTRA_TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting from 0 makes the first chunk read always send a PROGRESS broadcast.
            long lastReport = 0;
            boolean cancelled = false;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Checked after each read, so a cancel takes effect within one buffer of at
                    // most 16 KB; the chunk just read is not written.
                    if (isCancelled(uri, queuedAt))
                    {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = now;
                        Intent progress = new Intent(BROAD_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(intent);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            // A cancelled or failed download removes its ".part" file, so only a complete file
            // ever reaches the target path.
            if (cancelled)
            {
                part.delete();
                report(BROAD_CANCELLED, intent, null);
            }
            else if (part.renameTo(target))
            {
                report(BROAD_DOWNLOADED, intent, null);
            }
            else
            {
                part.delete();
                report(BROAD_ERROR, intent, "Cannot write " + path);
            }
        }
        catch (IOException | ClassCastException e)
        {
            // Also reached for a malformed url, a connection that is not HTTP (the cast above) or
            // a read timeout; the partial file is removed before the error is reported.
            part.delete();
            report(BROAD_ERROR, intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
