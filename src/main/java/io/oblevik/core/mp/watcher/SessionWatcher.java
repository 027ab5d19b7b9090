/*
 * Keeps cached work sessions in step with the session table and rejects some open sessions. Once
 * started, each scheduled watch runs two passes, each through its own executeWithLock call.
 * doWatch compares the table's max last update with the value from the previous run; when it has
 * grown, it syncs each open session whose last update is newer than the value stored for it in
 * lastUpdateMap. doWatchForExpiredSessions then rejects every session that workSessionDao returns
 * for OPEN with flag true. The handler for both passes only logs the error.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.common.utils.lock.OblevikLockWrapper;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.dao.SessionJdbcDao;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.service.worksession.SessionCacheSynchronizer;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service("sessionWatcher")
public class SessionWatcher {

    private static final int INITIAL_DELAY_MS = 15_000;
    private static final int FIXED_DELAY_MS = 5_000;

    private final SessionJdbcDao dao;
    private final SessionCacheSynchronizer syncService;
    private final WorkSessionDao workSessionDao;
    private final WorkSessionService workSessionService;

    /**
     * Last update, in epoch milliseconds, already synced for each session id; it starts with
     * capacity for 256 entries.
     */
    private final Map<Integer, Long> lastUpdateMap = new HashMap<>(256);
    private volatile boolean enabled;
    /**
     * Max last update read on the previous run, or null before the first run.
     */
    private Date timestamp;

    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        if (!enabled) {
            return;
        }
        // The two passes run in separate lock calls with the same logging-only handler, so a
        // failure in one is reported apart from the other.
        OblevikLockWrapper.executeWithLock(this::doWatch, this::handleException);
        OblevikLockWrapper.executeWithLock(this::doWatchForExpiredSessions, this::handleException);
    }

    private void handleException(RuntimeException e) {
        log.error("", e);
    }

    private void doWatch() {

        log.trace("starting session watcher action");

        Date maxLastUpdate = dao.getMaxLastUpdate();
        log.trace("current max last update:{}", print(maxLastUpdate));

        // For example, with timestamp 5000, a max of 6000 starts a scan, while 5000 or 4000 does
        // not.
        if (changeDetected(maxLastUpdate)) {
            log.debug("change detected in work session table: {}", maxLastUpdate);

            Map<Integer, Long> freshLastUpdates = dao.getLastUpdatesForOpenSessions();
            log.debug("fetched {} sessions", freshLastUpdates.size());

            for (Map.Entry<Integer, Long> entry : freshLastUpdates.entrySet()) {
                // Returning here skips the timestamp update, so the next run detects the change
                // again and rescans.
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("thread interrupted, closing watcher");
                    return;
                }

                int sid = entry.getKey();
                long freshLastUpdate = entry.getValue();
                Long cachedLastUpdate = lastUpdateMap.get(sid);

                // if there is no last update - treat as new
                // if last update from cache is later than or equal to fresh - skip

                if (cachedLastUpdate != null && cachedLastUpdate >= freshLastUpdate) {
                    continue;
                }

                log.debug("change detected in session: {} / {}", sid, freshLastUpdate);

                // If sync throws, the exception leaves doWatch before the map or timestamp
                // changes, so the next run scans this session again.
                syncService.sync(sid);
                // For example, storing 6000 means a later fresh value of 6000 is skipped and 6500
                // syncs again.
                lastUpdateMap.put(sid, freshLastUpdate);
            }
        }

        // Set even when no change was found; a null max stores null, which makes the next non-null
        // max count as a change.
        timestamp = maxLastUpdate;
        log.trace("last update set to: {}", print(timestamp));
        log.trace("session watcher action finished");
    }

    private void doWatchForExpiredSessions() {
        log.trace("starting expired session watcher action");
        List<WorkSessionJPA> allOpenRemoteWorkSessions = workSessionDao.getWorkSessions(
            WorkSessionStatus.OPEN, true);
        if (CollectionUtils.isNotEmpty(allOpenRemoteWorkSessions)) {
            allOpenRemoteWorkSessions.forEach(this::rejectExpiredSession);
        }
        log.trace("expired session watcher action finished");
    }

    private void rejectExpiredSession(WorkSessionJPA workSessionJPA) {
        log.debug("found open remote session which expired. Session with id: {} will be automatically rejected",
                  workSessionJPA.getId());

        // The reason text is fixed, and the profile code is whatever LoginHelper returns on the
        // scheduler thread at call time.
        workSessionService.rejectWorkSession(workSessionJPA.getId(), "Session expired. Rejected automatically",
                                             LoginHelper.getCurrentProfileCode());
    }

    /**
     * Strict greater-than means an unchanged or decreasing max is ignored, and a null max never
     * counts as a change.
     */
    private boolean changeDetected(Date lastUpdate) {
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    /**
     * PUBLIC API
     */

    public void start() {
        enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }

    /**
     * Formats with milliseconds and passes null through for log output.
     */
    private String print(Date d) {
        return Objects.isNull(d) ? null : DateFormatUtils.formatDateTimeWithMillis(d);
    }

}
