/*
 * Integration tests that create parameters through the parameter manager, publish the work
 * session, and then check what the search service and the parameterization lookups return for one
 * profile. `definition` builds a minimal parameter, `create` stores it under a profile, and
 * `publish` publishes the current work session and then runs the watcher in the same thread. Each
 * test signs in first, because the creates, the session copies and the lookups run as the
 * signed-in user and profile. Published parameters and ones that only exist in the session are
 * mixed on purpose, so every search is checked against both kinds.
 */
package io.oblevik.jobs.search;

import io.oblevik.JobTestSupport;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.service.MpService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.region.RegionVersionService;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.parameterization.ParameterizationService;
import io.oblevik.core.mp.service.perspective.ParameterizationProvider;
import io.oblevik.core.mp.service.search.ParamSearchService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.watcher.ParamWatcher;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Se1 (find parameters) and Se4 (what the user sees: session copy over head).
 */
class ParameterSearchJobTest extends JobTestSupport {

    @Autowired
    ParameterManager parameterManager;
    @Autowired
    MpCrudService2 crudService;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    ParamWatcher paramWatcher;
    @Autowired
    ParamSearchService paramSearchService;
    @Autowired
    MpService mpService;
    @Autowired
    ParameterizationProvider parameterizationProvider;
    @Autowired
    ParameterizationService<ParameterDto> parameterService;
    @Autowired
    RegionService regionService;
    @Autowired
    RegionVersionService regionVersionService;

    /**
     * Builds a parameter whose code is also its label, with one string input level bound to the
     * "product" property and one string output level. Each tag becomes one category; with no tags
     * the parameter has no categories.
     */
    static ParameterDto definition(String code, String... tags) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        p.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("product").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "string", null).build());
        for (String tag : tags) {
            TagDto t = new TagDto();
            t.setName(tag);
            p.addCategory(t);
        }
        return p;
    }

    /**
     * Returns the DTO the manager hands back, which the tests use for its id.
     */
    ParameterDto create(String profile, String code, String... tags) {
        return parameterManager.createParameter(definition(code, tags), profile);
    }

    /**
     * The watcher is called right after publishing, so the published head is picked up before the
     * next assertion reads it.
     */
    void publish(String profile) {
        mppFacade.publishWorkSession(profile, workSessionService.getWorkSessionId(), null);
        paramWatcher.watch();
    }

    /**
     * Keeps the order of the list, so `containsExactly` on the result also checks the order the
     * search returned.
     */
    static List<String> codes(List<ParameterDto> parameters) {
        return parameters.stream().map(ParameterDto::getCode).toList();
    }

    @Test
    void findsByNameTagSessionChangeAndPublication() {
        signIn("se1", "SEP1");
        // One second earlier than now, so the last-update filter below still includes parameters
        // created in this test.
        Date start = new Date(System.currentTimeMillis() - 1000);
        // Only this parameter is published; the two created after the publish exist only in the
        // work session.
        create("SEP1", "se1_alpha_one", "SE1TAG");
        publish("SEP1");
        create("SEP1", "se1_alpha_two");
        create("SEP1", "se1_beta");

        PageRequest page = PageRequest.of(0, 10);
        // The text matches both alpha parameters, one published and one session-only, and they
        // come back in code order.
        assertThat(codes(paramSearchService.find(new ParamFilter("se1_alpha"), page, "SEP1")))
                .containsExactly("se1_alpha_one", "se1_alpha_two");
        // The term prefixed with a minus excludes matches: "se1_" finds three parameters, and
        // dropping se1_beta leaves 2.
        assertThat(paramSearchService.count(new ParamFilter("se1_ -beta"), "SEP1")).isEqualTo(2);
        // Page 1 of size 1 is the second match, se1_alpha_two.
        assertThat(codes(paramSearchService.find(new ParamFilter("se1_alpha"), PageRequest.of(1, 1), "SEP1")))
                .containsExactly("se1_alpha_two");
        // The tag was created as "SE1TAG" and is searched in lower case, so category matching is
        // expected to ignore case.
        assertThat(codes(paramSearchService.find(new ParamFilter("se1_").withCategories("se1tag"), page, "SEP1")))
                .containsExactly("se1_alpha_one");
        // Only the two parameters created after the publish count as changed in the session.
        assertThat(codes(paramSearchService.find(new ParamFilter("se1_").withOnlySessionChanged(true), page, "SEP1")))
                .containsExactly("se1_alpha_two", "se1_beta");
        // With this user and a last-update date from the start of the test, only the published
        // parameter is expected to match.
        assertThat(codes(mpService.findParameters(new ParamFilter("se1_").withUser("se1").withLastUpdateFrom(start), page, "SEP1")))
                .containsExactly("se1_alpha_one");
        // The same text in another profile finds nothing.
        assertThat(paramSearchService.count(new ParamFilter("se1_"), "OTHER_SEP")).isZero();
    }

    @Test
    void userSeesOwnSessionCopyOverHeadOthersSeeHead() {
        signIn("se4_a", "SEP4");
        ParameterDto head = create("SEP4", "se4_p");
        publish("SEP4");
        // Beginning an edit of a published parameter gives a session copy with its own id.
        ParameterDto copy = parameterManager.beginEdit("se4_p", false, "SEP4");
        assertThat(copy.getId()).isNotEqualTo(head.getId());

        // The editing user gets the session copy, both from the provider and from the heads
        // listing below.
        assertThat(parameterizationProvider.getParameter("se4_p", "SEP4").getId()).isEqualTo(copy.getId());
        assertThat(parameterService.getAllHeads(true).filter(p -> p.getCode().equals("se4_p")))
                .extracting(ParameterDto::getId).containsExactly(copy.getId());
        // The plain listing still returns the published head, not the copy.
        assertThat(parameterService.getAll(true, false).filter(p -> p.getCode().equals("se4_p")))
                .extracting(ParameterDto::getId).containsExactly(head.getId());

        // Another user of the same profile sees the published head, and no parameter is found
        // under another profile code.
        signIn("se4_b", "SEP4");
        assertThat(parameterizationProvider.getParameter("se4_p", "SEP4").getId()).isEqualTo(head.getId());
        assertThat(parameterizationProvider.getParameter("se4_p", "NOT_SEP4")).isNull();
    }

    @Test
    void findsParametersOfOneRegionVersion() {
        signIn("se1v", "SEP1V");
        RegionDto region = new RegionDto("SE1R");
        region.setProfileCode("SEP1V");
        // The region is read back by code after saving, so the test works with its stored id.
        regionService.save(region);
        region = regionService.getByCode("SE1R", "SEP1V");
        // The first version of the new region serves as v1; v2 is created from it with the number
        // "2".
        RegionVersionDto v1 = regionService.getRegionVersion(region.getId()).get(0);
        RegionVersionDto v2 = regionVersionService.createRegionVersion(v1, "2", false);
        // Each row pairs a code with a region version, so each parameter belongs to the same
        // region but to a different version.
        for (Object[] spec : new Object[][]{{"se1v_one", v1}, {"se1v_two", v2}}) {
            ParameterDto p = definition((String) spec[0]);
            p.setRegion(region);
            p.setRegionVersion((RegionVersionDto) spec[1]);
            parameterManager.createParameter(p, "SEP1V");
        }
        publish("SEP1V");

        // Searching by region code and version number returns only the parameter attached to that
        // version.
        assertThat(codes(paramSearchService.findAllByVersion("SEP1V", "SE1R", v1.getNumber(), new ParamFilter("se1v"))))
                .containsExactly("se1v_one");
        assertThat(codes(paramSearchService.findAllByVersion("SEP1V", "SE1R", "2", new ParamFilter("se1v"))))
                .containsExactly("se1v_two");
    }
}
