/*
 * Checks that each playlist screen, on restart, binds the cache service and clears downloaded
 * flags whose files are gone. check() wires bindService for the player and cache intents to
 * binders from freshly created services, builds the screen and runs its started IntentServices
 * until a playlist has arrived. It marks the first entry as downloaded with no file and the second
 * as DOWNLOADED with a real file in a registered map, then stops the screen, expects no bound
 * connection, and restarts it so the sync runs inline. Only the entry whose file exists may stay
 * downloaded.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Both screens bind the cache service in onStart, unbind it in onStop and, once it connects, run
 * their cache sync task over the playlist's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSyncTest {

    private void check(Class<? extends Activity> screen, String playlistField) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Application app = RuntimeEnvironment.getApplication();
        final Intent player = new Intent("com.mivorio.dev27966.app200789.audio.action.START", null, app, AudioService.class);
        // Each intent is answered with the binder of a newly created service of its class, so the
        // screen's bindService calls connect.
        for (Intent bind : new Intent[]{player, new Intent(app, AudioCacheService.class)}) {
            final Class<? extends Service> type = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    Robolectric.buildService(type).create().get().onBind(bind));
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        // Registered in the static registry under audio_cache.dat, so the sync works on this map
        // whose flags the test checks.
        AudioCacheService.registerCache("audio_cache.dat", map);
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        // An expandable playlist arrives through the screen's playlist manager (an IntentService).
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Only IntentService targets are run; idling after each lets their results reach the
        // screen.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            final Class<?> type = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                handle.invoke(Robolectric.buildService(type.asSubclass(IntentService.class)).create().get(), next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The playlist field is private and named differently on each screen, so it is read by
        // reflection.
        final Field field = screen.getDeclaredField(playlistField);
        field.setAccessible(true);
        final Playlist playlist = (Playlist) field.get(controller.get());

        // One entry marked cached whose file is gone, one downloaded whose file is there.
        final String gone = playlist.getItem(0).uri;
        final String kept = playlist.getItem(1).uri;
        map.setFilename(gone, "gone.mp3");
        map.setDownloaded(gone, true);
        map.setFilename(kept, "kept.mp3");
        map.setStatus(kept, CacheItem.Status.DOWNLOADED);
        // The directory is created so createNewFile succeeds and the kept entry really has its
        // file.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getPath(kept)).createNewFile());

        controller.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Restarting rebinds; the connection starts the sync task, which runs inline, and idle
        // delivers the queued work.
        controller.restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isDownloaded(gone));
        assertTrue(map.isDownloaded(kept));
        // The registry is static: later tests start without this map.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void audio19547BindsTheCacheAndRunsCacheSyncTask() throws Exception {
        check(Audio19547.class, "currentPlaylist");
    }

    @Test
    public void audio19545BindsTheCacheAndRunsPlaylistCacheTask() throws Exception {
        check(Audio19545.class, "playlist");
    }
}
