package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no ads. The banner
 * container is left as the layout made it.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into the container; shows none. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state when the screen comes back; there is none. */
    public static void reset() {
    }
}
