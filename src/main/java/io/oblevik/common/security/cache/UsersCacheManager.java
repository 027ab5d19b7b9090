package io.oblevik.common.security.cache;

import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.mapper.SystemUserMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Rights of the active users by login. Loaded in full on first use, then kept in step by
 * UserCacheWatcher and by the services that change users, roles and rights.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class UsersCacheManager {

    /**
     * The bean of the running context, for static helpers that cannot have it injected.
     */
    private static volatile UsersCacheManager current;

    private final UserManagementDao userDao;
    private final SystemUserMapper mapper;

    private final Map<String, UserCacheEntry> entries = new ConcurrentHashMap<>();
    private volatile boolean loaded;

    @PostConstruct
    void register() {
        current = this;
    }

    @PreDestroy
    void unregister() {
        if (current == this) {
            current = null;
        }
    }

    public static UsersCacheManager current() {
        return current;
    }

    /**
     * Null for a null login, for a user that is unknown or not active, and while the users cannot be
     * read.
     */
    public UserCacheEntry getUserCacheEntry(String login) {
        if (login == null) {
            return null;
        }
        if (!loaded) {
            try {
                reloadAll();
            } catch (RuntimeException e) {
                // rights are denied until the store can be read; the next call tries again
                log.error("loading the users cache failed", e);
                return null;
            }
        }
        return entries.get(login);
    }

    public synchronized void reloadAll() {
        List<SystemUserJPA> users = userDao.findAllWithRights();
        Map<String, UserCacheEntry> fresh = new ConcurrentHashMap<>();
        for (SystemUserJPA user : users) {
            if (user.getStatus() == UserStatus.ACTIVE) {
                fresh.put(user.getLogin(), mapper.toCacheEntry(user));
            }
        }
        entries.keySet().retainAll(fresh.keySet());
        entries.putAll(fresh);
        loaded = true;
        log.info("users cache loaded, {} active user(s)", entries.size());
    }

    /**
     * Reloads the given users; a login no longer stored or not active is dropped.
     */
    public synchronized void reloadUsers(Collection<String> logins) {
        if (logins.isEmpty()) {
            return;
        }
        if (!loaded) {
            reloadAll();
            return;
        }
        Map<String, UserCacheEntry> fresh = new ConcurrentHashMap<>();
        for (SystemUserJPA user : userDao.findAllWithRightsByLoginIn(List.copyOf(logins))) {
            if (user.getStatus() == UserStatus.ACTIVE) {
                fresh.put(user.getLogin(), mapper.toCacheEntry(user));
            }
        }
        logins.stream().filter(login -> !fresh.containsKey(login)).forEach(entries::remove);
        entries.putAll(fresh);
        log.debug("users cache reloaded for {}", logins);
    }

    /**
     * Reloads once the current transaction has committed (at once without one), so the reload sees
     * the committed change; other nodes see it through their watchers.
     */
    public void reloadAllAfterCommit() {
        afterCommit(this::reloadAll);
    }

    public void reloadUsersAfterCommit(Collection<String> logins) {
        List<String> copy = List.copyOf(logins);
        afterCommit(() -> reloadUsers(copy));
    }

    private void afterCommit(Runnable reload) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    runSafely(reload);
                }
            });
        } else {
            runSafely(reload);
        }
    }

    private void runSafely(Runnable reload) {
        try {
            reload.run();
        } catch (RuntimeException e) {
            // the watcher repairs the cache on its next pass
            log.error("users cache reload failed", e);
        }
    }
}
