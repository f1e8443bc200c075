/*
 * LinkedHashMap kept in access order that, after each insertion, drops its least recently used
 * entry once the size exceeds maxSize, handing that entry to a callback first.
 */
package app.vpn.dns;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {


    public CleanupCallback cleanupCallback;

    public int maxSize;

    public interface CleanupCallback<K, V> {
        void onEvict(Map.Entry<K, V> e);
    }
    /**
     * LruCache 生成器
     *
     * @param maxSize         近期最少原则的缓存的最大容量限制
     * @param cleanupCallback 被清理的缓存数据回调
     */
    public LruCache(int maxSize, CleanupCallback cleanupCallback) {
        // The true argument selects access order, so reads also move an entry to the newest end.
        super(maxSize + 1, 1, true);
        this.maxSize = maxSize;
        this.cleanupCallback = cleanupCallback;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        boolean shouldClean = size() > this.maxSize;
        if (shouldClean) {
            // The callback runs before the map removes the entry, and it must be non-null once the
            // limit is exceeded.
            cleanupCallback.onEvict(eldest);
        }
        return shouldClean;
    }
}
