package io.oblevik.common.security.cache;

import io.oblevik.common.security.dao.SystemRoleDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.utils.lock.OblevikLockWrapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Polls the users and roles tables and keeps the users cache in step: users whose last update moved
 * are reloaded; a changed role (its rights included) or a changed number of users reloads every
 * user. Does nothing until started.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class UserCacheWatcher {

    private static final int INITIAL_DELAY_MS = 10_000;
    private static final int FIXED_DELAY_MS = 5_000;

    private final UserManagementDao userDao;
    private final SystemRoleDao roleDao;
    private final UsersCacheManager cacheManager;

    private volatile boolean enabled;
    private Date usersTimestamp;
    private Date rolesTimestamp;
    private long usersCount = -1;

    @Scheduled(initialDelay = INITIAL_DELAY_MS, fixedDelay = FIXED_DELAY_MS)
    public void watch() {
        // Checked before taking the lock, so a stopped watcher never contends for it.
        if (!enabled) {
            return;
        }
        OblevikLockWrapper.executeWithLock(this::doWatch, this::handleException);
    }

    private void handleException(RuntimeException e) {
        log.error("users cache watcher failed", e);
    }

    private void doWatch() {
        Date usersLastUpdate = userDao.getMaxLastUpdate();
        Date rolesLastUpdate = roleDao.getMaxLastUpdate();
        long count = userDao.count();
        if (usersCount < 0) {
            // first pass after start: take the state as it is and reload everything once
            cacheManager.reloadAll();
        } else if (count != usersCount || !Objects.equals(rolesLastUpdate, rolesTimestamp)) {
            log.info("users or roles changed, reloading users cache");
            cacheManager.reloadAll();
        } else if (usersLastUpdate != null && usersTimestamp != null && usersLastUpdate.after(usersTimestamp)) {
            // with an unchanged count, a missing earlier maximum would have meant no users at all
            List<String> changed = userDao.findLoginsChangedAfter(usersTimestamp);
            log.info("reloading changed users {}", changed);
            cacheManager.reloadUsers(changed);
        }
        // Set only after a successful pass, so a failed one is repeated.
        usersTimestamp = usersLastUpdate;
        rolesTimestamp = rolesLastUpdate;
        usersCount = count;
    }

    public void start() {
        usersCount = -1;
        enabled = true;
        log.info("{} started...", getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", getClass().getSimpleName());
    }
}
