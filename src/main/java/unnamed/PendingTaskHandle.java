package unnamed;

import com.mivorio.dev27966.app200789.CacheItem;

/**
 * What the screens hold of the cache service while it is bound.
 */
public interface PendingTaskHandle
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
