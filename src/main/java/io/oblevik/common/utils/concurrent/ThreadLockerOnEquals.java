package io.oblevik.common.utils.concurrent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per key: threads locking on equal keys run one at a time, threads with different keys
 * do not wait for each other. A lock is dropped once no thread holds or waits for it.
 */
public class ThreadLockerOnEquals {

    private final Map<Object, Entry> locks = new HashMap<>();

    /**
     * Blocks while another thread holds a lock on an equal key. The same thread may lock a key again
     * (reentrant); each lockOn needs its own unlock.
     */
    public Unlocker lockOn(Object key) {
        Entry entry;
        synchronized (locks) {
            entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
        }
        try {
            entry.lock.lock();
        } catch (RuntimeException | Error e) {
            release(key, entry);
            throw e;
        }
        return new Unlocker(this, key, entry);
    }

    private void unlock(Object key, Entry entry) {
        entry.lock.unlock();
        release(key, entry);
    }

    private void release(Object key, Entry entry) {
        synchronized (locks) {
            if (--entry.users == 0) {
                locks.remove(key, entry);
            }
        }
    }

    private static final class Entry {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }

    public static final class Unlocker {

        private final ThreadLockerOnEquals owner;
        private final Object key;
        private final Entry entry;
        private boolean unlocked;

        private Unlocker(ThreadLockerOnEquals owner, Object key, Entry entry) {
            this.owner = owner;
            this.key = key;
            this.entry = entry;
        }

        /**
         * Releases the lock; a second call does nothing.
         */
        public void unlock() {
            if (!unlocked) {
                unlocked = true;
                owner.unlock(key, entry);
            }
        }
    }
}
