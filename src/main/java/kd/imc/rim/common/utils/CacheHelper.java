/*
 * Keeps string values in a static concurrent map, each with an absolute expiry time, and drops an
 * entry only when it is read after that time.
 */
package kd.imc.rim.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，每个值按秒过期
 */
public class CacheHelper {

    /**
     * Each value is a two-element array: the cached string and its expiry in epoch milliseconds.
     */
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    /**
     * 取缓存值，不存在或已过期返回 null
     */
    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= (Long) entry[1]) {
            // The two-argument remove deletes only this exact entry, so a value put again
            // concurrently is not lost.
            CACHE.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public static void put(String key, String value, int timeoutSeconds) {
        // A timeout of 0 or less makes the entry already expired at the next get.
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
