package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme a screen runs with, and the app's store link used as share text when a track gives
 * none.
 */
public final class ThemeHelper {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    private ThemeHelper() {
    }

    /** The resource id of the screen's theme, or of the app's theme when the screen has none. */
    public static int getThemeIndex(Context context) {
        if (context instanceof Activity) {
            try {
                final int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The app's store page. All themes share one app, so the link is the same for each. */
    public static String getAppLink(Context context, int themeIndex) {
        return STORE_LINK + context.getPackageName();
    }
}
