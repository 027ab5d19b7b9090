/*
 * Checks the startup state and the cache-refresh machinery of the Spring context from
 * JobTestSupport. Most tests change a row directly through JDBC or drop an entry from a cache,
 * call one watcher's watch() and then check that the matching cache has caught up, often polling
 * with Awaitility. The caches covered are functions, parameter heads, region versions,
 * work-session delete marks and prepared parameter indexes. Most JDBC changes also set lastUpdate
 * from now() before the watcher runs. Other tests check a cached lookup that stays stale until its
 * cache is cleared, and an engine domain view that picks up a published attribute change with no
 * explicit watcher call.
 */
package io.oblevik.jobs.cache;

import io.oblevik.JobTestSupport;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.RhinoFunctionDto;
import io.oblevik.core.mp.api.dto.region.RegionDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.dao.SessionHelper;
import io.oblevik.core.mp.dao.dto.SimpleSessionFilter;
import io.oblevik.core.mp.facade.MppFacade;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.region.RegionVersionService;
import io.oblevik.core.mp.service.worksession.SessionCacheSynchronizer;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.mp.smartparam.proxy.ParamServiceImpl;
import io.oblevik.core.mp.watcher.FunctionWatcher;
import io.oblevik.core.mp.watcher.ParamWatcher;
import io.oblevik.core.mp.watcher.RefreshWatcher;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.context.Context;
import io.oblevik.core.mp.context.ContextInspector;
import io.oblevik.core.mp.service.MpCrudService2;
import io.oblevik.runtime.engine.core.output.ParamValue;
import java.util.List;
import io.oblevik.core.domain.objects.DomainObjectTypeAttributeValueType;
import io.oblevik.core.domain.objects.TypeNature;
import io.oblevik.core.mp.api.dto.domain.DomainElementAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeActions;
import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeCollectionDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeDto;
import io.oblevik.core.mp.api.dto.domain.DomainTypeValueDto;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.domain.DomainTypeService;
import io.oblevik.core.mp.watcher.SessionWatcher;
import io.oblevik.core.mp.watcher.VersionWatcher;
import io.oblevik.runtime.function.FunctionType;

import java.sql.Timestamp;
import java.time.Duration;
import java.util.Date;
import java.util.Set;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.CacheManager;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Cw1 (start-up), Cw2 (parameter and function watchers), Cw3 (version cache), Cw4 (session cache),
 * Cw6 (short-lived lookup caches).
 */
class CacheAndWatcherJobTest extends JobTestSupport {

    @Autowired
    ParamServiceImpl engineService;
    @Autowired
    FunctionManager functionManager;
    @Autowired
    FunctionCacheManager functionCacheManager;
    @Autowired
    ParamCacheManager paramCacheManager;
    @Autowired
    FunctionWatcher functionWatcher;
    @Autowired
    ParamWatcher paramWatcher;
    @Autowired
    VersionWatcher versionWatcher;
    @Autowired
    SessionWatcher sessionWatcher;
    @Autowired
    VersionCacheManager versionCacheManager;
    @Autowired
    RegionService regionService;
    @Autowired
    RegionVersionService regionVersionService;
    @Autowired
    WorkSessionService workSessionService;
    @Autowired
    SessionCacheSynchronizer sessionCacheSynchronizer;
    @Autowired
    MppFacade mppFacade;
    @Autowired
    SessionHelper sessionHelper;
    @Autowired
    CacheManager cacheManager;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    ParameterManager parameterManager;
    @Autowired
    DomainTypeService domainTypeService;
    @Autowired
    DomainElementService domainElementService;
    @Autowired
    RefreshWatcher refreshWatcher;
    @Autowired
    MpCrudService2 crudService;
    @Autowired
    ContextInspector contextInspector;

    /**
     * Creates a Rhino function in the given profile whose body returns 1, and returns the id from
     * createOrUpdateFunction.
     */
    int function(String code, String profile) {
        FunctionDto f = new FunctionDto(0, code, FunctionType.RHINO.code());
        RhinoFunctionDto impl = new RhinoFunctionDto(code);
        impl.setBody("return 1;");
        f.setImpl(impl);
        f.setProfileCode(profile);
        return functionManager.createOrUpdateFunction(f, profile);
    }

    /** A last-update just after the cached one; never in the future, or the watchers would wait for it. */
    static Timestamp now() throws InterruptedException {
        Thread.sleep(5);
        return new Timestamp(System.currentTimeMillis());
    }

    @Test
    void startupMonitorBuiltEngineLoadedCachesAndStartedWatchers() {
        // SpringContextMonitor.setup names the engine, hands it to the studio's ParamService and,
        // as its last steps, starts the watchers and configures POI before logging
        // "Oblevik Studio is fully initialized"; a failing step is only logged, so the state tells.
        assertThat(engineService.getInstanceName()).isEqualTo("studio-local");
        assertThat(engineService.runtimeConfiguration().getParamCache()).isNotNull();
        assertThat(engineService.runtimeConfiguration().getFunctionCache()).isNotNull();
        assertThat(paramCacheManager.getIndexCache()).isNotNull();
        // Each watcher's private enabled field is read by reflection, and the class name labels
        // any failure.
        for (Object watcher : new Object[]{paramWatcher, functionWatcher, versionWatcher, sessionWatcher}) {
            assertThat(ReflectionTestUtils.getField(watcher, "enabled")).as(watcher.getClass().getSimpleName()).isEqualTo(true);
        }
        // Expects the exact minimum inflate ratio that startup sets in POI's ZipSecureFile, which
        // is static and so shared across the JVM.
        assertThat(ZipSecureFile.getMinInflateRatio()).isEqualTo(0.0000001);
    }

    @Test
    void functionWatcherReloadsChangedRowsAndDropsArchivedOnes() throws Exception {
        signIn("cw2_f", "CWP2");
        int fid = function("cw2_fun", "CWP2");

        // Changes the row only in the database with a newer lastUpdate, so the cache keeps the old
        // description until the watcher reloads it.
        jdbc.update("update HYP_FUNCTION set description = ?, lastUpdate = ? where id = ?", "changed in db", now(), fid);
        functionWatcher.watch();
        // Polls for up to 20 seconds, so the reload may finish after watch() returns.
        Awaitility.await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
                assertThat(functionCacheManager.get(fid).getDescription()).isEqualTo("changed in db"));

        // An archived function is expected to be dropped from the cache, not reloaded.
        jdbc.update("update HYP_FUNCTION set archive = 1, lastUpdate = ? where id = ?", now(), fid);
        functionWatcher.watch();
        Awaitility.await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
                assertThat(functionCacheManager.get(fid)).isNull());
    }

    @Test
    void paramWatcherAddsHeadMissingFromCache() throws Exception {
        signIn("cw2_p", "CWP2");
        ParameterDto definition = new ParameterDto();
        definition.setCode("cw2_par");
        definition.setLabel("cw2_par");
        definition.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).build());
        definition.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "string", null).build());
        int pid = parameterManager.createParameter(definition, "CWP2").getId();
        mppFacade.publishWorkSession("CWP2", workSessionService.getWorkSessionId(), null);
        // Removing the published head from the cache creates the case of a head the cache lacks.
        paramCacheManager.remove(pid);
        assertThat(paramCacheManager.get(pid)).isNull();

        // The newer lastUpdate lets the watcher pick the row up, and it must come back flagged as
        // head.
        jdbc.update("update parameter set lastupdate = ? where id = ?", now(), pid);
        paramWatcher.watch();
        Awaitility.await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> {
            assertThat(paramCacheManager.get(pid)).isNotNull();
            assertThat(paramCacheManager.get(pid).isHead()).isTrue();
        });
    }

    @Test
    void versionWatcherSyncsVersionCacheWithDatabase() {
        signIn("cw3", "CWP3");
        RegionDto region = new RegionDto("CW3R");
        region.setProfileCode("CWP3");
        regionService.save(region);
        // At this point the region's version list holds the version made with the region, used as
        // v1.
        RegionVersionDto v1 = regionService.getRegionVersion(regionService.getByCode("CW3R", "CWP3").getId()).get(0);
        RegionVersionDto v2 = regionVersionService.createRegionVersion(v1, "2", false);
        // With v2 gone from the cache, the lookups below can pass only if the watcher reloads it
        // from the database.
        versionCacheManager.remove(v2.getId());
        assertThat(versionCacheManager.get(v2.getId())).isNull();

        // The checks here follow watch() directly without polling, so this watcher is expected to
        // update the cache before returning.
        versionWatcher.watch();
        assertThat(versionCacheManager.get("CW3R", "2")).isNotNull();
        assertThat(versionCacheManager.get(v2.getId()).getNumber()).isEqualTo("2");

        // Archiving v2 in the database removes it from the cache on the next watch, while v1
        // stays.
        jdbc.update("update regionversion set archive = 1 where id = ?", v2.getId());
        versionWatcher.watch();
        assertThat(versionCacheManager.get(v2.getId())).isNull();
        assertThat(versionCacheManager.get(v1.getId())).isNotNull();
    }

    @Test
    void sessionCacheTakesDeleteMarksAndWatcherRejectsExpiredRemoteSessions() throws Exception {
        signIn("cw4", "CWP4");
        int fid = function("cw4_fun", "CWP4");
        mppFacade.publishWorkSession("CWP4", workSessionService.getWorkSessionId(), null);
        functionManager.markFunctionToDelete(fid);
        // sid is the open session that holds the delete mark made just before.
        int sid = workSessionService.getWorkSessionId();
        // Reverting only in the cache makes the cache disagree with the database, which still
        // holds the mark.
        functionCacheManager.revertDelete(fid, sid);
        assertThat(functionCacheManager.getSession(sid).getFunctionsToDelete()).isEmpty();

        // sync reloads the session from the database, so the mark comes back.
        sessionCacheSynchronizer.sync(sid);
        assertThat(functionCacheManager.getSession(sid).getFunctionsToDelete()).extracting(FunctionDto::getId).containsExactly(fid);

        // a change of the open session seen by the watcher syncs it again
        functionCacheManager.revertDelete(fid, sid);
        jdbc.update("update WorkSession set lastupdate = ? where id = ?", now(), sid);
        sessionWatcher.watch();
        Awaitility.await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
                assertThat(functionCacheManager.getSession(sid).getFunctionsToDelete()).extracting(FunctionDto::getId).containsExactly(fid));

        // The remote session made here is expected to be rejected as expired after a 20 ms pause
        // and a watch, while the user's own session must stay OPEN.
        WorkSession remote = workSessionService.createBackendSession(0);
        Thread.sleep(20);
        sessionWatcher.watch();
        Awaitility.await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
                assertThat(workSessionService.get(remote.getId()).getStatus()).isEqualTo(WorkSessionStatus.REJECTED));
        assertThat(workSessionService.get(sid).getStatus()).isEqualTo(WorkSessionStatus.OPEN);
    }

    @Test
    void publishedInPeriodLookupIsCachedUntilEvicted() {
        signIn("cw6", "CWP6");
        Date from = new Date(System.currentTimeMillis() - 1000);
        // Asks for function elements published by user cw6 since one second ago.
        SimpleSessionFilter filter = new SimpleSessionFilter(MpElementType.FUNCTION).withDateFrom(from).withPlusUsers(Set.of("cw6"));
        // This empty answer is kept in the worksession.publishedInPeriod cache.
        assertThat(sessionHelper.findPublishedSessionElements(filter)).isEmpty();

        function("cw6_fun", "CWP6");
        mppFacade.publishWorkSession("CWP6", workSessionService.getWorkSessionId(), null);
        // Still empty after the publish, because the cached answer for the same filter is
        // returned.
        assertThat(sessionHelper.findPublishedSessionElements(filter)).isEmpty();

        cacheManager.getCache("worksession.publishedInPeriod").clear();
        // Once the cache is cleared, the lookup reads current data and finds the published
        // function.
        assertThat(sessionHelper.findPublishedSessionElements(filter)).containsExactly("cw6_fun:0");
        // These short-lived caches must be registered by name in the cache manager.
        assertThat(cacheManager.getCacheNames()).contains("context.paths", "context.isCollection", "context.isSubpath",
                "worksession.publishedInPeriod", "defaultCache");
    }

    @Test
    void refreshWatcherEvictsPreparedParameterPastItsRefreshPeriod() throws Exception {
        signIn("cw2_r", "CWP2");
        ParameterDto definition = new ParameterDto();
        definition.setCode("cw2_auto");
        definition.setLabel("cw2_auto");
        definition.addInputLevel(new InputLevelDto.Builder(0, "in1", "in1", "string", null).withProperty("product").build());
        definition.addOutputLevel(new OutputLevelDto.Builder(0, "out1", "out1", "string", null).build());
        definition.setAutoRefresh(true);
        // A one-second auto-refresh period lets the test pass it with a short sleep.
        definition.setAutoRefreshPeriod("1s");
        int pid = parameterManager.createParameter(definition, "CWP2").getId();
        // The star key matches any product value, so the engine call below gets the row with
        // fresh.
        crudService.addRows(pid, List.<String[]>of(new String[]{"*", "fresh"}));
        mppFacade.publishWorkSession("CWP2", workSessionService.getWorkSessionId(), null);
        // Lets the watcher pick up the published parameter before the engine is asked for it.
        paramWatcher.watch();

        ParamValue value = engineService.get("cw2_auto", new Context(contextInspector, "CWP2"), "CWP2");
        assertThat(value.rows().get(0).getString(0)).isEqualTo("fresh");
        // The engine call has built an index entry for the parameter.
        assertThat(paramCacheManager.getIndexCache().findKey(pid)).isNotNull();

        // 1100 ms is just past the 1 s period, so the next watch sees the entry as due.
        Thread.sleep(1100);
        refreshWatcher.watch();
        // Checked right after watch() without polling, so the eviction is expected before it
        // returns.
        assertThat(paramCacheManager.getIndexCache().findKey(pid)).isNull();
    }

    @Test
    void engineDomainViewFollowsPublishedDomainChanges() {
        signIn("cw5", "CWP5");
        // Builds a root type with a multiple collection, items, of product elements whose rate
        // attribute defaults to 0.5.
        DomainTypeDto root = domainType("CW5_ROOT", true);
        DomainTypeDto product = domainType("CW5_PRODUCT", false);
        DomainTypeAttributeDto rate = new DomainTypeAttributeDto("rate");
        rate.setName("rate");
        rate.setTypeId(product.getId());
        rate.setDefaultValue(new DomainTypeValueDto(DomainObjectTypeAttributeValueType.LITERAL, "0.5"));
        rate = domainTypeService.save(rate, DomainTypeAttributeActions.NO_CHANGES, null, null);
        DomainTypeCollectionDto items = new DomainTypeCollectionDto("items");
        items.setName("items");
        items.setTypeId(root.getId());
        items.setCollectionTypeId(product.getId());
        items.setMultiple(true);
        items = domainTypeService.save(items);
        DomainElementDto element = new DomainElementDto("e1");
        element.setName("e1");
        element.setCollectionId(items.getId());
        element.setProfileCode("CWP5");
        element = domainElementService.importCompleteElement(element, null, "CWP5");
        mppFacade.publishWorkSession("CWP5", workSessionService.getWorkSessionId(), null);
        // e1 has no rate value of its own, so after publishing the engine is expected to report
        // the 0.5 default at /items[e1].
        assertThat(engineService.getDomain("CWP5", "/items[e1]").getAttribute("rate").getRawValue()).isEqualTo("0.5");

        DomainElementDto head = domainElementService.findElementById(element.getId()).orElseThrow();
        // Carries rate from the literal 0.5 to the literal 0.7 on the published element.
        DomainElementAttributeDto value = new DomainElementAttributeDto(rate.getId(), null, "rate", "rate", null,
                DomainObjectTypeAttributeValueType.LITERAL, "0.5", 0, DomainObjectTypeAttributeValueType.LITERAL, "0.7");
        domainElementService.saveAttributes(head, List.of(value), "CWP5");
        mppFacade.publishWorkSession("CWP5", workSessionService.getWorkSessionId(), null);

        // No watcher is called here, so the poll of up to 45 seconds waits for something outside
        // the test to bring the change into the engine's view.
        Awaitility.await().atMost(Duration.ofSeconds(45)).untilAsserted(() ->
                assertThat(engineService.getDomain("CWP5", "/items[e1]").getAttribute("rate").getRawValue()).isEqualTo("0.7"));
    }

    /**
     * Saves only the header of a PRODUCT domain type in profile CWP5, marked as a root type or
     * not.
     */
    DomainTypeDto domainType(String code, boolean root) {
        DomainTypeDto dto = new DomainTypeDto(code);
        dto.setName(code);
        dto.setTypeNature(TypeNature.PRODUCT);
        dto.setRootType(root);
        return domainTypeService.saveHeader(dto, "CWP5");
    }
}
