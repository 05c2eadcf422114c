// Stand-in for the platform's distributed lock: named locks within this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /**
     * Takes the lock when no other holds it; does not wait.
     */
    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
    }

    @Override
    public void close() {
        HELD.remove(key, this);
    }
}
