/*
 * Tracks the changes users collect in work sessions and either publishes or rejects them. Elements
 * (parameters, functions, flows, domain objects) are added through the add methods, which find or
 * create a WorkSessionElementJPA in the caller's session and pass it to
 * WorkSessionSqlOperationManager. Publishing first checks that the session is OPEN and pushes each
 * element to its head via beans looked up from the application context. It then sets the final
 * status, notifies the per-type listeners held in elementListeners and reverts tag inactivation
 * before firing the session state listeners. A single lock table, written in its own transactions,
 * lets only one publication run at a time, and the remaining methods are read queries that map
 * entities to DTOs.
 */
package io.oblevik.core.mp.service.worksession;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.domain.DomainElementDao;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionLock;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionRebaseElement;
import io.oblevik.core.mp.dao.FindWorkSessionElementsByFilter;
import io.oblevik.core.mp.dao.FindWorkSessionElementsBySpecification;
import io.oblevik.core.mp.dao.FindWorkSessionsByFilter;
import io.oblevik.core.mp.dao.FindWorkSessionsBySpecification;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.dao.WorkSessionElementDao;
import io.oblevik.core.mp.dao.WorkSessionElementRepository;
import io.oblevik.core.mp.dao.WorkSessionLockRepository;
import io.oblevik.core.mp.dao.WorkSessionRepository;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.manager.Session;
import io.oblevik.core.mp.manager.SessionCacheManager;
import io.oblevik.core.mp.manager.SessionManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.action.WorkSessionActionService;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("workSessionService")
@Slf4j
public class WorkSessionServiceImpl implements WorkSessionService, ApplicationContextAware {

	/**
	 * One listener per element type; registering again for the same type replaces the earlier
	 * listener. The synchronized wrapper makes the plain get in operationOnElements safe against
	 * concurrent registration.
	 */
	private final Map<MpElementType, WorkSessionElementListener> elementListeners = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Shared converter for full DTOs; header conversion in convertToDtoHeader builds its own
	 * instance on each call.
	 */
	private final WorkSessionConverter workSessionConverter = new WorkSessionConverter();

	/**
	 * Stored on each lock row so findAllLocks can show which server instance holds a publication
	 * lock.
	 */
	@Value("${oblevik.studio.instance-name}")
    private String serverId;

	@Autowired
	private WorkSessionDao workSessionDao;

	@Autowired
	private WorkSessionElementDao workSessionElementDao;

	@Autowired
	private RegionVersionDao regionVersionDao;

	@Autowired
	private ParamCacheManager paramCacheManager;

	@Autowired
	private SessionCacheManager sessionCacheManager;

	@Autowired
	private DomainElementDao deDao;

	@Autowired
	private WorkSessionStateManager sessionStateManager;

	@Autowired
	private WorkSessionProvider sessionProvider;

	@Autowired
	private WorkSessionActionService workSessionActionService;

	@Autowired
	private DomainCacheService domainCacheService;

	/**
	 * Set by Spring through setApplicationContext; used to fetch ParameterManager, FunctionManager
	 * and MpCrudService2 lazily at call time instead of injecting them as fields.
	 */
	private ApplicationContext applicationContext;

	@Autowired
	private WorkSessionSqlOperationManager workSessionSqlOperationManager;

	@Autowired
	private WorkSessionRepository workSessionRepository;

	@Autowired
	private WorkSessionElementRepository workSessionElementRepository;

    @Autowired
	private WorkSessionLockRepository workSessionLockRepository;

	@Override
	public void registerElementListener(MpElementType elementType, WorkSessionElementListener listener) {
		// Locks the same monitor the synchronized map uses internally, so the put is serialized
		// with every other access to the map.
		synchronized (elementListeners) {
			elementListeners.put(elementType, listener);
		}
	}

	@Transactional
	@Override
	public void removeElementFromSession(MpElementType elementType, int elementId, int sid) {
		// Delegates with an empty operation set; how that set narrows the removal is decided by
		// WorkSessionJPA.removeElement.
		removeElementFromSession(elementType, elementId, sid, Collections.emptySet());
	}

	@Transactional
	@Override
	public void removeElementFromSession(MpElementType elementType, int elementId, int sid, Set<MpOperation> operations) {
		log.debug("reverting element:{}, id={}, sid={}", elementType, elementId, sid);
		WorkSessionJPA session = getWorkSession(sid);
		// A null result means nothing matched type, id and operations, which is reported as an
		// error rather than ignored.
		WorkSessionElementJPA sessionElement = session.removeElement(elementId, elementType, operations);
		if (sessionElement == null) {
			throw new OblevikRuntimeException(String.format("%s with id %d not found in session: %d", elementType, elementId, sid));
		}
		// The action service is told about the removal before the session is touched, so both
		// changes land in the same transaction.
		workSessionActionService.processElementRemoved(session, sessionElement);
		log.debug("removed from session: {}", sessionElement);
		session.touch();
	}

	@Transactional(readOnly = true)
	@Override
	public List<WorkSession> getAllWorkSessionsHeaders() {
		return workSessionDao.getAllWorkSessions().stream()
				.map(this::convertToDtoHeader)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	@Override
	public List<WorkSession> getAllWorkSessionsHeaders(Pageable pageable) {
		return workSessionDao.getAllWorkSessions(pageable).stream()
				.map(this::convertToDtoHeader)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	@Override
    public Page<WorkSession> findWorkSessionsBy(final FindWorkSessionsByFilter filter, final Pageable pageable) {
        // The filter becomes a JPA Specification, and the helper adjusts the requested sort before
        // the repository query; Page.map keeps the paging metadata while converting each row to a
        // header DTO.
        final Specification<WorkSessionJPA> specification = FindWorkSessionsBySpecification.filterBy(filter);
        final Pageable sorted = FindWorkSessionsBySpecification.sorting(pageable);
        final Page<WorkSessionJPA> workSessions = workSessionRepository.findAll(specification, sorted);
        return workSessions.map(this::convertToDtoHeader);
    }

	@Transactional(readOnly = true)
	@Override
	public List<WorkSessionElement> getElementsForWorkSession(int idWorkSession) {
		return workSessionDao.getWorkSessionById(idWorkSession).getElements().stream()
				.map(this::convertToDto)
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	@Override
    public Page<WorkSessionElement> findWorkSessionElementsBy(final int workSessionId, final FindWorkSessionElementsByFilter filter, final Pageable pageable) {
        // The specification is scoped to the given session id, so filtering never reaches elements
        // of other sessions.
        final Specification<WorkSessionElementJPA> specification = FindWorkSessionElementsBySpecification.filterBy(workSessionId, filter);
        final Pageable sorted = FindWorkSessionElementsBySpecification.sorting(pageable);
        final Page<WorkSessionElementJPA> workSessionElements = workSessionElementRepository.findAll(specification, sorted);
        return workSessionElements.map(this::convertToDto);
    }

	@Transactional(readOnly = true)
	@Override
	public long countElementsForWorkSession(int idWorkSession) {
		return workSessionElementDao.countBy(idWorkSession);
	}

	@Transactional
	@Override
	public WorkSession getWorkSession(boolean create) {
		// Returns null when the provider yields no session, which happens when none exists and
		// create is false or when creation yields nothing.
		return sessionProvider.get(create).orElse(null);
	}

	@Transactional(readOnly = true)
	@Override
	public int getWorkSessionId() {
		// -1 signals that the current user has no open work session.
		return workSessionDao.getOpenWorkSessionId(LoginHelper.getCurrentUserName()).orElse(-1);
	}

	@Transactional
	@Override
	public int openAndGetWorkSessionId() {
		// orElseThrow without arguments throws NoSuchElementException if the provider returns no
		// session even with create set to true.
		return sessionProvider.getSessionEntity(true)
				.map(WorkSessionJPA::getId)
				.orElseThrow();
	}

	/**
	 * Unlike get(int), which returns null, this variant throws OblevikRuntimeException for an
	 * unknown id.
	 */
	private WorkSessionJPA getWorkSession(int sid) {
		WorkSessionJPA session = workSessionDao.getWorkSessionById(sid);
		if (session != null) {
			return session;
		}
		throw new OblevikRuntimeException("Work session not found: " + sid);
	}

	@Transactional
	@Override
	public WorkSession get(int id) {
	    WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
		if (workSessionJPA == null) {
			return null;
		}
		// Expired sessions are still returned; the state is only logged as a warning.
		if (workSessionJPA.isExpired()) {
			log.warn("getting expired session: #{}/{}", workSessionJPA.getId(), workSessionJPA.getStatus());
		}
		return convertToDto(workSessionJPA);
	}

	@Transactional
	@Nullable
	@Override
	public String getOwner(int id) {
        WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
        return workSessionJPA == null ? null : workSessionJPA.getUserName();
    }

	@Transactional
	@Override
	public WorkSession createBackendSession(final int ttlSeconds) {
		final String userName = LoginHelper.getCurrentUserName();
		// The session is tied to the current login and lives for ttlSeconds; the provider is asked
		// to create it when needed.
		return sessionProvider.getBackendSession(userName, ttlSeconds, true);
	}

	/**
	 * Shared guard for reject, publish and isOpen: an unknown id raises
	 * WorkSessionNoSessionException, and any status other than OPEN raises
	 * WorkSessionInvalidStatusException, so a session can be closed only once.
	 */
	private WorkSessionJPA getAndCheckIfOpen(final int id) {
		WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(id);
		if (workSessionJPA == null) {
			throw new WorkSessionNoSessionException("Nie istnieje sesja o id: " + id);
		}
		if (workSessionJPA.getStatus() != WorkSessionStatus.OPEN ) {
			throw new WorkSessionInvalidStatusException("Invalid session status: " + workSessionJPA.getStatus().name() +
					", expected: " + WorkSessionStatus.OPEN.name());
		}
		return workSessionJPA;
	}

	@Transactional
	@Override
	public void rejectWorkSession(int id, String sessionMsg, String currentProfileCode) {
        WorkSessionJPA workSessionJPA = getAndCheckIfOpen(id);
		// touch runs first so that getLastUpdate on the next line carries the moment of rejection
		// into the end date.
		workSessionJPA.touch();
		workSessionJPA.setEndDate(workSessionJPA.getLastUpdate());
		// The status must be set before operationOnElements, because each element listener
		// receives workSession.getStatus() and must see REJECTED.
		workSessionJPA.setStatus(WorkSessionStatus.REJECTED);
		workSessionJPA.setDescription(sessionMsg);
		// No progress listener here and numbering starts at 0, since rejection reports no
		// progress.
		operationOnElements(workSessionJPA, null, 0, currentProfileCode);
		// The DTO sent to state listeners is built after status, end date and description are
		// final.
		triggerStateListeners(workSessionJPA);
	}

	/**
	 * Runs the registered listener for each element and reverts tag inactivation. The session's
	 * own element list is sorted in place by elementId, highest first: ids 3, 10, 7 are processed
	 * as 10, 7, 3. Progress positions continue from lastNo and rise by one per element.
	 */
	private void operationOnElements(WorkSessionJPA workSession,
			ProcessProgressListener progressListener, int lastNo, String currentProfileCode) {

		int current = lastNo;
		Ordering<WorkSessionElementJPA> byId = new Ordering<WorkSessionElementJPA>() {
			@Override
			public int compare(WorkSessionElementJPA workSessionElementJPA, WorkSessionElementJPA workSessionElementJPA2) {
				return Ints.compare(workSessionElementJPA.getElementId(), workSessionElementJPA2.getElementId());
			}
		};
		// The sort mutates the entity's element list, so later readers of getElements in this
		// transaction see the descending order.
		workSession.getElements().sort(byId.reverse());

		for (WorkSessionElementJPA element : workSession.getElements()) {
			log.info("executing operation on element: {} of type:{}", element.getElementId(), element.getType());
			if (progressListener != null) {
				progressListener.processHeadPosition(current++, element.getCode() + " - " + element.getOperation());
			}
			// Types without a registered listener are skipped, but reactivateCategories still runs
			// for them.
			WorkSessionElementListener listener = elementListeners.get(element.getType());
			if (listener != null) {
				listener.performOperation(workSession.getId(), element.getElementId(), workSession.getStatus());
			}
			reactivateCategories(element, currentProfileCode);
		}
	}

	/**
	 * PARAMETER elements revert tags through ParameterManager, FUNCTION and FLOW elements share
	 * FunctionManager, and every other type, such as DOMAIN_OBJECT, does nothing.
	 */
	private void reactivateCategories(WorkSessionElementJPA element, String currentProfileCode) {
		switch (element.getType()) {
			case PARAMETER: applicationContext.getBean(ParameterManager.class).revertTagsInactivation(element.getCode(), currentProfileCode);
							break;
			case FUNCTION:
			case FLOW: applicationContext.getBean(FunctionManager.class).revertTagInactivation(element.getCode(), currentProfileCode);
							break;
			default: 		break;
		}
	}

	private void triggerStateListeners(WorkSessionJPA workSessionJPA) {
		sessionStateManager.triggerSessionUpdateAction(convertToDto(workSessionJPA));
	}

	/**
	 * Publishes an OPEN session, pushing each element to its head and then closing the session as
	 * PUBLISHED. Elements are published in their current list order; the descending sort happens
	 * later inside operationOnElements.
	 */
	@Transactional
	@Override
	public WorkSessionJPA publishWorkSessionTx(int id, String sessionMsg, ProcessProgressListener listener, String currentProfileCode) {

		log.info("starting work session publish transactional operation, sid={}", id);

		WorkSessionJPA workSessionJPA =  getAndCheckIfOpen(id);
		List<WorkSessionElementJPA> elements = workSessionJPA.getElements();
		if (log.isInfoEnabled()) {
			log.info("{}", Printer.print(elements, "elements to publish"));
		}
		// Progress numbering starts at size - 1 and advances only for non-domain elements. With
		// three elements of which one is a domain object it goes 2, 3 and ends at 4, and
		// operationOnElements then reports 4, 5, 6 for all three elements.
		int currentPosition = elements.size() - 1;
		boolean wasDomainElement = false;

		for (WorkSessionElementJPA element : elements) {
			MpElementType type = element.getType();
			MpOperation operation = element.getOperation();
			log.debug("publishing element:{} of type:{} and operation:{}", element.getElementId(), type, operation);

			if (type != MpElementType.DOMAIN_OBJECT) {
				if (listener != null) {
					listener.processHeadPosition(currentPosition++, element.getCode() + " - " + operation);
				}
			}

			// Parameters with an operation other than CREATE, UPDATE or DELETE make
			// publishParameter throw, which stops the whole publication.
			if (type == MpElementType.PARAMETER) {
				publishParameter(element, operation);
			}

			if (type == MpElementType.FUNCTION || type == MpElementType.FLOW) {
				publishFunction(element, operation);
			}

			// Domain objects are not published one by one here; their presence only triggers the
			// cache invalidation below.
			if (type == MpElementType.DOMAIN_OBJECT) {
				wasDomainElement = true;
			}
		}

		// Status and description are set before operationOnElements so element listeners see
		// PUBLISHED.
		workSessionJPA.setStatus(WorkSessionStatus.PUBLISHED);
		workSessionJPA.setDescription(sessionMsg);
		operationOnElements(workSessionJPA, listener, currentPosition, currentProfileCode);
		// Touched after the listeners run, so the end date copied from last update reflects the
		// end of publication.
		workSessionJPA.touch();
		workSessionJPA.setEndDate(workSessionJPA.getLastUpdate());
		triggerStateListeners(workSessionJPA);

		// The domain cache is invalidated at most once per publication, and only when at least one
		// domain object element was part of it.
		if (wasDomainElement) {
			domainCacheService.invalidateCache();
		}

		log.info("Work session publish transactional operation ended, sid={}", id);

		return workSessionJPA;
	}

	/**
	 * CREATE and UPDATE publish the function through FunctionManager, and DELETE detaches it from
	 * head through MpCrudService2; any other operation is silently ignored, unlike
	 * publishParameter.
	 */
	private void publishFunction(WorkSessionElementJPA element, MpOperation operation) {
		final int elementId = element.getElementId();
		log.debug("publishing function: {}", elementId);
		if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
			applicationContext.getBean(FunctionManager.class).publishFunction(element.getElementId());
		} else if (operation == MpOperation.DELETE) {
			applicationContext.getBean(MpCrudService2.class).detachFunctionFromHead(elementId);
		}
	}

	/**
	 * Same mapping as publishFunction but entirely through MpCrudService2; an unhandled operation
	 * raises an exception with a localized message.
	 */
	private void publishParameter(WorkSessionElementJPA element, MpOperation operation) {
		final int elementId = element.getElementId();
		log.debug("publishing parameter: {}", element.getElementId());
		if (operation == MpOperation.CREATE || operation == MpOperation.UPDATE) {
			applicationContext.getBean(MpCrudService2.class).publishParameter(elementId);
		} else if (operation ==  MpOperation.DELETE) {
			applicationContext.getBean(MpCrudService2.class).detachParameterFromHead(elementId);
		} else {
			throw new OblevikRuntimeException(Messages.message("workSession.unhandledOperationType0", operation));
		}
	}

	private WorkSession convertToDto(WorkSessionJPA workSession) {
		return workSessionConverter.toDto(workSession);
	}

	private WorkSession convertToDtoHeader(WorkSessionJPA workSession) {
		return new WorkSessionConverter().toDtoHeader(workSession);
	}

	/**
	 * Null input yields null, which lets findElement and findElementByBaseElementId pass lookup
	 * misses straight through. A null entity id or missing session becomes 0, which happens for
	 * elements not yet saved.
	 */
	private WorkSessionElement convertToDto(WorkSessionElementJPA element) {

		if (element == null) {
			return null;
		}

		WorkSessionElement res = new WorkSessionElement();
		res.setElementId(element.getElementId());
		res.setId(element.getId() != null ? element.getId() : 0);
		res.setSessionId(element.getWorkSession() != null ? element.getWorkSession().getId() : 0);
		res.setElementCode(element.getCode());
		res.setElementType(element.getType());
		res.setOperation(element.getOperation());
		res.setOperationDate(element.getOperationDate());
		res.setBaseElementId(element.getBaseElementId());
		res.setGroupId(element.getGroupId());
		res.setCreateDate(element.getCreateDate());
		if (element.getRegionVersion() != null) {
			res.setRegionVersionId(element.getRegionVersion().getId());
			// Region text is region code and version number joined by a slash, e.g. code R1 and
			// number 3 give R1/3.
			res.setRegion(element.getRegionVersion().getRegion().getCode() + "/" + element.getRegionVersion().getNumber());
		}
		res.setProfileCode(element.getProfileCode());
		return res;
	}


	/**
	 * The group id comes from SessionManager.currentGroupId at creation time and may later be
	 * filled from a sibling element when it is still null.
	 */
	private WorkSessionElementJPA createWorkSessionElement(MpElementType type, MpOperation operation, String code, int elementId, RegionVersion regionVersion, String profileCode) {

		WorkSessionElementJPA element = new WorkSessionElementJPA(code, elementId, type, operation, regionVersion);
		element.setGroupId(SessionManager.currentGroupId());
		element.setProfileCode(profileCode);

		return element;

	}

	/**
	 * A null id and an id with no stored version both yield null, so the element is then stored
	 * without a region version.
	 */
	private RegionVersion getRegionVersion(Integer regionVersionId) {
		return regionVersionId != null ? regionVersionDao.findById(regionVersionId).orElse(null) : null;
	}

	@Transactional
	@Override
	public void addParameterIntoWorkSession(int pid, String paramCode, Integer rvId, Integer baseElementId, String profileCode) {

		// Uses or opens the current user's session; IllegalStateException is raised if the
		// provider still returns none.
		addParameterIntoWorkSession(sessionProvider.getSessionEntity(true).orElseThrow(() -> new IllegalStateException("could not create session")), pid, paramCode, rvId, baseElementId, profileCode);

	}

	@Transactional
	@Override
	public void addParameterIntoWorkSession(int sid, int pid, String paramCode, Integer rvId, Integer baseElementId, String profileCode) {

		// The session is not checked here; an unknown sid reaches Objects.requireNonNull in the
		// private overload and fails with NullPointerException.
		WorkSessionJPA workSessionJPA = workSessionDao.getWorkSessionById(sid);

		addParameterIntoWorkSession(workSessionJPA, pid, paramCode, rvId, baseElementId, profileCode);

	}

	private void addParameterIntoWorkSession(WorkSessionJPA workSessionJPA, int pid, String paramCode, Integer rvId, Integer baseElementId, String profileCode) {

		WorkSessionElementJPA element;

		Objects.requireNonNull(workSessionJPA);

		// An existing element is matched by type, parameter code and region version id, so the
		// same parameter in two region versions gives two elements.
		element = workSessionJPA.findElement(MpElementType.PARAMETER, paramCode, rvId);

		final RegionVersion regionVersion = getRegionVersion(rvId);

		if (element == null) {
			ParameterGroup group = paramCacheManager.getGroup(paramCode);
			// The operation is CREATE when the parameter group has no head for this region version
			// and profile, otherwise UPDATE.
			boolean isNew = group.getHead(regionVersion, profileCode).isEmpty();
			MpOperation operation = isNew ? MpOperation.CREATE : MpOperation.UPDATE;
			log.debug("adding parameter to session: pid={}, code={}, op={}, rvid={}", pid, paramCode, operation, rvId);
			element = createWorkSessionElement(MpElementType.PARAMETER, operation, paramCode, pid, regionVersion, profileCode);
			// Base ids of null or not above 0 are stored as null: 0 becomes null, 5 stays 5.
			element.setBaseElementId(baseElementId != null && baseElementId > 0 ? baseElementId : null);
		} else {
			log.debug("parameter update in session={}, code={}", workSessionJPA.getId(), paramCode);
			// Re-adding points the existing element at the newest parameter id and refreshes its
			// operation date instead of creating a duplicate.
			element.setElementId(pid);
			element.setOperationDate(new Date());
			if (element.getOperation() == MpOperation.DELETE) {
				// A parameter deleted earlier in this session and edited again becomes UPDATE;
				// false leaves the domain-element delete flag in the database untouched.
				transformDeleteToUpdateOperation(element, false);
			}
		}
		// Elements without a group join the group of another element with the same type and code
		// in the session, if findOtherInGroup returns one.
		if (element.getGroupId() == null) {
			Integer groupId = workSessionJPA.findOtherInGroup(MpElementType.PARAMETER, paramCode);
			element.setGroupId(groupId);
		}

		// Persistence of the new or changed element is left to the SQL operation manager.
		workSessionSqlOperationManager.manage(workSessionJPA, element);

		log.debug("current session element state: {}", element);
	}

    @Transactional
	@Override
	public void addToWorkSession(MpElementType type,  MpOperation operation, String code, int elementId, Integer regionVersionId, Integer baseElementId,  String profileCode) {

		log.debug("adding to work session, type={}, op={}, code={}, eid={}, rvid={}", type, operation, code, elementId, regionVersionId);
		sessionProvider.getSessionEntity(true).ifPresent(session -> {
			WorkSessionElementJPA element = session.findElement(type, code, regionVersionId);
			if (element != null) {
				log.debug("already in session: {}", element);
				element.setElementId(elementId);
				if (element.getOperation() == MpOperation.DELETE) {
					transformDeleteToUpdateOperation(element, true);
				}
			} else {
                element = createWorkSessionElement(type, operation, code, elementId, getRegionVersion(regionVersionId), profileCode);
				element.setBaseElementId(baseElementId != null && baseElementId > 0 ? baseElementId : null);
            }
			if (element.getGroupId() == null) {
				Integer groupId = session.findOtherInGroup(type, code);
				element.setGroupId(groupId);
			}
			workSessionSqlOperationManager.manage(session, element);
			log.debug("leave addToWorkSession: {}", element);
		});
	}

	@Override
    @Transactional
	public void addToWorkSession(MpElementType type,  MpOperation operation, String code, int elementId, Integer regionVersionId, Integer baseElementId) {
		// Only domain objects carry a profile code, derived from the element code; all other types
		// get null.
		final String profileCode = type == MpElementType.DOMAIN_OBJECT ? WorkSessionUtil.getProfileFromDomainElement(code) : null;
		addToWorkSession(type, operation, code, elementId, regionVersionId, baseElementId, profileCode);
	}

	/**
	 * The operation is always switched to UPDATE; resetDeleteInDB additionally asks
	 * DomainElementDao to undo the stored delete for the element and base ids.
	 */
	private void transformDeleteToUpdateOperation(WorkSessionElementJPA element, boolean resetDeleteInDB) {
		element.setOperation(MpOperation.UPDATE);
		log.debug("delete -> update transformation");
		if (resetDeleteInDB) {
			deDao.resetDelete(element.getElementId(), element.getBaseElementId());
		}
	}

	@Transactional
	@Override
	public void switchWorkSessionDeleteToUpdate(MpElementType type, MpOperation operation, String code, int elementId, Integer regionVersionId, RegionVersion newRegionVersion) {
        log.debug("switching work session delete operation to update, type={}, op={}, code={}, eid={}, rvidPrev={}, rvidNew ={}", type, operation, code, elementId, regionVersionId, newRegionVersion);
        sessionProvider.getSessionEntity(false).ifPresent(session -> {
            WorkSessionElementJPA element = session.findElement(type, code, regionVersionId);
            if (element != null && element.getOperation() == MpOperation.DELETE) {
				// Runs when a new region version is given and its id differs from the previous id,
				// including when regionVersionId is null.
				if (newRegionVersion != null && !newRegionVersion.getId().equals(regionVersionId)) {
					String newCode = code;
					// Brackets become underscores and % is appended, building a LIKE-style
					// pattern: a[1] becomes a_1_%, where each _ stands for any single character
					// and % for any suffix, so deleted elements whose codes start with this code
					// in the same session are moved to the new region too.
					newCode = newCode.replace("[", "_");
					newCode = newCode.replace("]", "_");
					log.debug("switching element region in session: {} to {}", element, newRegionVersion);
					workSessionElementDao.switchRegionOfDeletedElements(session.getId(), type, MpOperation.DELETE, newCode + "%", regionVersionId, newRegionVersion);
					element.setRegionVersion(newRegionVersion);
				}
                transformDeleteToUpdateOperation(element, true);
            }
            // The session is touched whenever it exists, even when no DELETE element matched.
            session.touch();
            log.debug("switching work session delete operation to update ended, element: {}", element);
		});
    }

	@Transactional
	@Override
	public WorkSessionElement findElement(MpElementType type, int elementId) {
		// Looks only in the current session without creating one; null means no session or no
		// matching element.
		return sessionProvider.getSessionEntity(false)
				.map(session -> convertToDto(session.findElement(type, elementId)))
				.orElse(null);
	}

	@Transactional(readOnly = true)
	@Override
	public WorkSessionElement findElementByBaseElementId(MpElementType type, int baseElementId) {
		return sessionProvider.getSessionEntity(false)
				.map(session -> convertToDto(session.findElementByBaseElementId(type, baseElementId)))
				.orElse(null);
	}

	@Override
	public void updateElementRegion(Integer elementId, RegionVersion regionVersion) {
		log.info("updating region:{} for element id:{}", regionVersion, elementId);
		workSessionElementDao.updateRegion(elementId, MpElementType.DOMAIN_OBJECT, regionVersion);
	}

	@Transactional
	@Override
	public void updateWorkSessionElementProfileCode(int elementId, MpElementType type, String profileCode) {
		// Silently does nothing when there is no current session or the element is not in it.
		sessionProvider.getSessionEntity(false)
				.ifPresent(session -> {
					final WorkSessionElementJPA element = session.findElement(type, elementId);
					if (element != null) {
						element.setProfileCode(profileCode);
					}
				});
	}

	@Override
	public boolean isElementMarkAsDelete(MpElementType type, Integer elementId, int workSessionId) {
		// True as soon as at least one DELETE row exists for this type, element id and session.
		return workSessionElementDao.countBy(type, elementId, workSessionId, MpOperation.DELETE) > 0;
	}

	@Override
	public WorkSessionChangedElementDto findDetailsOfChangedElements(int elementId, MpElementType type, int sessionId) {
		return workSessionElementDao.findHistoryOfElement(elementId, type, sessionId);
	}

	@Override
	public List<String> findProfilesForSession(int sid) {
		return workSessionElementDao.findProfiles(sid, MpElementType.DOMAIN_OBJECT);
	}

	@Override
	public List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations) {
		return workSessionDao.getWorkSessionsHeadersBy(code, types, operations);
	}

	@Transactional(readOnly = true)
	@Override
	public List<WorkSessionElement> findAllInGroup(Integer groupId) {
		final List<WorkSessionElement> result = new ArrayList<>();
		final List<WorkSessionElementJPA> sessionElementJPAS = workSessionElementDao.findAllInGroup(groupId);
		for (WorkSessionElementJPA sessionElementJPA : sessionElementJPAS) {
			result.add(convertToDto(sessionElementJPA));
		}
		return result;
	}

	@Override
	public long countSessionElementsByRegionOpenSession(int regionId) {
		return workSessionElementDao.countByRegion(regionId, WorkSessionStatus.OPEN);
	}

	@Override
	public Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionsIds, MpElementType type) {
		// Above 998 ids, every published session id is loaded instead of passing the list to
		// findPublished. Only ids also present in publishedIds are kept, in the caller's order.
		final List<Integer> publishedIds = (sessionsIds.size() > 998) ? workSessionDao.findAllPublished() : workSessionDao.findPublished(sessionsIds);
		final Map<String, List<Integer>> result = new HashMap<>();
		sessionsIds.stream().filter(publishedIds::contains).forEach(sessionId -> findCodes(type, result, sessionId));
		return result;
	}

	/**
	 * Collects code to session-id lists. Session 4 with codes A and B and then session 7 with A
	 * give A → [4, 7] and B → [4]; a code listed both for delete and update in one session adds
	 * that session id twice.
	 */
	private void findCodes(MpElementType type, Map<String, List<Integer>> result, Integer sessionId) {
		List<String> codes = findCodes(sessionId, type);
		if (codes.isEmpty()) {
			return;
		}
		for (String code : codes) {
			List<Integer> sessions = result.get(code);
			if (sessions == null) {
				sessions = new ArrayList<>();
			}
			sessions.add(sessionId);
			result.put(code, sessions);
		}
	}

	/**
	 * Reads from the session cache rather than the database; an uncached session contributes no
	 * codes. PARAMETER reads parameter lists, and any other type reads function lists.
	 */
	private List<String> findCodes(Integer sessionId, MpElementType type) {
		Session session = sessionCacheManager.getSession(sessionId);
		if (session == null) {
			return new ArrayList<>();
		}
		List<String> codes = new ArrayList<>();
		if (type == MpElementType.PARAMETER) {
			List<ParameterDto> params = session.getParamsToDelete();
			params.addAll(session.getParamsToUpdate());
			for (ParameterDto parameterDto : params) {
				codes.add(parameterDto.getCode());
			}
		} else {
			List<FunctionDto> functions = session.getFunctionsToDelete();
			functions.addAll(session.getFunctionsToUpdate());
			for (FunctionDto dto : functions) {
				codes.add(dto.getCode());
			}
		}
		return codes;
	}

	@Override
	public WorkSessionChangedElementDto findDetailsOfDeletedElements(String elementCode, Integer baseElementId) {
		// More than one match is logged and the first is used.
		List<WorkSessionChangedElementDto> elements = workSessionElementDao.findHistoryOfDeletedElement(elementCode, baseElementId, MpOperation.DELETE);
		if (elements.size() > 1) {
			log.warn("Too many {} delete operation for code {} and base {} !", elements.size(), elementCode, baseElementId);
		}
		if (elements.isEmpty()) {
			// With no history a placeholder with a negative id is returned, built from the
			// milliseconds elapsed in the current minute: at 12:05:30.250 the fragment is 30250,
			// so the id is -30250.
			int id = (int) DateUtils.getFragmentInMilliseconds(new Date(), Calendar.MINUTE);
			return new WorkSessionChangedElementDto(-1 * id, -1, elementCode, null, MpOperation.DELETE, "unknown", null, null);
		}
		return elements.get(0);
	}

	@Transactional
	@Override
	public void rebaseElement(WorkSessionRebaseElement elementToRebase) {
		workSessionElementDao.rebaseElement(elementToRebase.getWsElementId(), elementToRebase.getNewBaseElementId(), elementToRebase.getNewOperation());
	}

	@Transactional(readOnly = true)
	@Override
	public Map<Integer, List<WorkSessionElement>> findBaseHistory(int baseElementId, MpElementType elementType, Integer sourceRegionVerId) {
		List<WorkSessionElementJPA> firstPublish = workSessionElementDao.findPublishedElement(baseElementId, elementType);
		if (firstPublish.size() > 1 && Objects.isNull(sourceRegionVerId) ) {
			return new HashMap<>(); // more than one published element and no region version
		}
		if (firstPublish.isEmpty()) {
			log.warn("No publish for baseElement {}", baseElementId);
			return new HashMap<>();
		}
		WorkSessionElementJPA firstElement = firstPublish.get(0);
		Map<Integer, List<WorkSessionElement>> result = new HashMap<>();
		// Null region version and null source id compare equal here and fall through to the full
		// history.
		if (!Objects.equals(firstElement.getRegionVersion() == null ? null : firstElement.getRegionVersion().getId(), sourceRegionVerId)) {
			addToList(result, firstElement);
			return result;
		}
		List<WorkSessionElementJPA> otherPublish = workSessionElementDao.findNextPublishedElements(firstElement.getWorkSession().getEndDate(), elementType);
		// First publications are appended after the later ones, so in each list they come last.
		otherPublish.addAll(firstPublish);
		for (WorkSessionElementJPA element : otherPublish) {
			addToList(result, element);
		}
		return result;
	}

	private void addToList(Map<Integer, List<WorkSessionElement>> result, WorkSessionElementJPA element) {
		// HashMap accepts a null base id, so elements without a base end up under the null key.
		List<WorkSessionElement> list = result.computeIfAbsent(element.getBaseElementId(), k -> new ArrayList<>());
		list.add(convertToDto(element));
	}

	@Override
	public List<String> getOpenSessionWithElementsInVersion(Integer verId) {
		return workSessionElementDao.findOpenElementsInVersion(verId);
	}

	@Override
	public Date findMaxPublishDate() {
		return workSessionDao.findMaxPublishDate();
	}

	@Override
	public WorkSessionElement getElementOfDeletedObject(String elementCode, MpElementType type) {
		// Searched among the current user's DELETE elements; none gives null and more than one is
		// an error rather than an arbitrary pick.
		List<WorkSessionElementJPA> elements = workSessionElementDao.findDeletedSessionElement(elementCode, type, MpOperation.DELETE, LoginHelper.getCurrentUserName());
		if (elements.isEmpty()) {
			return null;
		}
		if (elements.size() > 1) {
			throw new OblevikRuntimeException("Too many deleted elements with code " + elementCode);
		}
		return convertToDto(elements.get(0));
	}

	@Transactional
	@Override
	public boolean isParentCreatedInThisSession(Integer parentId) {
		// Does not create a session; without one nothing can have been created, so the answer is
		// false.
		WorkSession ws = getWorkSession(false);
		if (Objects.isNull(ws)) {
			return false;
		}
		// True only when the current session holds a CREATE element of type DOMAIN_OBJECT for this
		// parent id.
		return workSessionElementDao.findElement(ws.getId(), MpElementType.DOMAIN_OBJECT, MpOperation.CREATE, parentId) != null;
	}

	@Transactional
	@Override
	public boolean isActiveSession() {
		return workSessionDao.getOpenWorkSessionId(LoginHelper.getCurrentUserName()).isPresent();
	}

	@Override
	public List<WorkSession> getAllOpenWorkSessions(String elementCode, MpElementType elementType, Integer regionVersionId) {
		// Headers are sorted by user name, with null names first.
		return workSessionDao.getWorkSessions(WorkSessionStatus.OPEN, elementCode, elementType, regionVersionId)
				.stream()
				.map(this::convertToDtoHeader)
				.sorted(Comparator.comparing(WorkSession::getUserName, Comparator.nullsFirst(Comparator.naturalOrder())))
				.collect(Collectors.toList());
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {

		this.applicationContext = applicationContext;

	}

    @Override
    public boolean isOpen(final int workSessionId) {
        // Returns true or throws through getAndCheckIfOpen; it never returns false.
        getAndCheckIfOpen(workSessionId);
        return true;
    }

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void acquireWorkSessionLock(final int workSessionId) {
		List<WorkSessionLock> locks = workSessionLockRepository.findAll();
		if (!locks.isEmpty()) {
			throw new WorkSessionLockedException("Lock is already acquired for work session with id: "
					+ locks.stream().map(WorkSessionLock::getWorkSessionId).toList() + ". Parallel work session publication blocked.");
		}

		final WorkSessionLock workSessionLock = new WorkSessionLock();
		workSessionLock.setWorkSessionId(workSessionId);
		workSessionLock.setServerId(serverId);
		// saveAndFlush writes the row immediately, so the lock is visible as soon as this new
		// transaction commits.
		workSessionLockRepository.saveAndFlush(workSessionLock);

		log.debug("Lock for work session with id: {} acquired successfully.", workSessionId);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void releaseWorkSessionLock(final int workSessionId) {
		workSessionLockRepository.deleteByWorkSessionId(workSessionId);
		log.debug("Lock for work session with id: {} released successfully.", workSessionId);
	}

	@Override
	@Transactional(readOnly = true)
	public List<WorkSessionLockDto> findAllLocks() {
		// Each lock is mapped to session id, holding server and acquisition date.
		return workSessionLockRepository.findAll()
				.stream()
				.map(workSessionLock -> new WorkSessionLockDto(workSessionLock.getWorkSessionId(),
						workSessionLock.getServerId(), workSessionLock.getAcquireLockDate()))
				.collect(Collectors.toList());
	}
}
