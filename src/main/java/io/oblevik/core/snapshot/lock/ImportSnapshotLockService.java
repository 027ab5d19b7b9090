/*
 * Keeps at most one snapshot-import lock per username, stored as a database row so that every
 * instance sharing the repository can see it. Every public method runs in its own new transaction.
 * Within one instance, `acquire` also serializes callers per user with an in-memory monitor. That
 * monitor is released only after the transaction commits or rolls back, so the check for an
 * existing row and the insert of a new one cannot interleave between two threads.
 */
package io.oblevik.core.snapshot.lock;

import io.oblevik.core.domain.snapshot.lock.OblevikLock;
import io.oblevik.core.domain.snapshot.lock.OblevikLockType;
import io.oblevik.core.mp.dao.OblevikLockRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Transactional(propagation = Propagation.REQUIRES_NEW)
@Service
@Slf4j
@RequiredArgsConstructor
public class ImportSnapshotLockService {
    private final OblevikLockRepository lockRepository;
    /**
     * Maps each username to the `ReentrantLock` currently guarding that user. The entry is removed
     * when the holder's transaction completes, so the map does not keep one lock per user forever.
     */
    private final ConcurrentHashMap<String, Object> userLocks = new ConcurrentHashMap<>();

    @Value("${oblevik.studio.instance-name}")
    private String serverId;
    public void acquire(String filePath, String username) {
        ReentrantLock monitor;
        // A waiter can obtain a monitor that the previous holder has just removed from the map.
        // Relocking and rechecking the map ensures the thread ends up holding the monitor that is
        // currently mapped, rather than a stale one no other thread contends on.
        while (true) {
            monitor = (ReentrantLock) userLocks.computeIfAbsent(username, k -> new ReentrantLock());
            monitor.lock();
            if (userLocks.get(username) == monitor) {
                break;
            }
            monitor.unlock();
        }
        // The monitor is held until this transaction completes, so the next caller sees the committed row.
        ReentrantLock held = monitor;
        // This relies on transaction synchronization being active, which the class-level
        // `REQUIRES_NEW` provides when the method is called through the Spring proxy.
        // `afterCompletion` also fires on rollback, so a thrown `ImportSnapshotLockedException`
        // still frees the monitor.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                // The entry is removed before unlocking, and only if it still maps to this
                // monitor. Threads that wake on `held` then fail the identity check and retry with
                // a fresh lock.
                userLocks.remove(username, held);
                held.unlock();
            }
        });
        OblevikLock lock = lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username);
        // An existing row, possibly created by another instance, rejects the call. In that case no
        // new row is written.
        checkLockExists(lock);
        createLock(filePath, username);
    }

    /**
     * Deletes the user's row in its own committed transaction. If no row exists, only a warning is
     * logged, so calling this twice is harmless.
     */
    public void release(String username) {
        OblevikLock lock = lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username);
        if (lock == null) {
            log.warn("Cannot find lock for username {}", username);
            return;
        }

        lockRepository.delete(lock);
        log.info("Release snapshot import lock for user {}", username);
    }

    public boolean isLocked(String username) {
        return lockRepository.findByTypeAndUsername(OblevikLockType.IMPORT_SNAPSHOT, username) != null;
    }

    public List<ImportSnapshotLockDto> findAll() {
        return lockRepository.findAllByType(OblevikLockType.IMPORT_SNAPSHOT)
                .stream()
                .map(lock -> new ImportSnapshotLockDto(
                        lock.getUsername(),
                        lock.getDescription(),
                        lock.getServerId(),
                        lock.getAcquireLockDate()
                ))
                .toList();
    }

    private void createLock(String filePath, String username) {
        OblevikLock lock = new OblevikLock();
        // The stored description is the normalized path; for example, `/a/b/../c.zip` becomes
        // `/a/c.zip`.
        lock.setDescription(FilenameUtils.normalize(filePath));
        lock.setUsername(username);
        // Records which instance took the lock, from oblevik.studio.instance-name.
        lock.setServerId(serverId);
        lock.setAcquireLockDate(LocalDateTime.now());
        lock.setType(OblevikLockType.IMPORT_SNAPSHOT);
        lockRepository.save(lock);
        log.info("Acquire lock for snapshot {} imported by user {} in instance {}", lock.getDescription(), username, serverId);
    }

    private void checkLockExists(OblevikLock lock) {
        if(lock != null) {
            throw new ImportSnapshotLockedException("Parallel snapshot import blocked for user " + lock.getUsername());
        }
    }
}
