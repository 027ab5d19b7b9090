/*
 * Rejects every remote work session that the DAO reports as expired, using WorkSessionService with
 * a fixed reason text and the current profile code. Each rejected id is logged at debug level. An
 * exception from any rejection ends the loop, so the sessions after it are not handled in that
 * call.
 */
package io.oblevik.core.mp.service.job.reject;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.service.worksession.WorkSessionService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
class ExpiredRemoteSessionRejectService {

	private final WorkSessionDao workSessionDao;
	private final WorkSessionService workSessionService;
	
	void rejectExpiredRemoteSessions() {
		List<WorkSessionJPA> expiredSessions = workSessionDao.getExpiredRemoteSessions();
		for (WorkSessionJPA expiredSession : expiredSessions) {
			workSessionService.rejectWorkSession(
					expiredSession.getId(), 
					"Auto rejected: session expired", 
					LoginHelper.getCurrentProfileCode());
			log.debug("expired remote session " + expiredSession.getId() + " rejected");
		}
	}
	
}
