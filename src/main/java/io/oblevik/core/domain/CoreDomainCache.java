/*
 * An in-memory map from TreeKey to TreeValue holding loaded domain trees, with per-entry times
 * compared against an injectable Clock. Reads through get refresh an entry's access time, and the
 * loader form loads and stores an entry on a miss. revalidate clears the whole map whenever the
 * database last-update stamp differs from the stored timestamp. evict removes entries that have
 * been idle or alive longer than the given durations.
 */
package io.oblevik.core.domain;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.model.TreeDomain;
import io.oblevik.runtime.utils.Clock;
import io.oblevik.runtime.utils.HprDate;
import io.oblevik.runtime.utils.SystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Slf4j
public class CoreDomainCache {

    /**
     * ConcurrentHashMap lets lookups, puts and removeIf-based eviction run from different threads
     * without outside locking; keys match by TreeKey's equals and hashCode.
     */
    private final Map<TreeKey, TreeValue> treeCache = new ConcurrentHashMap<>();
    private final Clock clock;

    /**
     * Holds the database last-update time, in epoch milliseconds, seen at the last revalidation;
     * volatile makes a write by one thread visible to the others. It starts at 0, so the first
     * revalidate with a nonzero stamp clears the cache.
     */
    private volatile long timestamp;

    public CoreDomainCache(Clock clock) {
        this.clock = clock;
    }

    public CoreDomainCache() {
        this(new SystemClock());
    }

    @Nullable
    public TreeValue get(TreeKey key) {
        TreeValue value = treeCache.get(key);
        if (value != null) {
            // Refreshing lastAccessAt on every hit is what keeps frequently read entries clear of
            // idle eviction.
            value.lastAccessAt = clock.getTime();
        }
        return value;
    }

    @NonNull
    public TreeValue get(TreeKey key, Supplier<TreeDomain> loader) {
        TreeValue value = get(key);
        // On a miss the loader's tree is wrapped and stored, so the next call with the same key
        // returns it without loading; this method never returns null.
        if (value == null) {
            value = new TreeValue(loader.get());
            put(key, value);
        }
        return value;
    }

    public boolean hasRootInCache(String profile) {
        // A profile counts only if at least one of its entries has a non-null tree; a key for the
        // profile whose tree is null does not match.
        return treeCache.entrySet().stream()
                .anyMatch(entry -> Objects.equals(entry.getKey().profile, profile)
                        && entry.getValue().tree != null);
    }

    void put(TreeKey key, TreeValue value) {
        treeCache.put(key, value);
        // Every put logs the full cache content at info level.
        print("after put");
    }

    public Set<String> getProfiles() {
        return treeCache.keySet().stream()
                .map(key -> key.profile)
                .collect(Collectors.toSet());
    }

    public int size() {
        return treeCache.size();
    }

    public void invalidate() {
        treeCache.clear();
        log.info("cache invalidated");
    }

    public void invalidateProfile(String profile) {
        treeCache.keySet().removeIf(key -> Objects.equals(key.profile, profile));
        log.info("cache invalidated for profile: {}", profile);
    }

    public void revalidate(long dbLastUpdate) {
        // Only a changed stamp clears the cache. With a stored timestamp of 1000, a db value of
        // 1000 leaves every entry, while 2000 clears all entries and stores 2000.
        if (dbLastUpdate != timestamp) {
            log.info("revalidating, cache={}, db={}", HprDate.formatTimestamp(timestamp),
                    HprDate.formatTimestamp(dbLastUpdate));
            invalidate();
            timestamp = dbLastUpdate;
        }
    }

    public boolean evict(Duration maxIdle, Duration maxLive) {
        long maxIdleMillis = maxIdle.toMillis();
        long maxLiveMillis = maxLive.toMillis();
        long now = clock.getTime();
        // Returns true if at least one entry was removed; the controller uses this to decide
        // whether to log the remaining content.
        return treeCache.entrySet()
                .removeIf(e -> isEligibleForEviction(e, now, maxIdleMillis, maxLiveMillis));
    }

    private boolean isEligibleForEviction(Entry<TreeKey, TreeValue> entry,
                                          long now, long maxIdle, long maxLive) {
        TreeValue value = entry.getValue();
        TreeKey key = entry.getKey();
        // Idle time is checked first, so an entry over both limits is logged as idle. Example: now
        // 10000, lastAccessAt 4000 and maxIdle 5000 give 6000 > 5000, so it is evicted; an elapsed
        // time exactly equal to a limit is kept.
        if (now - value.lastAccessAt > maxIdle) {
            log.info("idle time exceeded for: {} -> {}", key, value);
            return true;
        } else if (now - value.loadedAt > maxLive) {
            log.info("live time exceeded for: {} -> {}", key, value);
            return true;
        } else {
            return false;
        }
    }

    public void print(String msg) {
        log.info("domain tree cache [{}]", msg);
        treeCache.forEach((key, value) -> log.info("{}  ->   {}", key, value));
    }

    @Override
    public String toString() {
        return "CoreDomainCache[size=" + size()
                + ", timestamp=" + HprDate.formatTimestamp(timestamp)
                + ", entries=" + Printer.print(treeCache.entrySet(), "cached entries");
    }

}
