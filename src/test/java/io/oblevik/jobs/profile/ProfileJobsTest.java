/*
 * Tests domain profiles: creating, renaming and configuring them, and deleting one only when
 * nothing uses it. Other tests remove a profile together with its parameters, functions, regions
 * and context types, and move a session parameter or function to another profile. The helpers
 * parameter, function and region build, for a given profile, a parameter with one input and one
 * output, a rhino function returning 1, and a saved region. After publish, the tests wait up to 30
 * seconds with Awaitility, or through awaitCachedHead, until the head flag reads as expected
 * before acting.
 */
package io.oblevik.jobs.profile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.service.FunctionCrudService;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.domain.exception.DomainProfileExistsException;
import io.oblevik.core.mp.service.domain.exception.UsedDomainProfileException;
import io.oblevik.core.mp.service.profile.ProfileRemoveService;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.jobs.domain.DomainJobSupport;

import java.time.Duration;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Pr1–Pr3: managing, deleting profiles and moving elements between them. */
class ProfileJobsTest extends DomainJobSupport {

    @Autowired
    ProfileRemoveService profileRemoveService;
    @Autowired
    RegionService regionService;
    @Autowired
    ContextTypesDefinitionService contextService;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    MpCrudService2 crudService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionCrudService functionCrudService;

    /**
     * Builds an unsaved definition with input level in1 on property product and output level out1.
     * The code also serves as the label.
     */
    private static ParameterDto parameter(String code) {
        ParameterDto p = new ParameterDto();
        p.setCode(code);
        p.setLabel(code);
        p.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("product").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "number", null).build());
        return p;
    }

    /**
     * Builds an unsaved rhino function with argument ctx and body return 1; bound to the given
     * profile. createOrUpdateFunction then stores it and returns its id.
     */
    private static FunctionDto function(String code, String profile) {
        FunctionDto f = new FunctionDto(0, code, "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setArguments("ctx");
        impl.setBody("return 1;");
        f.setImpl(impl);
        f.setProfileCode(profile);
        return f;
    }

    /**
     * Saves the region at once, unlike the two builders above, which return DTOs for the caller to
     * store.
     */
    private void region(String code, String profile) {
        RegionDto dto = new RegionDto(code);
        dto.setProfileCode(profile);
        regionService.save(dto);
    }

    @Test
    void pr1_createsRenamesAndConfiguresProfile() {
        signIn("dom-pr1", "DOM_PR1");
        profileService.save(new DomainProfileDto("DOM_PR1_OLD", "old one", 0));
        assertThat(profileService.getAll()).extracting(DomainProfileDto::getCode).contains("DOM_PR1_OLD");
        // Saving a second profile with an existing code throws DomainProfileExistsException
        // instead of overwriting the first.
        assertThatThrownBy(() -> profileService.save(new DomainProfileDto("DOM_PR1_OLD", "again", 0)))
                .isInstanceOf(DomainProfileExistsException.class);

        // updateExistingProfile takes the new DTO and the old code. Afterwards the old code no
        // longer exists, the new code carries the new description, and it is among the profiles
        // the user may use.
        profileService.updateExistingProfile(new DomainProfileDto("DOM_PR1_NEW", "renamed", 0), "DOM_PR1_OLD");
        assertThat(profileService.exists("DOM_PR1_OLD")).isFalse();
        assertThat(profileService.findByCode("DOM_PR1_NEW").getDescription()).isEqualTo("renamed");
        assertThat(profileService.getAllUserAllowedProfiles()).extracting(DomainProfileDto::getCode).contains("DOM_PR1_NEW");

        DomainProfileDto config = new DomainProfileDto("DOM_PR1_NEW", "configured", 0);
        config.setDefaultTag("PR1TAG");
        config.setAddTagAutomaticallyToNewParameters(true);
        config.setUseTagToFilterFunctions(true);
        // Only the flags set here read back true. addTagAutomaticallyToNewFunctions was never set,
        // and it reads back false.
        profileService.updateProfileConfiguration(config, "DOM_PR1_NEW");
        DomainProfileDto stored = profileService.findConfigurationDetailsFor("DOM_PR1_NEW").orElseThrow();
        assertThat(stored.getDefaultTag()).isEqualTo("PR1TAG");
        assertThat(stored.isAddTagAutomaticallyToNewParameters()).isTrue();
        assertThat(stored.isUseTagToFilterFunctions()).isTrue();
        assertThat(stored.isAddTagAutomaticallyToNewFunctions()).isFalse();
    }

    @Test
    void pr2_deletesOnlyUnusedProfile() {
        signIn("dom-pr2u", "DOM_PR2U");
        profileService.save(new DomainProfileDto("DOM_PR2_EMPTY", "empty", 0));
        region("PR2U", "DOM_PR2U");

        // The region saved above makes DOM_PR2U used, so deleting it throws
        // UsedDomainProfileException and the profile remains. The empty profile is then deleted.
        assertThatThrownBy(() -> profileService.deleteProfileIfNotUsedOrThrow("DOM_PR2U"))
                .isInstanceOf(UsedDomainProfileException.class);
        assertThat(profileService.exists("DOM_PR2U")).isTrue();
        profileService.deleteProfileIfNotUsedOrThrow("DOM_PR2_EMPTY");
        assertThat(profileService.exists("DOM_PR2_EMPTY")).isFalse();
    }

    @Test
    void pr2_removesProfileWithEverythingInIt() {
        signIn("dom-pr2", "DOM_PR2");
        int pid = parameterManager.createParameter(parameter("dom.pr2.param"), "DOM_PR2").getId();
        element("pr2elem", rootCollection("PR2", "DOM_PR2").getId(), null, null, "DOM_PR2");
        int fid = functionManager.createOrUpdateFunction(function("domPr2Fn", "DOM_PR2"), "DOM_PR2");
        // The parameter and the function are published, and the test waits until both are heads,
        // so the removal acts on published elements.
        publish();
        awaitCachedHead(pid, true);
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> functionManager.getFunction(fid).isHead());
        // A region and a model context type are added as well, so the removal is checked against
        // each kind of element the profile holds.
        region("PR2", "DOM_PR2");
        ContextTypeDto ctx = new ContextTypeDto();
        ctx.setName("pr2Context");
        ctx.setContextModel(true);
        contextService.defineType("DOM_PR2", ctx);

        // One call removes the profile and everything in it; the asserts below check each kind in
        // turn.
        profileRemoveService.removeProfileWithAllRelatedElements("DOM_PR2");

        assertThat(profileService.exists("DOM_PR2")).isFalse();
        assertThat(regionService.getByCode("PR2", "DOM_PR2")).isNull();
        assertThat(contextService.getAllTypes("DOM_PR2")).isEmpty();
        assertThat(typeService.getTypesForProfile("DOM_PR2")).isEmpty();
        // the parameter was deleted through a published session: no longer a head
        Awaitility.await().atMost(Duration.ofSeconds(30))
                .until(() -> paramCacheManager.get(pid) == null || !paramCacheManager.get(pid).isHead());
        // The function is checked the same way: either gone from the lookup or no longer a head.
        Awaitility.await().atMost(Duration.ofSeconds(30))
                .until(() -> functionManager.getFunction(fid) == null || !functionManager.getFunction(fid).isHead());
    }

    @Test
    void pr3_movesSessionParameterAndFunctionToAnotherProfile() {
        signIn("dom-pr3", "DOM_PR3");
        profileService.save(new DomainProfileDto("DOM_PR3_B", "target", 0));
        int pid = parameterManager.createParameter(parameter("dom.pr3.param"), "DOM_PR3").getId();

        // Moving an unpublished session parameter changes both the cached parameter and its
        // session element to the target profile.
        crudService.changeParameterProfile(pid, "DOM_PR3_B");
        assertThat(paramCacheManager.get(pid).getProfileCode()).isEqualTo("DOM_PR3_B");
        assertThat(workSessionService.findElement(MpElementType.PARAMETER, pid).getProfileCode()).isEqualTo("DOM_PR3_B");

        int fid = functionManager.createOrUpdateFunction(function("domPr3Fn", "DOM_PR3"), "DOM_PR3");
        // Functions move through FunctionCrudService with the same id and target-code arguments.
        functionCrudService.changeFunctionProfile(fid, "DOM_PR3_B");
        assertThat(functionManager.getFunction(fid).getProfileCode()).isEqualTo("DOM_PR3_B");
    }

    @Test
    void pr3_refusesToMovePublishedParameter() {
        signIn("dom-pr3h", "DOM_PR3H");
        int pid = parameterManager.createParameter(parameter("dom.pr3h.param"), "DOM_PR3H").getId();
        publish();
        awaitCachedHead(pid, true);
        // Once published, the parameter cannot be moved. The call throws, and its cached profile
        // stays DOM_PR3H.
        assertThatThrownBy(() -> crudService.changeParameterProfile(pid, "DOM_PR3")).isInstanceOf(RuntimeException.class);
        assertThat(paramCacheManager.get(pid).getProfileCode()).isEqualTo("DOM_PR3H");
    }
}
