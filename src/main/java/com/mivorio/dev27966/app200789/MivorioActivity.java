package com.mivorio.dev27966.app200789;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, shows or hides the toolbar (the
 * theme's action bar), offers Up to a parent screen when one is reachable, and hands the screen
 * its toolbar colours and the delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached in a navigation style; "material" is the Up
     * button of the app bar.
     */
    public static class ParentNavigation {

        public boolean isReachable(Context context, String style) {
            return "material".equals(style) && context instanceof AppCompatActivity
                    && ((AppCompatActivity) context).getSupportActionBar() != null;
        }
    }

    private Class<?> parentClass;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the screens that can be this one's parent, the first that exists is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.show();
            } else {
                toolbar.hide();
            }
        }
        if (isParentReachable()) {
            parentClass = findParentClass();
            if (parentClass != null && toolbar != null) {
                toolbar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private Class<?> findParentClass() {
        final String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // Not part of this app: try the next one.
                }
            }
        }
        return null;
    }

    /**
     * The toolbar shows no image to take colour swatches from: the toolbar's swatch is the theme's
     * colorPrimary, and the accent is -1 so that the screen keeps its theme's control colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            final TypedValue value = new TypedValue();
            onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : -1, -1);
        }
        // Ads load once the screen has been laid out.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the screen's onCreateOptionsMenu once it has filled the menu with inflater; the menu
     * is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentClass != null) {
            startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is laid out, for ads that wait until then. */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's colour and its title (accent) colour; -1 for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }
}
