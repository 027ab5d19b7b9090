package io.oblevik.core.mp.service.worksession;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionChangedElementDto;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionRebaseElement;
import io.oblevik.core.mp.dao.FindWorkSessionElementsByFilter;
import io.oblevik.core.mp.dao.FindWorkSessionsByFilter;
import io.oblevik.core.mp.service.util.ProcessProgressListener;

import jakarta.annotation.Nullable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * This service is responsible for managing lifecycle of work sessions. Session can be created using
 * {@link WorkSessionService#openAndGetWorkSessionId}, rejected with {@link WorkSessionService#rejectWorkSession}
 * and published with {@link WorkSessionService#publishWorkSessionTx}.
 *
 * @see WorkSessionService#createBackendSession(int) on how to create a backend session
 */
public interface WorkSessionService {
    /**
     * The current session; WorkSessionActionFactory calls this with create set to false and reads
     * only its id.
     */
    WorkSession getWorkSession(boolean create);

    /**
     * Id of the current session, unlike openAndGetWorkSessionId, which the type doc names as the
     * call that creates a session.
     */
    int getWorkSessionId();

    /**
     * Lifecycle entry point from the type doc. Rejecting and publishing end the session.
     */
    int openAndGetWorkSessionId();

    /**
     * Looks a session up by explicit id rather than by the current session used by getWorkSession
     * and getWorkSessionId.
     */
    WorkSession get(int id);

    /**
     * May return null, so callers must handle a session with no recorded owner before comparing or
     * displaying it.
     */
    @Nullable
    String getOwner(int workSessionID);

    /**
     * The type doc points here for creating a backend session. The caller supplies ttlSeconds, the
     * session's time to live in seconds.
     */
    WorkSession createBackendSession(int ttlSeconds);

    /**
     * Unpaged list of every session header. Prefer the pageable overload or findWorkSessionsBy
     * when the number of sessions can grow.
     */
    List<WorkSession> getAllWorkSessionsHeaders();

    /**
     * Same headers as the unpaged overload, limited to one page and without the total count a Page
     * would carry.
     */
    List<WorkSession> getAllWorkSessionsHeaders(Pageable pageable);

    /**
     * Filters may be null. The result is a Page, so it carries the total count that the
     * List-returning header methods do not.
     */
    Page<WorkSession> findWorkSessionsBy(@Nullable FindWorkSessionsByFilter filters, Pageable pageable);

    /**
     * All elements of one session in a single list. findWorkSessionElementsBy is the paged,
     * filtered counterpart.
     */
    List<WorkSessionElement> getElementsForWorkSession(int worksessionId);

    /**
     * Unlike findWorkSessionsBy, the filter here carries no Nullable annotation, so callers should
     * pass one.
     */
    Page<WorkSessionElement> findWorkSessionElementsBy(
        int worksessionId,
        FindWorkSessionElementsByFilter filter,
        Pageable pageable
    );

    /**
     * One of the two lifecycle endings named in the type doc, alongside publishWorkSessionTx. The
     * caller supplies the session message and the current profile code.
     */
    void rejectWorkSession(int id, String sessionMsg, String currentProfileCode);

    /**
     * Publishes the given work session.
     *
     * @param id the id of a work session
     * @param sessionMsg message attached to the published session
     * @param listener listener notified about the progress
     * @param currentProfileCode the current profile code
     */
    WorkSessionJPA publishWorkSessionTx(
        int id,
        String sessionMsg,
        ProcessProgressListener listener,
        String currentProfileCode
    );

    /**
     * Adds a new parameter element to the current work session, creating the session if needed.
     *
     * @param pid the id of the parameter
     * @param paramCode the parameter code
     * @param rvId region version id
     * @param baseElementId id of the base element
     * @param profileCode the code of profile to which the element should be added
     * @see #addToWorkSession(MpElementType, MpOperation, String, int, Integer, Integer)
     */
    void addParameterIntoWorkSession(
        int pid,
        String paramCode,
        Integer rvId,
        Integer baseElementId,
        String profileCode
    );

    /**
     * Adds a new parameter element based on another parameter to the given work session.
     *
     * @param sid the id of a work session
     * @param pid the id of the parameter
     * @param paramCode the parameter code
     * @param rvId region version id
     * @param baseElementId id of the base element
     * @param profileCode profile path where it should be added
     * @see #addToWorkSession(MpElementType, MpOperation, String, int, Integer, Integer)
     */
    void addParameterIntoWorkSession(
        int sid,
        int pid,
        String paramCode,
        Integer rvId,
        Integer baseElementId,
        String profileCode
    );

    /**
     * Adds a single element to the current work session, creating the session if needed.
     *
     * @param type The type of the element to be added to the work session.
     * @param operation The operation to be performed on the element.
     * @param code The code of the element that will be created in the work session.
     * @param elementId The id of the element.
     * @param regionVersionId The id of the region version to which the element will be associated.
     * @param baseElementId The id of the base element.
     */
    void addToWorkSession(
        MpElementType type,
        MpOperation operation,
        String code,
        int elementId,
        Integer regionVersionId,
        Integer baseElementId
    );

    /**
     * Same as the six-argument overload documented above, with one more string, profileCode,
     * passed through.
     */
    void addToWorkSession(
        MpElementType type,
        MpOperation operation,
        String code,
        int elementId,
        Integer regionVersionId,
        Integer baseElementId,
        String profileCode
    );

    /**
     * Register listener for session elements of a given type.
     *
     * @param type the element type
     * @param listener the listener
     */
    void registerElementListener(MpElementType type, WorkSessionElementListener listener);

    /**
     * Remove element from the specified worksession.
     *
     * @param elementType the element type
     * @param elementId id of the element
     * @param sid the worksession id.
     */
    void removeElementFromSession(
        MpElementType elementType,
        int elementId,
        int sid
    );

    /**
     * Remove element from the specified worksession.
     *
     * @param elementType the element type
     * @param elementId id of the element
     * @param sid the worksession id.
     * @param operations set of acceptable modification types
     */
    void removeElementFromSession(
        MpElementType elementType,
        int elementId,
        int sid,
        Set<MpOperation> operations
    );

    /**
     * Find worksession element by the element's type and base element id.
     *
     * @param elementType the element type
     * @param baseElementId base element id
     * @return session element
     */
    WorkSessionElement findElement(
        MpElementType elementType,
        int baseElementId
    );

    /**
     * Finds the work session element by element type and the base element's ID.
     *
     * @param elementType The type of the element to find.
     * @param baseElementId The ID of the base element to locate.
     * @return The work session element.
     */
    WorkSessionElement findElementByBaseElementId(
        MpElementType elementType,
        int baseElementId
    );

    /**
     * Updates the region version of the element.
     *
     * @param elementId the id of the element.
     * @param regionVersion the region version to be set.
     */
    void updateElementRegion(
        Integer elementId,
        RegionVersion regionVersion
    );

    /**
     * Updates the profile code of a work session element.
     *
     * @param elementId the id of the element.
     * @param type The type of the work session element.
     * @param targetProfileCode The new target profile code to be set.
     */
    void updateWorkSessionElementProfileCode(int elementId, MpElementType type, String targetProfileCode);

    /**
     * Checks if the element is marked as deleted in the given work session.
     *
     * @param type The type of the element.
     * @param elementId The id of the element.
     * @param workSessionId The id of a work session.
     * @return {@code true} if the element is marked as deleted, {@code false} otherwise.
     */
    boolean isElementMarkAsDelete(MpElementType type, Integer elementId, int workSessionId);

    /**
     * Finds details of a changed element in the work session.
     *
     * @param elementId The id of the element that is being reviewed.
     * @param type The element type.
     * @param sessionId The id of a work session.
     * @return The details of a changed element.
     */
    WorkSessionChangedElementDto findDetailsOfChangedElements(
        int elementId,
        MpElementType type,
        int sessionId
    );

    /**
     * Finds the list of profiles added to the specified work session.
     *
     * @param workSessionId The id of a work session.
     * @return The list of profiles added to the specified work session.
     */
    List<String> findProfilesForSession(int workSessionId);

    /**
     * Retrieves a list of headers of work sessions having elements whose code contains the given
     * code.
     *
     * @param code The element code to filter the work session headers by.
     * @param types The list of element types to filter the work session headers by.
     * @param operations The list of operations to filter the work session headers by.
     * @return A list of WorkSession headers matching the given criteria.
     */
    List<WorkSession> getWorkSessionsHeadersBy(String code, List<MpElementType> types, List<MpOperation> operations);

    /**
     * Finds all elements associated with the specified group ID.
     *
     * @param groupId The ID of the group to search for elements.
     * @return A list of elements associated with the specified group ID.
     */
    List<WorkSessionElement> findAllInGroup(Integer groupId);

    /**
     * Counts all elements assigned to the specified region version across all open sessions.
     * @param regionId The ID of the region version to search for.
     * @return the number of elements in the specified region version across all open sessions.
     */
    long countSessionElementsByRegionOpenSession(int regionId);

    /**
     * Keys are codes and values are integer lists. Only published sessions whose ids appear in the
     * first argument are searched, and only elements of the given type are considered.
     */
    Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionsIds, MpElementType type);

    /**
     * Finds details about the deleted element.
     *
     * @param elementCode the code of the deleted element
     * @param baseElementId the base element id of the deleted element
     * @return the details of the deleted element
     */
    WorkSessionChangedElementDto findDetailsOfDeletedElements(String elementCode, Integer baseElementId);

    /**
     * Rebase element in current work session.
     * @param element WorkSessionRebaseElement with needed data for rebase
     */
    void rebaseElement(WorkSessionRebaseElement element);

    /**
     * Get work-session update history of given element id.
     * @param baseElementId element id object is based on.
     * @param elementType type of given object.
     * @param sourceRegionVerId source region version id
     * @return pairs: base element id and its published elements.
     */
    Map<Integer, List<WorkSessionElement>> findBaseHistory(int baseElementId, MpElementType elementType, Integer sourceRegionVerId);

    /**
     * Retrieves the open work sessions with elements in the specified region version.
     *
     * @param verId The ID of the region version to search for open work sessions.
     * @return The list of open work sessions in the specified region version.
     */
    List<String> getOpenSessionWithElementsInVersion(Integer verId);

    /**
     * Finds the maximum publishing date among all published work sessions.
     *
     * @return The maximum publishing date.
     */
    Date findMaxPublishDate();

    /**
     * Find worksession element of deleted element.
     * @param elementCode code assigned to deleted element
     * @param type type of the element
     * @return worksession element
     */
    WorkSessionElement getElementOfDeletedObject(String elementCode,
        MpElementType type);

    /**
     * Switches a delete operation of the element in the work session to an update.
     */
    void switchWorkSessionDeleteToUpdate(MpElementType type, MpOperation operation, String code, int elementId,
            Integer regionVersionId, RegionVersion newRegionVersion);

    /**
     * Checks if the parent element was created in the work session.
     *
     * @param parentId The ID of the parent element to check.
     * @return True if the parent element was created in the work session, otherwise false.
     */
    boolean isParentCreatedInThisSession(Integer parentId);

    /**
     * Checks if the current work session is active.
     *
     * @return true if the current work session is active, otherwise false
     */
    boolean isActiveSession();

    /**
     * Retrieves all open work sessions containing the specified element.
     *
     * @param elementCode The code of the work session element.
     * @param elementType The type of the work session element.
     * @param regionVersionId The region version id of the work session element, or null for any.
     * @return The list of all open work sessions containing the specified element.
     */
    List<WorkSession> getAllOpenWorkSessions(String elementCode, MpElementType elementType, Integer regionVersionId);

    /**
     * Returns a long, so callers comparing it against int sizes must widen rather than cast down.
     */
    long countElementsForWorkSession(int workSessionId);

    /**
     * Checks one session by id, in contrast to isActiveSession, which concerns the current
     * session.
     */
    boolean isOpen(int workSessionId);

    /**
     * Acquire and release are separate calls, so a caller that acquires must release on every
     * path, including when the guarded work throws.
     */
    void acquireWorkSessionLock(int workSessionId);

    /**
     * Counterpart of acquireWorkSessionLock for the same session id.
     */
    void releaseWorkSessionLock(int workSessionId);

    /**
     * Lists the locks currently known as DTOs, one per entry.
     */
    List<WorkSessionLockDto> findAllLocks();
}
