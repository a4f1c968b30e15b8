/*
 * Exercises several small components one at a time under Robolectric: AspectRatioImageView
 * measuring, SlidingPanel's attribute and parceled state, DetachingRecyclerView on detach, the
 * manifest's Glide modules, Market111495 opening store links, and SoundboardIntentReceiver. setUp
 * builds a fully set-up plain Activity that serves as context and view host. resetStore puts
 * MarketHelper's static store fields back after each test, so a store choice made in one test
 * cannot carry over into the next.
 */
package com.mivorio.dev27966.app200789;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.MarketHelper;

/** The small parts, each through its own code. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void resetStore() {
        MarketHelper.amazonStore = false;
        MarketHelper.customMarketUrl = null;
    }

    /** A 200x100 drawable in an AspectRatioImageView made from the given attributes. */
    private AspectRatioImageView imageView(String fixedSide, String parentId, String widthRatio) {
        // fixedSide is always set; parentId and widthRatio are only ever added together.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedSide, fixedSide);
        if (parentId != null)
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // Intrinsic 200x100 gives a 2:1 drawable, so each expected size follows from halving or
        // doubling one side.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewSizesEachModeFromTheDrawable() {
        AspectRatioImageView width = imageView("width", null, null);
        // Width fixed at 300 gives height 300 * 100 / 200 = 150.
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = imageView("height", null, null);
        // Height fixed at 150 gives width 150 * 200 / 100 = 300.
        height.measure(atMost(1000), exactly(150));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", null, null);
        // With both sides named, the drawable fits a 300x300 box at 300x150.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The view's direct parent is middle, not the ancestor its parentId names.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = imageView("width|height", "@android:id/content", "0.5");
        middle.addView(view);
        // The 400x400 layout params give the ancestor the width that widthRatio 0.5 is taken from.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));

        // Half of the ancestor's 400 wide layout size: a 200x200 box fits the drawable at 200x100.
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDurationAndItsStateParcels() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        // duration is private, so it is read by reflection; without attributes the expected
        // default is 300.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(new SlidingPanel(activity, attrs)));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, null)));

        Parcel in = Parcel.obtain();
        // The parcel is written by hand as a base saved state followed by one int, 42.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(42);
        in.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(in);
        Parcel out = Parcel.obtain();
        // Writing the read state and reading it back gives 42 again, so SavedState writes fields
        // in the same order it reads them.
        state.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(out).savedValue);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        activity.setContentView(root);
        assertNotNull(list.getAdapter());
        // Removing the list from the attached root detaches it, and the test expects the adapter
        // to be gone afterwards.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        // As Glide.get does: the modules named in the manifest set their options on the builder.
        final Application app = RuntimeEnvironment.getApplication();
        final List<DecodeFormat> formats = new ArrayList<>();
        final GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        // ManifestParser returns the GlideModule classes named in the manifest metadata; exactly
        // one call with PREFER_ARGB_8888 is expected.
        for (GlideModule module : new ManifestParser(app).parse())
            module.applyOptions(app, builder);
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }

    private Uri openedLink(Context context) {
        // Takes the next activity started on the application's shadow; null means runIntent
        // started nothing.
        new Market111495().runIntent(context);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getData();
    }

    private String link() {
        return activity.getString(R.string.ml_market_link);
    }

    @Test
    public void marketOpensPlayStoreAppOrWebFallback() {
        // No store app: the web page opens.
        assertEquals(Uri.parse("http://play.google.com/store/apps/" + link()), openedLink(activity));
        // With a store app that handles market: links, the link goes to it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.app", "store.app.Main"));
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("store.app", "store.app.Main"), filter("market"));
        assertEquals(Uri.parse("market://" + link()), openedLink(activity));
    }

    private static IntentFilter filter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    @Test
    public void marketOpensAmazonAndCustomMarkets() {
        // The package is whatever follows "id=" in the link string; a link ending in "id=pkg"
        // gives "pkg".
        String pkg = link().substring(link().indexOf("id=") + 3);
        MarketHelper.amazonStore = true;
        assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/" + pkg), openedLink(activity));

        MarketHelper.amazonStore = false;
        // A custom market URL is expected to be used as the prefix in place of the web store one.
        MarketHelper.customMarketUrl = "https://store.test/";
        assertEquals(Uri.parse("https://store.test/" + link()), openedLink(activity));
    }

    @Test
    public void amazonMarketRefusesALinkWithoutPackage() {
        MarketHelper.amazonStore = true;
        // An application context whose store link names a developer instead of a package.
        final Resources resources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.ml_market_link ? "developer?id=Someone" : super.getString(id);
            }
        };
        // Only getApplicationContext is overridden, so the altered link is seen only by code that
        // reads it through the application context.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
        // Nothing is started, and a toast with the invalid-link message is shown instead.
        assertNull(openedLink(context));
        assertEquals(activity.getString(R.string.ml_market_link_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundboardIntentReceiverTakesBroadcastsAndIgnoresThem() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SoundboardIntentReceiver.class);
        // The manifest registers it; the broadcast reaches it and starts nothing.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof SoundboardIntentReceiver));
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
