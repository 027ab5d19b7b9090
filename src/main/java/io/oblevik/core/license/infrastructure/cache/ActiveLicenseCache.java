/*
 * Keeps at most one SignedLicense in memory, which callers read and replace; the slot is emptied
 * when a matching id is deleted or when a verification failure for that license is published
 * before its transaction commits.
 */
package io.oblevik.core.license.infrastructure.cache;

import io.oblevik.core.license.domain.events.ActiveLicenseVerificationFailedEvent;
import io.oblevik.core.license.domain.model.SignedLicense;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import lombok.RequiredArgsConstructor;

import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Holds the active license in memory. All access to the cached license is guarded by a lock.
 */
@RequiredArgsConstructor
class ActiveLicenseCache {

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Null means nothing is cached, so get returns an empty Optional.
     */
    private SignedLicense license;

    Optional<SignedLicense> get() {
        lock.lock();
        try {
            return Optional.ofNullable(license);
        } finally {
            lock.unlock();
        }
    }

    void set(SignedLicense license) {
        lock.lock();
        try {
            this.license = license;
        } finally {
            lock.unlock();
        }
    }

    public void invalidate(List<Integer> ids) {
        lock.lock();
        try {
            // With ids [3, 7] and a cached license of id 7 the slot is emptied; an empty list
            // leaves it untouched.
            ids.forEach(this::tryInvalidCache);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs just before the publishing transaction commits, so a license that failed verification
     * stops being served from memory.
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onActiveLicenseVerificationFailed(ActiveLicenseVerificationFailedEvent event) {
        lock.lock();
        try {
            tryInvalidCache(event.getLicenseId());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callers must already hold the lock; the id must not be null, since equals is called on it.
     */
    private void tryInvalidCache(Integer licenseId) {
        if (license == null)
            return;
        if (licenseId.equals(license.getId())) {
            license = null;
        }
    }
}
