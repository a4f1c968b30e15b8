package unnamed;

import android.view.MenuItem;

import com.mivorio.dev27966.app200789.R;

/**
 * Shows a spinner in place of an options menu item while the work it started runs.
 */
public final class ProgressMenuHelper {

    private ProgressMenuHelper() {
    }

    public static void showProgress(MenuItem item) {
        item.setActionView(R.layout.menu_item_progress);
    }

    public static void hideProgress(MenuItem item) {
        item.setActionView(null);
    }
}
