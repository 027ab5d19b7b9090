/*
 * Keeps a local cache of trackable items in step with a backing store by polling. doWatch reads
 * one store-wide last-update time and, only when it differs from the one recorded by the previous
 * full pass, fetches every item's last update, reloads items that are missing from the cache or
 * older there, and then removes cached items the store no longer lists. Subclasses supply the
 * store and cache through the six abstract methods, and start must be called before doWatch does
 * anything. The timestamp field is the only state carried between passes, and it is set only when
 * a full pass reaches its end.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.core.mp.api.dto.Trackable;
import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWatcher {

    /**
     * Created from getClass, so log lines carry the concrete subclass name rather than this class.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected static final int INITIAL_DELAY_MS = 10_000;
    protected static final int FIXED_DELAY_MS = 4_000;
    /**
     * Seconds a subclass pauses through sleep after a failed run.
     */
    protected static final int ERROR_RECOVERY_SEC = 30;

    /**
     * Store-wide last update seen by the last completed pass; it stays null until then, so the
     * first non-null read always triggers a full check.
     */
    @Getter
    protected Date timestamp;

    /**
     * Volatile so that start and stop called from another thread are seen by the scheduler thread
     * running doWatch.
     */
    protected volatile boolean enabled;

    public void doWatch() {
        if (!enabled) {
            return;
        }

        log.trace("checking cache accuracy");

        Date lastUpdate = getLastUpdate();
        log.trace("read last update: {}", lastUpdate);

        if (possibleModification(lastUpdate)) {
            checkPossibleModification(lastUpdate);
        }
    }

    private void checkPossibleModification(Date lastUpdate) {

        log.debug("possible modification, checking last updates");

        List<Trackable> list = getAllLastUpdates();
        log.trace("fetched {} entries", list.size());

        for (Trackable fresh : list) {

            // Returning here skips removals and leaves timestamp unchanged, so the next run sees a
            // difference again and repeats the check.
            if (Thread.currentThread().isInterrupted()) {
                log.warn("thread interrupted, closing watcher");
                return;
            }

            String code = fresh.getCode();
            int id = fresh.getId();

            Optional<Trackable> cached = getCachedObject(id);

            // An empty Optional means the id is not cached and it is always loaded; a cached item
            // is reloaded only when isOutOfDate says the fresh time is later.
            if (cached.isEmpty()) {
                addNewElement(fresh, code, id);
            } else {
                log.trace("element with id:{} exists in cache", id);
                Trackable cachedTrackable = cached.get();

                if (isOutOfDate(cachedTrackable.getLastUpdate(), fresh.getLastUpdate())) {
                    reloadExistingElement(fresh, code, id, cachedTrackable);
                }

            }

        }

        // Runs after all reloads and uses the same fresh list and the same lastUpdate that started
        // the pass.
        checkRemovals(list, lastUpdate);

        // Records the max read at the start, not the current time, so a change made during the
        // pass raises the stored max and shows as a difference on the next run.
        timestamp = lastUpdate;

        log.debug("last update set to: {}", print(timestamp));
    }

    private void addNewElement(Trackable fresh, String code, int id) {
        if (log.isInfoEnabled()) {
            log.info("discovered new [{}] :: adding to cache", print(fresh));
        }
        doReload(code, id);
    }

    private void reloadExistingElement(Trackable fresh, String code, int id, Trackable cachedTrackable) {
        log.info("[{} #{}] is out of date, reloading...", code, id);

        if (log.isDebugEnabled()) {
            log.debug("  cached : {}", print(cachedTrackable));
            log.debug("  fresh  : {}", print(fresh));
        }

        doReload(code, id);
    }

    private void checkRemovals(List<Trackable> freshList, Date lastUpdate) {
        log.debug("checking removals");

        // Indexes the fresh list by id for lookup; if an id appears twice, the last entry wins.
        Map<Integer, Trackable> allFresh = new HashMap<>();
        for (Trackable t : freshList) {
            allFresh.put(t.getId(), t);
        }

        Map<Integer, ? extends Trackable> allCached = getAllCachedObjects();

        for (Trackable cached : allCached.values()) {

            // if cache timestamp is greater than fresh timestamp, then safety first, don't remove from
            // cache this element
            if (cached.getLastUpdate().getTime() > lastUpdate.getTime()) {
                log.info("safety guard [on]: cache has newer timestamp for {}", cached);
                continue;
            }

            // Removal depends only on whether the id is absent from the fresh list, not on any
            // timestamp comparison.
            if (allFresh.get(cached.getId()) == null) {
                if (log.isInfoEnabled()) {
                    log.info("removing from cache :: [{}]", print(cached));
                }
                remove(cached.getId());
            }
        }
    }

    /**
     * Uses != rather than >, so a max that moves backwards also triggers a check; for example,
     * with timestamp 1000, a read of 1500 or 900 triggers one, 1000 does not, and a null read
     * never does.
     */
    private boolean possibleModification(Date lastUpdate) {
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() != timestamp.getTime());
    }

    /**
     * A null fresh time never counts as stale, and a null cached time always does when fresh is
     * set; for example, cached 1500 and fresh 2000 gives true, while equal times give false.
     */
    boolean isOutOfDate(Date cached, Date fresh) {
        if (fresh == null) {
            return false;
        }

        return cached == null || fresh.getTime() > cached.getTime();
    }

    /**
     * Times only the subclass reload call and logs the elapsed milliseconds at debug level.
     */
    private void doReload(String code, int id) {
        long t = System.currentTimeMillis();
        reload(id);
        log.debug("reloaded: {}#{}, time={}", code, id, System.currentTimeMillis() - t);
    }

    public void start() {
        enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }

    private String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

    private String print(Trackable t) {
        return t.getCode() + "#" + t.getId() + " / " + print(t.getLastUpdate());
    }

    protected void sleep(int seconds) {
        try {
            // Multiplying by 1_000L makes the product a long, so a large seconds value cannot
            // overflow int.
            Thread.sleep(seconds * 1_000L);
        } catch (InterruptedException e) {
            log.warn("watcher sleep was interrupted: {}", e);
            // Restoring the interrupt flag lets the isInterrupted check in
            // checkPossibleModification see it on a later pass.
            Thread.currentThread().interrupt();
        }

    }

    public abstract Date getLastUpdate();

    public abstract List<Trackable> getAllLastUpdates();

    public abstract Optional<Trackable> getCachedObject(int id);

    public abstract Map<Integer, ? extends Trackable> getAllCachedObjects();

    public abstract void reload(int id);

    public abstract void remove(int id);

}
