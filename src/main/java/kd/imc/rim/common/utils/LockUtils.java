/*
 * Distributed-lock helpers built on the platform DLock.
 */
package kd.imc.rim.common.utils;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;

public class LockUtils {

    /**
     * 以 key 的 MD5 为锁名创建分布式锁
     */
    public static DLock createDLockByMd5(String key, String description) {
        // Hashing gives a fixed-length lock name for keys of any length, and equal keys share a
        // lock.
        return DLock.create(MD5.md5Hex(key), description);
    }

    /**
     * 在 waitSeconds 秒内取得锁则执行 action，否则执行 onTimeout；执行后释放锁
     */
    public static <T> T lock(String key, String description, int waitSeconds, Supplier<T> action, Supplier<T> onTimeout) {
        // Polls tryLock every 100 ms, so waitSeconds 3 allows about 30 attempts and 0 allows one.
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        // try-with-resources closes the lock on every path, including timeout and exceptions
        // thrown by action.
        try (DLock lock = createDLockByMd5(key, description)) {
            while (!lock.tryLock()) {
                if (System.currentTimeMillis() >= deadline) {
                    return onTimeout.get();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before falling back to onTimeout.
                    Thread.currentThread().interrupt();
                    return onTimeout.get();
                }
            }
            return action.get();
        }
    }
}
