/*
 * Integration tests that drive the region services end to end. Each test signs in under its own
 * user and profile, creates a region with region(), and derives versions with firstVersion and
 * secondVersion. It then attaches domain elements or functions and checks version numbering,
 * lookups, edit locks, removal, cloning, assignment, schedules and the per-user version choice.
 * signIn, element, rootCollection, publish, awaitCachedHead and the workSessionService,
 * elementService and mppFacade members come from DomainJobSupport. Each test uses a different
 * profile code, so exact assertions such as containsExactly on getAllRegions see only that test's
 * data.
 */
package io.oblevik.jobs.region;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.oblevik.core.imports.function.FunctionValidator;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionMyViewDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionEditionValidationResult;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.facade.task.CloneRegionVersionTask;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.region.ForcedVersionRemovingController;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.region.RegionVersionRemovingController;
import io.oblevik.core.mp.service.region.RegionVersionService;
import io.oblevik.core.mp.service.region.RegionVersionComparator;
import io.oblevik.core.mp.service.region.RegionVersionStatistics;
import io.oblevik.core.mp.service.region.version.user.UserRegionVersionProvider;
import io.oblevik.core.mp.service.util.LoggingProgressListener;
import io.oblevik.core.mp.service.util.ProcessProgressListener;
import io.oblevik.core.mp.service.worksession.ProcessHandler;
import io.oblevik.jobs.domain.DomainJobSupport;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.service.FunctionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** R1–R6: regions, versions, removal, cloning, assignment, schedules and the personal view. */
class RegionJobsTest extends DomainJobSupport {

    /**
     * Services under test, injected from the Spring context that DomainJobSupport sets up.
     */
    @Autowired
    RegionService regionService;
    @Autowired
    RegionVersionService regionVersionService;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    UserRegionVersionProvider userRegionVersionProvider;
    @Autowired
    RegionVersionComparator regionVersionComparator;
    @Autowired
    FunctionValidator functionValidator;

    /**
     * Saves a new region in the given profile, then reads it back by code and profile, so the
     * caller holds the stored region with its id, which firstVersion and the version services
     * need.
     */
    private RegionDto region(String code, String profile) {
        RegionDto dto = new RegionDto(code);
        dto.setProfileCode(profile);
        dto.setDescription(code + " region");
        regionService.save(dto);
        return regionService.getByCode(code, profile);
    }

    /**
     * Builds an unsaved Rhino function with id 0, one argument "ctx" and a constant body. Callers
     * may attach a region and version, then either save it through createOrUpdateFunction or pass
     * it straight to the validator.
     */
    private static FunctionDto rhino(String code, String profile) {
        FunctionDto f = new FunctionDto(0, code, "rhino");
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setArguments("ctx");
        impl.setBody("return 1;");
        f.setImpl(impl);
        f.setProfileCode(profile);
        return f;
    }

    private RegionVersionDto firstVersion(RegionDto region) {
        // Takes index 0 of the region's version list; a fresh region holds only version "1", which
        // is active, as r1 asserts.
        return regionService.getRegionVersion(region.getId()).get(0);
    }

    /** A second, inactive version "2" of the region. */
    private RegionVersionDto secondVersion(RegionDto region) {
        RegionVersionDto v1 = firstVersion(region);
        // The number comes from getNumberOfNewVersion, so for a freshly created region it is "2";
        // the false argument leaves it inactive, as r1 checks.
        return regionVersionService.createRegionVersion(v1, regionService.getNumberOfNewVersion(v1.getId()), false);
    }

    /**
     * Covers region creation, automatic numbering of versions, failure on an unknown region and
     * the description update.
     */
    @Test
    void r1_createsRegionAndNumbersItsVersions() {
        signIn("dom-r1", "DOM_R1");
        RegionDto region = region("R1A", "DOM_R1");
        RegionVersionDto v1 = firstVersion(region);

        // The null second argument is passed as it stands; the profile alone limits the result to
        // this test's region.
        assertThat(regionService.getAllRegions("DOM_R1", null)).extracting(RegionDto::getCode).containsExactly("R1A");
        assertThat(v1.getNumber()).isEqualTo("1");
        assertThat(v1.isActive()).isTrue();
        // With only version "1" present, the next free number is "2".
        assertThat(regionService.getNumberOfNewVersion(v1.getId())).isEqualTo("2");

        RegionVersionDto v2 = regionVersionService.createRegionVersion(v1, "2", false);
        assertThat(regionVersionService.findRegionVersions(List.of(v2.getId())))
                .singleElement().satisfies(v -> {
                    assertThat(v.getNumber()).isEqualTo("2");
                    assertThat(v.isActive()).isFalse();
                    assertThat(v.getRegionCode()).isEqualTo("R1A");
                });
        // Once "2" exists it counts as used and "3" does not, so the next proposed number moves on
        // to "3".
        assertThat(regionService.isNumberNotUsed(v1.getId(), "2")).isFalse();
        assertThat(regionService.isNumberNotUsed(v1.getId(), "3")).isTrue();
        assertThat(regionService.getNumberOfNewVersion(v1.getId())).isEqualTo("3");
        // A newly created version holds no objects.
        assertThat(regionService.countObjectsInVersion(v2.getId())).isZero();

        // Region id -5 matches no stored region, so creation has to fail with a "Region not found"
        // message.
        RegionVersionDto unknown = new RegionVersionDto();
        unknown.setRegionId(-5);
        assertThatThrownBy(() -> regionVersionService.createRegionVersion(unknown, "9", false))
                .hasMessageContaining("Region not found");

        // The update is addressed by code and profile and is checked with a fresh read rather than
        // the earlier DTO.
        regionService.updateDescription("R1A", "DOM_R1", "changed");
        assertThat(regionService.getByCode("R1A", "DOM_R1").getDescription()).isEqualTo("changed");
    }

    @Test
    void r1_looksUpVersionsInTheCallersArgumentOrder() {
        signIn("dom-r1o", "DOM_R1O");
        RegionDto region = region("R1O", "DOM_R1O");
        // v2 is inactive, so lookups by region and profile below return the active version "1",
        // while lookup by number reaches v2.
        RegionVersionDto v2 = secondVersion(region);

        // ParameterManagerImpl: findVersionBy(regionCode, profileCode) = the active version there
        assertThat(regionService.findVersionBy("R1O", "DOM_R1O").getNumber()).isEqualTo("1");
        // DomainElementImportHelper: findExistingVersionBy(profile, regionCode, versionNumber)
        assertThat(regionService.findExistingVersionBy("DOM_R1O", "R1O", "2").getId()).isEqualTo(v2.getId());
        // Region codes are scoped to a profile: the same code and number under DOM_R1 resolve to
        // nothing.
        assertThat(regionService.findExistingVersionBy("DOM_R1", "R1O", "2")).isNull();
        // MpCrudService2Impl / FunctionManagerImpl: findVersionForCurrentProfileBy(regionCode, profileCode)
        assertThat(regionService.findVersionForCurrentProfileBy("R1O", "DOM_R1O").getNumber()).isEqualTo("1");
    }

    @Test
    void r1_blocksEditingInVersionsWithEditionDisabled() {
        signIn("dom-r1e", "DOM_R1E");
        RegionDto region = region("R1E", "DOM_R1E");
        RegionVersionDto v1 = firstVersion(region);
        // A version built by hand with editing disabled and imported directly; importRegionVersion
        // returns the new version's id.
        RegionVersionDto locked = new RegionVersionDto();
        locked.setRegionId(region.getId());
        locked.setNumber("2");
        locked.setEditionDisable(true);
        int v2 = regionService.importRegionVersion(locked);
        // Creating an element in the locked version puts it into the current work session, which
        // the edition check inspects.
        element("r1eelem", rootCollection("R1E", "DOM_R1E").getId(), null, v2, "DOM_R1E");

        // The listing without disabled versions drops "2" and keeps only "1".
        assertThat(regionVersionService.getRegionVersionWithoutDisabled(region.getId()))
                .extracting(RegionVersionDto::getNumber).containsExactly("1");
        // The check over the work session reports each locked version as "code/number", here
        // "R1E/2", together with an HTML message.
        RegionVersionEditionValidationResult result =
                regionVersionService.isRegionVersionEditionDisabled(workSessionService.getWorkSession(false).getId());
        assertThat(result.isValid()).isFalse();
        assertThat(result.getEditionDisabled()).containsExactly("R1E/2");
        assertThat(result.getHtmlError()).isEqualTo("Editing is blocked in region versions [R1E/2]<br>");
        // Versions of one region compare as the same region; id -1 matches no version, so the
        // result is false.
        assertThat(regionVersionComparator.isTheSameRegion(v1.getId(), v2)).isTrue();
        assertThat(regionVersionComparator.isTheSameRegion(v1.getId(), -1)).isFalse();
    }

    @Test
    void r1_functionImportCheckFindsExistingVersion() {
        signIn("dom-r1f", "DOM_R1F");
        RegionDto region = region("R1F", "DOM_R1F");
        FunctionDto f = rhino("domR1Fn", "DOM_R1F");
        f.setRegion(region);
        // Only the number is set on a bare version DTO; the validator resolves it from profile,
        // region code and that number.
        RegionVersionDto number = new RegionVersionDto();
        number.setNumber("1");
        f.setRegionVersion(number);

        // FunctionValidator asks findExistingVersionBy(profile, regionCode, versionNumber)
        assertThat(functionValidator.validate(f, new FunctionValidator.Configuration().withAllValidations(), "DOM_R1F")
                .getMessages()).isEmpty();
        // No version "7" exists in R1F, so the same function now fails validation.
        number.setNumber("7");
        assertThat(functionValidator.validate(f, new FunctionValidator.Configuration().withAllValidations(), "DOM_R1F")
                .isNotValid()).isTrue();
    }

    /** Records what it was asked and answers as told. */
    private static class AskingController implements RegionVersionRemovingController {
        final boolean answer;
        /**
         * Statistics from every makeDecision call are accumulated here for the assertions.
         */
        final List<RegionVersionStatistics> asked = new ArrayList<>();
        /**
         * Set by the service through setProcessHandler; makeDecision relies on that call having
         * come first.
         */
        ProcessHandler handler;

        AskingController(boolean answer) {
            this.answer = answer;
        }

        @Override public void interruptionReason(String reason) { }
        /**
         * Answers inside the callback: true lets removal go on, false stops it and leaves the
         * version in place, as r2 shows.
         */
        @Override public void makeDecision(List<RegionVersionStatistics> statistics) {
            asked.addAll(statistics);
            handler.handleProcess(answer);
        }
        @Override public void setProcessHandler(ProcessHandler handler) { this.handler = handler; }
        /**
         * Each call returns a new logging listener.
         */
        @Override public ProcessProgressListener getProgressListener() { return new LoggingProgressListener(); }
        @Override public void processRemove() { }
    }

    @Test
    void r2_removingVersionInUseLetsTheControllerDecide() {
        signIn("dom-r2", "DOM_R2");
        RegionDto region = region("R2A", "DOM_R2");
        RegionVersionDto v2 = secondVersion(region);
        // An element in v2 makes the version in use, so removal has to consult the controller.
        element("r2elem", rootCollection("R2", "DOM_R2").getId(), null, v2.getId(), "DOM_R2");

        AskingController declining = new AskingController(false);
        // After declining, the controller was asked once, about version "2" holding one domain
        // element, and both the version and its element remain.
        regionService.removeVersionBy(v2.getId(), "DOM_R2", declining);
        assertThat(declining.asked).singleElement().satisfies(s -> {
            assertThat(s.getVersionNumber()).isEqualTo("2");
            assertThat(s.getDomainElements()).isEqualTo(1);
        });
        assertThat(regionService.getRegionVersion(region.getId())).extracting(RegionVersionDto::getNumber).containsExactly("1", "2");
        assertThat(regionService.countObjectsInVersion(v2.getId())).isEqualTo(1);

        // A controller that accepts lets removal delete version "2" together with its element.
        regionService.removeVersionBy(v2.getId(), "DOM_R2", new AskingController(true));
        assertThat(regionService.getRegionVersion(region.getId())).extracting(RegionVersionDto::getNumber).containsExactly("1");
        assertThat(regionService.countObjectsInVersion(v2.getId())).isZero();
    }

    @Test
    void r2_removesRegionWithVersionsWithoutController() {
        signIn("dom-r2r", "DOM_R2R");
        RegionDto region = region("R2R", "DOM_R2R");
        RegionVersionDto v2 = secondVersion(region);
        element("r2relem", rootCollection("R2R", "DOM_R2R").getId(), null, v2.getId(), "DOM_R2R");

        // The region counts as used because v2 holds an element.
        assertThat(regionService.isRegionUsed(region.getId(), "DOM_R2R")).isTrue();
        // With a null controller nothing is asked: the region, its versions and the attached
        // element are all removed.
        regionService.removeRegionWithAttachedElements(region.getId(), "DOM_R2R", null);

        assertThat(regionService.getByCode("R2R", "DOM_R2R")).isNull();
        assertThat(regionService.getRegionVersion(region.getId())).isEmpty();
        assertThat(regionService.countObjectsInVersion(v2.getId())).isZero();
    }

    @Test
    void r3_clonesVersionWithItsParameters() {
        signIn("dom-r3", "DOM_R3");
        RegionDto region = region("R3A", "DOM_R3");
        RegionVersionDto v1 = firstVersion(region);
        // One string input level mapped to the property "product" and one number output level,
        // bound to v1 of the region.
        ParameterDto p = new ParameterDto();
        p.setCode("dom.r3.param");
        p.setLabel("dom.r3.param");
        p.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("product").build());
        p.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "number", null).build());
        p.setRegion(region);
        p.setRegionVersion(v1);
        int pid = parameterManager.createParameter(p, "DOM_R3").getId();
        FunctionDto f = rhino("domR3Fn", "DOM_R3");
        f.setRegion(region);
        f.setRegionVersion(v1);
        int fid = functionManager.createOrUpdateFunction(f, "DOM_R3");
        element("r3elem", rootCollection("R3", "DOM_R3").getId(), null, v1.getId(), "DOM_R3");
        // Publishing, then waiting until both the parameter and the function are head, means the
        // clone starts only after they are published; the function wait polls for up to 30
        // seconds.
        publish();
        awaitCachedHead(pid, true);
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> functionManager.getFunction(fid).isHead());

        // The facade prepares a task describing the copy of v1. The assertions right after
        // submitToCopyRegionVersion expect the copy to be complete when that call returns.
        CloneRegionVersionTask task = mppFacade.cloneRegionVersion(v1, null, "DOM_R3");
        regionService.submitToCopyRegionVersion(task, null, "DOM_R3");

        // The target takes the next free number, "2", and appears after "1" in the version list.
        assertThat(task.getTargetVersion().getNumber()).isEqualTo("2");
        assertThat(regionService.getRegionVersion(region.getId())).extracting(RegionVersionDto::getNumber).containsExactly("1", "2");
        assertThat(task.getTargetParameters()).singleElement().satisfies(t -> {
            assertThat(t.getCode()).isEqualTo("dom.r3.param");
            assertThat(t.getRegionVersionId()).isEqualTo(task.getTargetVersion().getId());
        });
        // functions and domain objects of the version are copied too
        assertThat(workSessionService.getWorkSession(false).findElements(MpElementType.FUNCTION, MpOperation.CREATE, "domR3Fn"))
                .extracting(WorkSessionElement::getRegionVersionId).containsExactly(task.getTargetVersion().getId());
        assertThat(elementService.countByRegionVersion(task.getTargetVersion().getId())).isEqualTo(1);
    }

    @Test
    void r4_assignsDomainElementToVersions() {
        signIn("dom-r4", "DOM_R4");
        RegionDto region = region("R4A", "DOM_R4");
        RegionVersionDto v1 = firstVersion(region);
        RegionVersionDto v2 = secondVersion(region);
        // The element starts with no version and is published, so the attach below is what places
        // it in both versions.
        DomainElementDto e = element("r4elem", rootCollection("R4", "DOM_R4").getId(), null, null, "DOM_R4");
        publish();

        regionVersionService.attachElementsToVersions(MpElementType.DOMAIN_OBJECT, List.of(e.getId()),
                List.of(v1.getId(), v2.getId()), null, "DOM_R4");

        // After the attach, each of the two versions counts the element once.
        assertThat(elementService.countByRegionVersion(v1.getId())).isEqualTo(1);
        assertThat(elementService.countByRegionVersion(v2.getId())).isEqualTo(1);
    }

    @Test
    void r4_assignsRegionlessFunctionToVersions() {
        signIn("dom-r4f", "DOM_R4F");
        RegionDto region = region("R4F", "DOM_R4F");
        RegionVersionDto v1 = firstVersion(region);
        RegionVersionDto v2 = secondVersion(region);
        // The function has no region or version.
        int fid = functionManager.createOrUpdateFunction(rhino("domR4Fn", "DOM_R4F"), "DOM_R4F");
        publish();
        // getFunction is checked for null before isHead while the published function may not be
        // visible yet.
        Awaitility.await().atMost(Duration.ofSeconds(30)).until(() -> functionManager.getFunction(fid) != null
                && functionManager.getFunction(fid).isHead());

        // Versions are passed as v2 then v1; the CREATE assertion below ignores order.
        regionVersionService.attachElementsToVersions(MpElementType.FUNCTION, List.of(fid),
                List.of(v2.getId(), v1.getId()), null, "DOM_R4F");

        // Attaching a regionless function shows in the work session as one DELETE of the original,
        // with base id fid, and one CREATE per target version.
        WorkSession session = workSessionService.getWorkSession(false);
        assertThat(session.findElements(MpElementType.FUNCTION, MpOperation.DELETE, "domR4Fn"))
                .extracting(WorkSessionElement::getBaseElementId).containsExactly(fid);
        assertThat(session.findElements(MpElementType.FUNCTION, MpOperation.CREATE, "domR4Fn"))
                .extracting(WorkSessionElement::getRegionVersionId).containsExactlyInAnyOrder(v1.getId(), v2.getId());
    }

    @Test
    void r5_scheduleSwitchesTheSystemVersion() {
        signIn("dom-r5", "DOM_R5");
        RegionDto region = region("R5A", "DOM_R5");
        RegionVersionDto v2 = secondVersion(region);

        RegionVersionScheduleDto schedule = new RegionVersionScheduleDto();
        schedule.setRegionVersionId(v2.getId());
        // Valid from one minute ago, so this schedule is already due.
        schedule.setValidFrom(new Date(System.currentTimeMillis() - 60_000));
        regionService.saveSchedule(schedule);
        assertThat(regionService.getRegionSchedule(region.getId())).singleElement()
                .satisfies(s -> assertThat(s.getRegionVersionId()).isEqualTo(v2.getId()));

        RegionVersionScheduleDto future = new RegionVersionScheduleDto();
        future.setRegionVersionId(firstVersion(region).getId());
        // Valid from one hour ahead, so this schedule for version 1 is not yet due.
        future.setValidFrom(new Date(System.currentTimeMillis() + 3_600_000));
        regionService.saveSchedule(future);

        // Applying schedules activates v2, whose start has passed, and leaves the future schedule
        // for version 1 unapplied.
        regionService.updateSystemVersions();
        assertThat(regionService.findVersionBy("R5A", "DOM_R5").getNumber()).isEqualTo("2");
        regionService.deleteSchedule(future.getId(), region.getId());

        // With both schedules deleted the region has none left, and activation below is done by
        // hand.
        regionService.deleteSchedule(schedule.getId(), region.getId());
        assertThat(regionService.getRegionSchedule(region.getId())).isEmpty();
        // Addressed by region code and version number alone, without a profile.
        regionService.setActiveVersion("R5A", "1");
        assertThat(regionService.findVersionBy("R5A", "DOM_R5").getNumber()).isEqualTo("1");
    }

    @Test
    void r6_userPicksOwnVersionAndFallsBackToSystemOne() {
        signIn("dom-r6", "DOM_R6");
        RegionDto region = region("R6A", "DOM_R6");
        RegionVersionDto v2 = secondVersion(region);

        // Records v2 as the current user's choice; the view shows it as the switched version while
        // the visible version stays the system one, "1".
        regionService.selectVersion(v2);
        assertThat(regionService.getAllRegionsMyView("DOM_R6")).singleElement().satisfies(v -> {
            assertThat(v.getSwitchedVersion()).isEqualTo("2");
            assertThat(v.getVisibleVersion()).isEqualTo("1");
        });
        assertThat(regionService.getUserActiveVersions("DOM_R6")).extracting(RegionVersionDto::getNumber).containsExactly("2");
        // The user's choice now differs from the system version.
        assertThat(regionService.isNotSystemVersionForCurrentUser("R6A")).isTrue();
        assertThat(userRegionVersionProvider.getUserRegionVersionsIdForCurrentUser("DOM_R6")).containsExactly(v2.getId());

        // Dropping the user's choice returns the switched version, the active versions and the
        // version ids all to version "1".
        regionService.resetToSystemVersionForCurrentUser();
        assertThat(regionService.getAllRegionsMyView("DOM_R6")).extracting(RegionMyViewDto::getSwitchedVersion).containsExactly("1");
        assertThat(regionService.getUserActiveVersions("DOM_R6")).extracting(RegionVersionDto::getNumber).containsExactly("1");
        assertThat(userRegionVersionProvider.getUserRegionVersionsIdForCurrentUser("DOM_R6")).containsExactly(firstVersion(region).getId());
    }
}
