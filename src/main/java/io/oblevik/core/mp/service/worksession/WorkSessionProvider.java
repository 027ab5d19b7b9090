/*
 * Finds or creates an OPEN work session for a user and returns it as an entity or as a converted
 * DTO. A lookup takes the first OPEN session the DAO returns for the user name. Creation is
 * serialized per user name with an in-memory lock and committed in its own transaction, so a
 * concurrent caller in this instance finds the new session instead of making another. Each new
 * session is announced to the state manager. getBackendSession always creates a fresh session and
 * can give it an expiry.
 */
package io.oblevik.core.mp.service.worksession;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.common.utils.concurrent.ThreadLockerOnEquals;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.WorkSessionDao;

import java.util.Date;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Component
@RequiredArgsConstructor
@Slf4j
public class WorkSessionProvider {
    private final WorkSessionStateManager sessionStateManager;
    private final WorkSessionDao workSessionDao;
    private final PlatformTransactionManager transactionManager;

    /**
     * Locks on equal user name strings. The lock is held only across the find-or-create step for
     * one user.
     */
    private final ThreadLockerOnEquals lockerOnUsername = new ThreadLockerOnEquals();
    private final WorkSessionConverter workSessionConverter = new WorkSessionConverter();

    @Transactional
    public Optional<WorkSession> get(boolean create) {
        return get(create, LoginHelper.getCurrentUserName());
    }

    @Transactional
    public Optional<WorkSession> get(boolean create, String userName) {
        return getWorkSession(create, userName)
                .map(workSessionConverter::toDto);
    }

    @Transactional
    public Optional<WorkSessionJPA> getSessionEntity(boolean create) {
        return getWorkSession(create, LoginHelper.getCurrentUserName());
    }

    @Transactional
    public WorkSession getBackendSession(String userName, Integer ttlSeconds, boolean remoteSession) {
        Date now = new Date();
        WorkSessionJPA session = createSession(userName, remoteSession, now);
        if (ttlSeconds != null) {
            // The multiplication is done in long, so 3600 seconds gives an expiry 3,600,000 ms
            // after now without int overflow. A null ttl leaves no expiry set.
            session.setExpiryDate(new Date(now.getTime() + ttlSeconds * 1000L));
        }
        workSessionDao.addWorkSession(session);
        triggerStateListeners(session);
        return workSessionConverter.toDto(session);
    }

    private Optional<WorkSessionJPA> getWorkSession(boolean create, String userName) {
        log.trace("getWorkSessionInner, create={}, user={}", create, userName);
        // A null user name yields an empty result even when create is true, so no session is
        // created.
        if (userName == null) {
            return Optional.empty();
        }
        if (create) {
            return Optional.of(getCreateWorkSessionInner(userName));
        }

        return workSessionDao.getWorkSessions(userName, WorkSessionStatus.OPEN, false).stream()
                .findFirst();
    }

    private WorkSessionJPA getCreateWorkSessionInner(String userName) {
        // The lock covers both the lookup and the creation. Without it, two threads for the same
        // user could both see no OPEN session and each create one.
        ThreadLockerOnEquals.Unlocker userNameUnlocker = lockerOnUsername.lockOn(userName);

        try {
            return workSessionDao.getWorkSessions(userName, WorkSessionStatus.OPEN, false)
                    .stream()
                    .findFirst()
                    .orElseGet(() -> createWorkSessionInNewTransaction(userName));
        } finally {
            // Unlocking in finally releases the user's lock even when the lookup or creation
            // throws.
            userNameUnlocker.unlock();
        }
    }

    private WorkSessionJPA createWorkSessionInNewTransaction(String userName) {
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends the caller's transaction and commits the new session before the
        // lock is released. The next thread's lookup under the lock can then see it.
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return transactionTemplate.execute(transactionStatus -> createWorkSession(userName));
    }

    private WorkSessionJPA createWorkSession(String userName) {
        Date now = new Date();
        WorkSessionJPA session = createSession(userName, false, now);
        workSessionDao.addWorkSession(session);
        triggerStateListeners(session);
        return session;
    }


    /**
     * Builds an unsaved OPEN entity whose start date and last update share the same now. Callers
     * persist it themselves.
     */
    private WorkSessionJPA createSession(String userName, boolean remoteSession, Date now) {
        WorkSessionJPA session = new WorkSessionJPA();
        session.setUserName(userName);
        session.setStatus(WorkSessionStatus.OPEN);
        session.setStartDate(now);
        session.setLastUpdate(now);
        session.setRemoteSession(remoteSession);
        return session;
    }

    private void triggerStateListeners(WorkSessionJPA workSessionJPA) {
        // The state manager receives a DTO snapshot rather than the entity itself.
        WorkSession workSession = workSessionConverter.toDto(workSessionJPA);
        sessionStateManager.triggerSessionUpdateAction(workSession);
    }

    @Transactional(readOnly = true)
    public Optional<Integer> getWorkSessionId() {
        return get(false)
                .map(WorkSession::getId);
    }

}
