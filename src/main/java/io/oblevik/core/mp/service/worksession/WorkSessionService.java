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
     * The current session; WorkSessionActionFactory calls this with lazy set to false and reads
     * only its id.
     */
    WorkSession getWorkSession(boolean lazy);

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
     * The type doc points here for creating a backend session. The id is supplied by the caller
     * rather than assigned.
     */
    WorkSession createBackendSession(int id);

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
     * caller supplies the reason and the acting user.
     */
    void rejectWorkSession(int worksessionId, String reason, String user);

    /**
     * Publishes the given work session.
     *
     * @param workSessionId the id of a work session
     * @param user the publishing user
     * @param processProgressListener listener notified about the progress
     * @param workSessionMessage message attached to the published session
     */
    WorkSessionJPA publishWorkSessionTx(
        int workSessionId,
        String user,
        ProcessProgressListener processProgressListener,
        String workSessionMessage
    );

    /**
     * Adds a new parameter element to the given work session.
     *
     * @param workSessionId the id of a work session
     * @param name element name
     * @param regionId region id
     * @param regionVersion version of that region
     * @param profileCode the code of profile to which the element should be added
     * @see #addToWorkSession(MpElementType, MpOperation, String, int, Integer, Integer)
     */
    void addParameterIntoWorkSession(
        int workSessionId,
        String name,
        Integer regionId,
        Integer regionVersion,
        String profileCode
    );

    /**
     * Adds a new parameter element based on another parameter to the given work session.
     *
     * @param workSessionId the id of a work session
     * @param baseParameterId id of the base parameter
     * @param name element name
     * @param regionId region id
     * @param regionVersion version of that region
     * @param profileCode profile path where it should be added
     * @see #addToWorkSession(MpElementType, MpOperation, String, int, Integer, Integer)
     */
    void addParameterIntoWorkSession(
        int workSessionId,
        int baseParameterId,
        String name,
        Integer regionId,
        Integer regionVersion,
        String profileCode
    );

    /**
     * Adds a single element to the given work session.
     *
     * @param elementType The type of the element to be added to the work session.
     * @param operation The operation to be performed on the element.
     * @param name The name of the element that will be created in the work session.
     * @param workSessionId The id of a work session.
     * @param regionId The id of the region to which the element will be associated.
     * @param regionVersion Region version of that region.
     */
    void addToWorkSession(
        MpElementType elementType,
        MpOperation operation,
        String name,
        int workSessionId,
        Integer regionId,
        Integer regionVersion
    );

    /**
     * Same as the six-argument overload documented above, with one more string, relativeCode,
     * passed through.
     */
    void addToWorkSession(
        MpElementType elementType,
        MpOperation operation,
        String name,
        int workSessionId,
        Integer regionId,
        Integer regionVersion,
        String relativeCode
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
     * @param type the element type
     * @param sessionId the worksession id.
     * @param elementId id of the element
     */
    void removeElementFromSession(
        MpElementType type,
        int sessionId,
        int elementId
    );

    /**
     * Remove element from the specified worksession.
     *
     * @param type the element type
     * @param sessionId the worksession id.
     * @param elementId id of the element
     * @param operations set of acceptable modification types
     */
    void removeElementFromSession(
        MpElementType type,
        int sessionId,
        int elementId,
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
     * @param parentId The parent id of the element.
     * @param workSessionId The id of a work session.
     * @return {@code true} if the element is marked as deleted, {@code false} otherwise.
     */
    boolean isElementMarkAsDelete(MpElementType type, Integer parentId, int workSessionId);

    /**
     * Finds details of a changed element in the work session.
     *
     * @param workSessionId The id of a work session.
     * @param elementType The element type.
     * @param elementId The id of the element that is being reviewed.
     * @return The details of a changed element.
     */
    WorkSessionChangedElementDto findDetailsOfChangedElements(
        int workSessionId,
        MpElementType elementType,
        int elementId
    );

    /**
     * Finds the list of profiles added to the specified work session.
     *
     * @param workSessionId The id of a work session.
     * @return The list of profiles added to the specified work session.
     */
    List<String> findProfilesForSession(int workSessionId);

    /**
     * Retrieves a list of work session headers associated with a specific user.
     *
     * @param user The user for whom the work session headers are requested.
     * @param types The list of element types to filter the work session headers by.
     * @param operations The list of operations to filter the work session headers by.
     * @return A list of WorkSession headers matching the given criteria.
     */
    List<WorkSession> getWorkSessionsHeadersBy(String user, List<MpElementType> types, List<MpOperation> operations);

    /**
     * Finds all elements associated with the specified group ID.
     *
     * @param groupId The ID of the group to search for elements.
     * @return A list of elements associated with the specified group ID.
     */
    List<WorkSessionElement> findAllInGroup(Integer groupId);

    /**
     * Counts all elements with the specified baseElementId across all open sessions.
     * @param baseElementId The ID of the base element to search for.
     * @return the number of elements with the specified ID across all open sessions.
     */
    long countSessionElementsByRegionOpenSession(int baseElementId);

    /**
     * Keys are codes and values are integer lists. Sessions whose ids appear in the first argument
     * are left out of the search, and only elements of the given type are considered.
     */
    Map<String, List<Integer>> findCodesInSessions(List<Integer> sessionIdsToOmit, MpElementType elementType);

    /**
     * Finds details about the deleted element.
     *
     * @param path the path of the deleted element
     * @param type the type of the deleted element
     * @return the details of the deleted element
     */
    WorkSessionChangedElementDto findDetailsOfDeletedElements(String path, Integer type);

    /**
     * Rebase element in current work session.
     * @param element WorkSessionRebaseElement with needed data for rebase
     */
    void rebaseElement(WorkSessionRebaseElement element);

    /**
     * Get work-session update history of given element id.
     * @param elementId element id object is based on.
     * @param typeId type of given object.
     * @param newRegionId region id
     * @return pairs: source region id and elements in it.
     */
    Map<Integer, List<WorkSessionElement>> findBaseHistory(int elementId, MpElementType typeId, Integer newRegionId);

    /**
     * Retrieves the open work sessions with elements in the specified region.
     *
     * @param region The ID of the region to search for open work sessions.
     * @return The list of open work sessions in the specified region.
     */
    List<String> getOpenSessionWithElementsInVersion(Integer region);

    /**
     * Finds the maximum publishing date among all published work sessions.
     *
     * @return The maximum publishing date.
     */
    Date findMaxPublishDate();

    /**
     * Find worksession element of deleted element.
     * @param currentWorkSessionFullCode code assigned to deleted element
     * @param typeId type of the element
     * @return worksession element
     */
    WorkSessionElement getElementOfDeletedObject(String currentWorkSessionFullCode,
        MpElementType typeId);

    /**
     * Switches a delete operation of the element in the work session to an update.
     */
    void switchWorkSessionDeleteToUpdate(MpElementType type, MpOperation delete, String targetCode, int sessionId,
            Integer regionId, RegionVersion operatedOn);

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
     * Retrieves all open work sessions for a specific user.
     *
     * @param user The user for whom the work sessions are retrieved.
     * @param type The type of the work session element.
     * @param baseId The base id of the work session element for which the work session is retrieved.
     * @return The list of all open work sessions for the specified user.
     */
    List<WorkSession> getAllOpenWorkSessions(String user, MpElementType type, Integer baseId);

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
