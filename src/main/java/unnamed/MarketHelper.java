package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store links. The store settings below choose the store: Google Play by default, the Amazon
 * Appstore or a custom market when they are set.
 */
public final class MarketHelper {

    /** Store setting: true opens store links in the Amazon Appstore. */
    public static boolean amazonStore = false;
    /** Store setting: the custom market's URL, to which the store link is appended; null for none. */
    public static String customMarketUrl = null;

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return amazonStore;
    }

    public static boolean useCustomMarket() {
        return customMarketUrl != null;
    }

    /**
     * The custom market's URL for a store link such as "details?id=com.example", or null with no
     * custom market.
     */
    public static String getMarketUrl(Context context, String link) {
        return customMarketUrl == null ? null : customMarketUrl + link;
    }

    /**
     * The package name of a "details?id=..." store link, or "" when the link names none.
     */
    public static String extractPackageName(String link) {
        if (link == null || !link.startsWith("details?"))
            return "";
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id == null ? "" : id.trim();
    }

    /**
     * Opens the store app's link, or the web URL when no installed app handles the link.
     */
    public static void openUrl(Context context, String path, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
