/*
 * Eviction callback for an LruCache of CacheEntry values: it passes each evicted value to
 * CacheEntry.release.
 */
package app.vpn.dns;

import java.util.Map;

public final class CacheEntryReleaser implements LruCache.CleanupCallback<String, CacheEntry> {
    @Override
    public void onEvict(Map.Entry<String, CacheEntry> eldest) {
        CacheEntry.release(eldest.getValue());
    }
}
