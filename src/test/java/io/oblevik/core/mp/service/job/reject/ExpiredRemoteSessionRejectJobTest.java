/*
 * Seeds two open remote work sessions, each committed in its own transaction, then runs one pass
 * of the reject service and reads both sessions back by id. One session expired a minute ago and
 * the other expires in an hour.
 */
package io.oblevik.core.mp.service.job.reject;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.dao.WorkSessionDao;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * B3: the pass that ExpiredRemoteSessionRejectJob repeats rejects open remote sessions whose expiry
 * date has passed and leaves the others open.
 */
class ExpiredRemoteSessionRejectJobTest extends JobTestSupport {

    @Autowired
    private ExpiredRemoteSessionRejectService rejectService;
    @Autowired
    private WorkSessionDao workSessionDao;
    @Autowired
    private TransactionTemplate transactionTemplate;

    @Test
    void expiredRemoteSessionsAreRejected() {
        signIn("b3user", "B3PROF");
        // An expiry one minute in the past and one an hour ahead leave a wide margin, so the
        // pass's own clock reading cannot flip either case.
        int expired = remoteSession("b3expired", -60_000);
        int running = remoteSession("b3running", 3_600_000);

        rejectService.rejectExpiredRemoteSessions();

        assertThat(workSessionDao.getWorkSessionById(expired).getStatus()).isEqualTo(WorkSessionStatus.REJECTED);
        assertThat(workSessionDao.getWorkSessionById(running).getStatus()).isEqualTo(WorkSessionStatus.OPEN);
    }

    private int remoteSession(String user, long expiresInMillis) {
        // Running the insert through TransactionTemplate commits it before the service runs, so
        // the service reads the rows from the database and not from uncommitted state.
        return transactionTemplate.execute(status -> {
            WorkSessionJPA session = new WorkSessionJPA();
            session.setUserName(user);
            session.setStatus(WorkSessionStatus.OPEN);
            session.setRemoteSession(true);
            session.setStartDate(new Date());
            session.setLastUpdate(new Date());
            session.setExpiryDate(new Date(System.currentTimeMillis() + expiresInMillis));
            workSessionDao.addWorkSession(session);
            // The id is read after addWorkSession, so the test relies on the DAO assigning it when
            // the session is persisted.
            return session.getId();
        });
    }
}
