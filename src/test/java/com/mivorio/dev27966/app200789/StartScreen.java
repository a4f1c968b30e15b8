/*
 * Launches one of the app's launcher activities under Robolectric as Android would, then prints
 * its visible views and saves a picture of its window. The services the screen binds are created
 * first and registered with the shadow application. The activity is then built and set up.
 * Services it started are run until no new start requests arrive. The text dump walks the content
 * view tree, and the picture is the decor view drawn into a bitmap.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start (not a test): launches a launcher screen under Robolectric as Android does,
 * prints what it shows and writes target/SCREEN.png. Run: mvn -q -Pstart test [-Dscreen=Audio19545]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartScreen {
    private static final String AUDIO_START = "com.mivorio.dev27966.app200789.audio.action.START";

    @Test
    public void start() throws Exception {
        // The property is matched as a class-name suffix, so the default picks the launcher
        // activity whose name ends in ".Audio19547".
        final String screen = System.getProperty("screen", "Audio19547");
        // The host's part of MediaPlayer: Robolectric plays no sound and needs each source's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final Application app = RuntimeEnvironment.getApplication();
        // As Android does on bindService: the screens' services are created and hand out their binders
        // (the player for any action, the cache for its plain intent).
        final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // This binder is registered by component alone, so any bind intent naming AudioService,
        // whatever its action, gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
        // The cache binder is registered for this exact intent, so only a bind intent that equals
        // it receives the binder.
        final Intent cache = new Intent(app, AudioCacheService.class);
        final ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class, cache).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                cacheService.get().onBind(cache));
        // Both controllers are kept so that a later startService for either class reaches the
        // instance whose binder the screen already holds, not a second instance.
        services.put(AudioService.class.getName(), player);
        services.put(AudioCacheService.class.getName(), cacheService);
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        String activityName = null;
        // If several launcher activities end with the same suffix, the last one listed wins. The
        // leading dot stops "XAudio19547" from matching "Audio19547".
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                activityName = info.activityInfo.name;
            }
        }
        assertNotNull("no launcher activity " + screen, activityName);
        // The explicit class name and new-task flag make the intent look like one sent by the home
        // screen.
        launch.setClassName(app, activityName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activityName);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before they are printed or drawn.
        final Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // This must follow setup, because start requests queued while the activity was created are
        // only now run.
        runStartedServices(app);

        // An AppCompat screen with a support action bar shows that bar's title, so that title is
        // preferred over the window title.
        final CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Screen " + screen + ": " + title);
        print(activity.findViewById(android.R.id.content), "");

        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; at mdpi one dp is one pixel, so the screen
        // is about 360 by 640 pixels.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the screen and written into "target", which must already exist.
        final File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * This map is keyed by service class name and shared by start and runStartedServices, so each
     * service class is created once and reused.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** As Android does on startService: each started service runs the intent; waits until none come for 1 s. */
    @SuppressWarnings("unchecked")
    private void runStartedServices(Application app) throws Exception {
        // FilterComparison compares action, data, type, class and categories but not extras. Any
        // start intent equal to one of these two bind intents is therefore skipped.
        final Set<Intent.FilterComparison> bound = new HashSet<>(Arrays.asList(
                new Intent.FilterComparison(new Intent(AUDIO_START, null, app, AudioService.class)),
                new Intent.FilterComparison(new Intent(app, AudioCacheService.class))));
        // quiet counts 50 ms rounds without a start request and goes back to 0 after each intent
        // handled. The loop ends after 20 quiet rounds, about one second. id is the startId passed
        // to each command, counting up from 1.
        for (int quiet = 0, id = 1; quiet < 20; quiet++) {
            Intent intent;
            // The queue is drained completely in each round, so intents queued by earlier commands
            // are handled in the same round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bound.contains(new Intent.FilterComparison(intent))) {
                    continue; // Robolectric lists bound intents as started too; Android binds them only
                }
                final String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    // The service is built and created with its first intent. Later intents reuse
                    // it, and only onStartCommand runs for them.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, id++);
                quiet = 0;
            }
            // Idling the main looper runs the work posted by the services and the activity, and
            // that work may queue further start requests.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        // Null, invisible and gone views are skipped together with their whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only IDs above 0x7f000000 are resolved to entry names. Framework IDs such as
        // android.R.id.content print as an empty id.
        final String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // RecyclerView must be tested before ViewGroup, because it is one. The count printed is
        // the adapter's total, while the rows listed are only the children laid out on screen.
        if (view instanceof RecyclerView) {
            final RecyclerView list = (RecyclerView) view;
            System.out.println(indent + "list " + id + " (" + list.getAdapter().getItemCount() + " rows)");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(indent + "  row " + i + ": " + texts(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            // Plain groups add no line and no indent, so nested layouts print as one flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
    }

    private static String texts(View view) {
        // A TextView returns its text even when that text is empty. Visibility is not checked
        // here, so hidden text in a row is included.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    // Parts are joined with " | "; for example, a row holding "Song" and "2:00"
                    // becomes "Song | 2:00".
                    out.append(out.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return out.toString();
    }
}
