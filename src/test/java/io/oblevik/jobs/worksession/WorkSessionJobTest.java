/*
 * Integration tests for the life of a user's open work session: opening it, recording created and
 * edited functions and parameters, browsing sessions and elements with filters, rejecting and
 * reverting. Each test signs in as its own user and profile, so its filtered queries match only
 * its own sessions and codes. newFunction and parameter are shared helpers that the history and
 * publish tests import statically. Parameter tests publish a base version and call
 * paramWatcher.watch() so the parameter cache has the head before an edit copy is begun.
 */
package io.oblevik.jobs.worksession;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.perspective.ParameterizationProvider;
import io.oblevik.core.mp.watcher.ParamWatcher;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.FindWorkSessionElementsByFilter;
import io.oblevik.core.mp.dao.FindWorkSessionsByFilter;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.worksession.WorkSessionInvalidStatusException;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * W1 (open a session, record changes), W2 (browse sessions), W5 (reject), W6 (revert).
 */
class WorkSessionJobTest extends JobTestSupport {

    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionCacheManager functionCacheManager;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    WorkSessionDao workSessionDao;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    ParamCacheManager paramCacheManager;
    @Autowired
    ParamWatcher paramWatcher;
    @Autowired
    TagService tagService;
    @Autowired
    RegionService regionService;
    @Autowired
    ParameterizationProvider parameterizationProvider;

    /**
     * Saves a Rhino function with the given code and body under the profile and returns the id
     * that createOrUpdateFunction gives back. Calling it with the code of a published function
     * yields a new session copy recorded as UPDATE, as the other tests check.
     */
    static int newFunction(FunctionManager functionManager, String code, String body, String profile) {
        FunctionDto f = new FunctionDto(0, code, FunctionType.RHINO.code());
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setBody(body);
        f.setImpl(impl);
        f.setProfileCode(profile);
        return functionManager.createOrUpdateFunction(f, profile);
    }

    @Test
    void editRecordsElementInUsersOpenSession() {
        signIn("ws_w1", "WSP1");
        // Opening a second time must return the same id, because the call reuses the open session
        // instead of starting another.
        int sid = workSessionService.openAndGetWorkSessionId();
        assertThat(workSessionService.openAndGetWorkSessionId()).isEqualTo(sid);

        int fid = newFunction(functionManager, "ws_w1_f", "return 1;", "WSP1");

        WorkSession session = workSessionService.getWorkSession(false);
        assertThat(session.getId()).isEqualTo(sid);
        assertThat(session.getStatus()).isEqualTo(WorkSessionStatus.OPEN);
        // The session holds only the new function, so its first element is the CREATE entry for
        // it.
        WorkSessionElement element = workSessionService.getElementsForWorkSession(sid).get(0);
        assertThat(element.getElementId()).isEqualTo(fid);
        assertThat(element.getElementType()).isEqualTo(MpElementType.FUNCTION);
        assertThat(element.getOperation()).isEqualTo(MpOperation.CREATE);
        assertThat(element.getElementCode()).isEqualTo("ws_w1_f");

        // Removing the only element empties the session. Removing it a second time finds nothing
        // to match and throws OblevikRuntimeException.
        workSessionService.removeElementFromSession(MpElementType.FUNCTION, fid, sid);
        assertThat(workSessionService.countElementsForWorkSession(sid)).isZero();
        assertThatThrownBy(() -> workSessionService.removeElementFromSession(MpElementType.FUNCTION, fid, sid))
                .isInstanceOf(OblevikRuntimeException.class);
    }

    @Test
    void backendSessionIsRemoteWithExpiry() {
        signIn("ws_w1b", "WSP1");
        // The backend session's lifetime is given in seconds: 3600 s gives an expiry 3,600,000 ms
        // after the start date. This is checked on the stored JPA row.
        WorkSession backend = workSessionService.createBackendSession(3600);
        assertThat(backend.getStatus()).isEqualTo(WorkSessionStatus.OPEN);
        assertThat(backend.isRemote()).isTrue();
        WorkSessionJPA stored = workSessionDao.getWorkSessionById(backend.getId());
        assertThat(stored.getExpiryDate().getTime() - stored.getStartDate().getTime()).isEqualTo(3_600_000L);
        // The backend session is still attributed to the signed-in user.
        assertThat(workSessionService.get(backend.getId()).getUserName()).isEqualTo("ws_w1b");
    }

    @Test
    void sessionsAndElementsAreFoundByFilters() {
        signIn("ws_w2", "WSP1");
        int fid = newFunction(functionManager, "ws_w2_f", "return 2;", "WSP1");
        int sid = workSessionService.getWorkSessionId();

        // Filters by user and OPEN status. The user name belongs to this test alone, so exactly
        // one session matches.
        Page<WorkSession> sessions = workSessionService.findWorkSessionsBy(
                FindWorkSessionsByFilter.builder().userName("ws_w2").status(WorkSessionStatus.OPEN).build(), PageRequest.of(0, 10));
        assertThat(sessions.getContent()).extracting(WorkSession::getId).containsExactly(sid);

        // Filtering elements by type and code finds the function. A PARAMETER filter on the same
        // session returns an empty page because only a function was recorded.
        Page<WorkSessionElement> elements = workSessionService.findWorkSessionElementsBy(sid,
                FindWorkSessionElementsByFilter.builder().type(MpElementType.FUNCTION).code("ws_w2_f").build(), PageRequest.of(0, 10));
        assertThat(elements.getContent()).extracting(WorkSessionElement::getElementId).containsExactly(fid);
        assertThat(workSessionService.findWorkSessionElementsBy(sid,
                FindWorkSessionElementsByFilter.builder().type(MpElementType.PARAMETER).build(), PageRequest.of(0, 10))).isEmpty();

        // Lists the open sessions that contain this code as a FUNCTION; only this test's user has
        // one.
        List<WorkSession> open = workSessionService.getAllOpenWorkSessions("ws_w2_f", MpElementType.FUNCTION, null);
        assertThat(open).extracting(WorkSession::getUserName).containsExactly("ws_w2");
    }

    @Test
    void rejectDiscardsSessionCopiesAndOnlyOnce() {
        signIn("ws_w5", "WSP1");
        int fid = newFunction(functionManager, "ws_w5_f", "return 5;", "WSP1");
        int sid = workSessionService.getWorkSessionId();

        workSessionService.rejectWorkSession(sid, "not wanted", "WSP1");

        WorkSession rejected = workSessionService.get(sid);
        assertThat(rejected.getStatus()).isEqualTo(WorkSessionStatus.REJECTED);
        // Rejecting deletes the session's copy from both the cache and storage. The user is left
        // without a current session, so getWorkSessionId yields -1.
        assertThat(functionCacheManager.get(fid)).isNull();
        assertThat(functionManager.exists(fid)).isFalse();
        assertThat(workSessionService.getWorkSessionId()).isEqualTo(-1);
        // A second reject finds the session REJECTED rather than OPEN and throws
        // WorkSessionInvalidStatusException.
        assertThatThrownBy(() -> workSessionService.rejectWorkSession(sid, "again", "WSP1"))
                .isInstanceOf(WorkSessionInvalidStatusException.class);
    }

    @Test
    void revertTakesSelectedElementOutOfSession() {
        signIn("ws_w6", "WSP1");
        int keep = newFunction(functionManager, "ws_w6_keep", "return 1;", "WSP1");
        int undo = newFunction(functionManager, "ws_w6_undo", "return 2;", "WSP1");
        int sid = workSessionService.getWorkSessionId();
        // Picks the element by id because the test does not rely on the order of elements in the
        // session.
        WorkSessionElement element = workSessionService.getElementsForWorkSession(sid).stream()
                .filter(e -> e.getElementId() == undo).findFirst().orElseThrow();

        // Reverting only the chosen element leaves keep in the session and drops the undo copy
        // from the function cache.
        mppFacade.revertSessionElements(List.of(element), "WSP1");

        assertThat(workSessionService.getElementsForWorkSession(sid)).extracting(WorkSessionElement::getElementId)
                .containsExactly(keep);
        assertThat(functionCacheManager.get(undo)).isNull();
    }

    @Test
    void rejectDeletesParameterCopyAndReactivatesTagsOfItsHead() {
        signIn("ws_w5p", "WSP5");
        // The parameter carries one tag so the tag's active flag can be checked after the reject.
        ParameterDto definition = parameter("ws_w5_par");
        TagDto tag = new TagDto();
        tag.setName("WSW5TAG");
        definition.addCategory(tag);
        int head = parameterManager.createParameter(definition, "WSP5").getId();
        // Publishing makes the parameter the head. watch() is called directly so the parameter
        // cache is refreshed now rather than later.
        mppFacade.publishWorkSession("WSP5", workSessionService.getWorkSessionId(), null);
        paramWatcher.watch();
        int tagId = tagService.get("WSW5TAG").orElseThrow().getId();
        // Removing the tag deactivates it rather than deleting it, as the next assertion shows, so
        // it can be reactivated later.
        tagService.remove(tagId);
        assertThat(tagService.get(tagId).orElseThrow().isActive()).isFalse();

        // beginEdit opens a copy of the head in a new session. Rejecting that session must delete
        // the copy, keep the head flagged as head and reactivate the head's tag.
        int copy = parameterManager.beginEdit("ws_w5_par", false, "WSP5").getId();
        int sid = workSessionService.getWorkSessionId();
        workSessionService.rejectWorkSession(sid, "no", "WSP5");

        assertThat(paramCacheManager.get(copy)).isNull();
        assertThat(paramCacheManager.get(head).isHead()).isTrue();
        assertThat(tagService.get(tagId).orElseThrow().isActive()).isTrue();
    }

    /**
     * Builds a minimal parameter definition whose label equals its code, with one string input
     * level and one string output level.
     */
    static ParameterDto parameter(String code) {
        ParameterDto definition = new ParameterDto();
        definition.setCode(code);
        definition.setLabel(code);
        definition.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).build());
        definition.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "string", null).build());
        return definition;
    }

    @Test
    void revertOfParameterEditAndDeletionLeavesHeadsAsPublished() {
        signIn("ws_w6p", "WSP6");
        // Both parameters are published together in one session. Then, in a second session, one is
        // edited and the other is marked for deletion.
        int edited = parameterManager.createParameter(parameter("ws_w6_edit"), "WSP6").getId();
        int deleted = parameterManager.createParameter(parameter("ws_w6_del"), "WSP6").getId();
        mppFacade.publishWorkSession("WSP6", workSessionService.getWorkSessionId(), null);
        paramWatcher.watch();

        int copy = parameterManager.beginEdit("ws_w6_edit", false, "WSP6").getId();
        parameterManager.markParameterToDelete(deleted, "WSP6");
        int sid = workSessionService.getWorkSessionId();
        assertThat(workSessionService.getElementsForWorkSession(sid)).extracting(WorkSessionElement::getOperation)
                .containsExactlyInAnyOrder(MpOperation.UPDATE, MpOperation.DELETE);

        // Reverting every element of the session must undo both the UPDATE and the DELETE.
        mppFacade.revertSessionElements(workSessionService.getElementsForWorkSession(sid), "WSP6");

        assertThat(workSessionService.countElementsForWorkSession(sid)).isZero();
        assertThat(paramCacheManager.get(copy)).isNull();
        // The deletion was also held in the cache's session state, and the revert must clear it
        // there too.
        assertThat(paramCacheManager.getSession(sid).getParamsToDelete()).isEmpty();
        // After the revert the provider resolves both codes to the published ids.
        assertThat(parameterizationProvider.getParameter("ws_w6_edit", "WSP6").getId()).isEqualTo(edited);
        assertThat(parameterizationProvider.getParameter("ws_w6_del", "WSP6").getId()).isEqualTo(deleted);
    }

    @Test
    void browsingSortsByRegionVersionAndFiltersByDates() {
        signIn("ws_w2s", "WSP2");
        // The region is saved and then read back by code so it carries an id for getRegionVersion.
        RegionDto region = new RegionDto("WSW2R");
        region.setProfileCode("WSP2");
        regionService.save(region);
        region = regionService.getByCode("WSW2R", "WSP2");
        FunctionDto regional = new FunctionDto(0, "ws_w2s_reg", FunctionType.RHINO.code());
        RhinoFunctionDto impl = new RhinoFunctionDto("ws_w2s_reg");
        impl.setBody("return 1;");
        regional.setImpl(impl);
        regional.setProfileCode("WSP2");
        regional.setRegion(region);
        // Uses the region's first version as the function's region version.
        regional.setRegionVersion(regionService.getRegionVersion(region.getId()).get(0));
        functionManager.createOrUpdateFunction(regional, "WSP2");
        newFunction(functionManager, "ws_w2s_plain", "return 2;", "WSP2");
        int sid = workSessionService.getWorkSessionId();

        // Sorts by regionVersion descending over one regional and one plain element. The region
        // column reads "code/number" for the regional one and null for the plain one.
        Page<WorkSessionElement> byRegion = workSessionService.findWorkSessionElementsBy(sid, FindWorkSessionElementsByFilter.EMPTY,
                PageRequest.of(0, 10, Sort.by(Sort.Direction.DESC, "regionVersion")));
        assertThat(byRegion.getTotalElements()).isEqualTo(2);
        assertThat(byRegion.getContent()).extracting(WorkSessionElement::getRegion)
                .containsExactlyInAnyOrder("WSW2R/" + regional.getRegionVersion().getNumber(), null);

        // now is taken after the session started. A window from now minus five minutes to now plus
        // one minute therefore contains the start date, while a start bound of now plus one minute
        // excludes it.
        LocalDateTime now = LocalDateTime.now();
        assertThat(workSessionService.findWorkSessionsBy(FindWorkSessionsByFilter.builder().userName("ws_w2s")
                .startDateFrom(now.minusMinutes(5)).startDateTo(now.plusMinutes(1)).build(), PageRequest.of(0, 10)))
                .extracting(WorkSession::getId).containsExactly(sid);
        assertThat(workSessionService.findWorkSessionsBy(FindWorkSessionsByFilter.builder().userName("ws_w2s")
                .startDateFrom(now.plusMinutes(1)).build(), PageRequest.of(0, 10))).isEmpty();
        // The open session is not matched by an endDateTo bound, even one set in the future.
        assertThat(workSessionService.findWorkSessionsBy(FindWorkSessionsByFilter.builder().userName("ws_w2s")
                .endDateTo(now.plusMinutes(1)).build(), PageRequest.of(0, 10))).isEmpty();
    }
}
