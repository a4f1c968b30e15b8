/*
 * Prepares a Robolectric screen test. The constructor clears process-wide singletons left by
 * earlier tests, makes every media source report 2 s, runs async tasks inline and binds the real
 * AudioService and AudioCacheService. start launches a screen as the launcher would, and settle
 * drains the main looper and routes each started-service intent. Player intents go to the player's
 * onStartCommand; playlist-manager and ringtone intents go to a fresh IntentService, or wait in
 * held until releaseManagers. The view, row, menu, field helpers act on the activity in
 * controller, so start must be called before them.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts a screen as the launcher does, with the real player and cache services bound to it, and
 * hands every intent the screen starts to its service as Android would.
 */
final class ScreenTestSupport {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once in the constructor and shared by every screen started from this object, so its
     * state survives recreate.
     */
    final AudioService player;
    /**
     * Set by start; null before it, so the view helpers cannot run earlier.
     */
    ActivityController<? extends Activity> controller;
    /** While set, the playlist managers' intents wait in held, as if the manager were busy. */
    boolean holdManagers;
    /**
     * Held intents, in the order they arrived; releaseManagers delivers them in that order.
     */
    final List<Intent> held = new ArrayList<>();
    /**
     * Raised before each player command, so the commands get ids 1, 2, 3 and so on.
     */
    private int startId;

    ScreenTestSupport() {
        // The host's part of MediaPlayer: every data source lasts 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Async tasks run on the calling thread at once, so their results are in place when settle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: no screen or player of an earlier test hears the broadcasts or playlists
        // of this one.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // AudioService keeps a static set named services, which is emptied here.
            final Field services = AudioService.class.getDeclaredField("services");
            services.setAccessible(true);
            ((java.util.Set<?>) services.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        // Only created here; its commands arrive later through settle.
        player = Robolectric.buildService(AudioService.class).create().get();
        // The player answers any bind (the screens bind it with several actions), the cache its
        // plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        final Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
    }

    Activity start(Class<? extends Activity> screen) {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screen);
        // setup runs the activity through creation to resume; settle then delivers the services
        // started during startup.
        controller = Robolectric.buildActivity(screen, launch).setup();
        settle();
        return controller.get();
    }

    Activity recreate() {
        controller.recreate();
        settle();
        return controller.get();
    }

    /**
     * Runs the main looper and delivers started intents to the player, the playlist managers and
     * the ringtone service.
     */
    void settle() {
        // Idles first so posted work that starts services has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until no started service is left, because handling one intent can start more;
        // other services are taken off the queue and ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, ++startId);
            } else if (type.endsWith("_PlaylistManager") || type.equals(SetRingtoneService.class.getName())) {
                if (holdManagers) {
                    held.add(intent);
                } else {
                    handle(type, intent);
                }
            }
            // Idles after each delivery so the screen reacts before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Stops holding, delivers the held intents in order, then settles for whatever they start.
     */
    void releaseManagers() {
        holdManagers = false;
        for (Intent intent : held) {
            handle(intent.getComponent().getClassName(), intent);
        }
        held.clear();
        settle();
    }

    /**
     * Builds a new IntentService of the named class for each intent and calls its protected
     * onHandleIntent by reflection on the test thread. The name must be that of an IntentService
     * subclass.
     */
    private void handle(String type, Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends IntentService> managerType = (Class<? extends IntentService>) Class.forName(type);
            final IntentService manager = Robolectric.buildIntentService(managerType, intent).create().get();
            final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves the main looper clock on by ms and runs the messages that fall due; for example,
     * advance(2000) covers the 2000 ms every source reports.
     */
    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    void click(int id) {
        final View view = controller.get().findViewById(id);
        // Fails at once if the screen has no such view, rather than with a null pointer.
        assertNotNull(view);
        view.performClick();
        settle();
    }

    ColorFilter tint(int id) {
        return ((ImageView) controller.get().findViewById(id)).getColorFilter();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.playlist_view);
    }

    /**
     * Measures and lays out the list at 360 by 640 so that view holders exist; without layout no
     * holder is found. A row that does not fit in 640 px may have no holder.
     */
    View row(int index) {
        final RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    void tapRow(int index) {
        row(index).performClick();
        settle();
    }

    /** Long-presses a row and picks the row menu's entry with this title. */
    void rowMenu(int index, int titleRes) {
        // The long press opens the row menu dialog, and idling lets it show.
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog menu = ShadowDialog.getLatestDialog();
        // The row menu is the framework AlertDialog, not the support one used by the prompts.
        final ListView entries = ((android.app.AlertDialog) menu).getListView();
        final String title = app.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their text, and the chosen one is clicked with its position
            // as both position and id.
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // Fails the test when no entry has the requested title.
        throw new AssertionError("no row menu entry " + title);
    }

    void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        settle();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads a field declared on the activity's own class, not on its superclasses, whatever its
     * access.
     */
    Object field(String name) {
        try {
            final Field field = controller.get().getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A string from the preferences file named after AudioActivity, or null when the key is
     * missing.
     */
    String pref(String key) {
        return app.getSharedPreferences("com.mivorio.dev27966.app200789.AudioActivity", 0).getString(key, null);
    }
}
