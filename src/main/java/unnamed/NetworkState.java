package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read from ConnectivityManager. The cache service hands in its
 * context when it is created; before that there is no network as far as the app knows.
 */
public final class NetworkState
{
    private static Context appContext;

    private NetworkState()
    {
    }

    public static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager()
    {
        return (appContext != null) ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    public static boolean isConnected()
    {
        ConnectivityManager cm = manager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    /**
     * Downloads nobody asked for just now (queued items) run only on a connection that is not
     * metered.
     */
    public static boolean isDownloadAllowed()
    {
        return isConnected() && !manager().isActiveNetworkMetered();
    }
}
