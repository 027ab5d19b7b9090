/*
 * Starts and stops the Oblevik Studio runtime in step with the Spring context. On a context
 * refresh it builds and configures an OblevikEngineFactory, wires the domain cache, the external
 * data sources and the script invokers into it, and creates the engine. It then loads the
 * function, parameter, version and session caches and, if enabled, starts the watchers. On a
 * context close it stops the watchers and jobs, destroys the factory and closes the external data
 * sources. The factory and the domain watcher are kept in fields only so that the close path can
 * reach what the start path created.
 */
package io.oblevik.core.mp.watcher;

import io.oblevik.common.external.ExternalDataSourceProvider;
import io.oblevik.common.security.cache.UserCacheWatcher;
import io.oblevik.common.utils.LoginHelper;
import io.oblevik.core.dao.region.UserVersionCustomDao;
import io.oblevik.core.domain.CoreDomainCache;
import io.oblevik.core.domain.CoreDomainCacheController;
import io.oblevik.core.domain.StudioDomainCache;
import io.oblevik.core.domain.StudioDomainCacheManager;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.VersionCacheManager;
import io.oblevik.core.mp.manager.model.UserVersionData;
import io.oblevik.core.mp.manager.model.VersionData;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.function.log.SimulationLogListener;
import io.oblevik.core.mp.service.job.reject.ExpiredRemoteSessionRejectJob;
import io.oblevik.core.mp.service.job.truncate.ParamTruncateJob;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.worksession.SessionCacheSynchronizer;
import io.oblevik.core.mp.smartparam.proxy.ParamServiceImpl;
import io.oblevik.core.mp.smartparam.proxy.SpringConnectionInterceptor;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.core.OblevikEngineFactory;
import io.oblevik.runtime.core.OblevikEngineImpl;
import io.oblevik.runtime.core.StdFunctionInterceptor;
import io.oblevik.runtime.core.datasource.DomainCacheDao;
import io.oblevik.runtime.core.datasource.database.OblevikDbDataSource;
import io.oblevik.runtime.core.domain.AttributeInterceptor;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.core.domain.AttributeValueResolver;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.evict.IntervalParser;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.invoker.context.RhinoContextFactory;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;
import io.oblevik.runtime.profiler.callstack.DiagnosticAttributeInterceptor;
import io.oblevik.runtime.profiler.callstack.NoopDiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.rhino.RhinoDate;
import io.oblevik.runtime.rhino.RhinoOblevik;
import io.oblevik.runtime.rhino.RhinoMath;
import io.oblevik.runtime.rhino.RhinoStr;
import io.oblevik.runtime.rhino.RhinoType;
import io.oblevik.runtime.rhino.RhinoUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.util.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

import static io.oblevik.runtime.constants.FunctionCode.DATE;
import static io.oblevik.runtime.constants.FunctionCode.OBLEVIK;
import static io.oblevik.runtime.constants.FunctionCode.HYPERON;
import static io.oblevik.runtime.constants.FunctionCode.MATH;
import static io.oblevik.runtime.constants.FunctionCode.MPP;
import static io.oblevik.runtime.constants.FunctionCode.STR;
import static io.oblevik.runtime.constants.FunctionCode.TYPE;
import static io.oblevik.runtime.constants.FunctionCode.UTIL;
import static java.lang.System.currentTimeMillis;

@Slf4j
@Component
public class SpringContextMonitor implements ApplicationListener<ApplicationEvent> {

    /**
     * Passed to POI's ZipSecureFile.setMinInflateRatio. This lowers the smallest
     * compressed-to-uncompressed ratio that POI's zip-bomb check accepts, so highly compressed
     * documents are not rejected.
     */
    private static final double ZIP_RATIO = 0.0000001;

    /**
     * Prepended to the configured instance name. For example, "node1" becomes "studio-node1" as
     * the engine instance name.
     */
    public static final String STUDIO_INSTANCE_NAME_PREFIX = "studio-";

    @Autowired
    @Qualifier("dataSource")
    private DataSource dataSource;

    @Autowired
    private MppStartupLoader loader;

    @Autowired
    private FunctionCacheManager functionManager;

    @Autowired
    private ParamCacheManager parameterManager;

    @Autowired
    private VersionCacheManager versionManager;

    @Autowired
    private ParamWatcher paramWatcher;

    @Autowired
    private FunctionWatcher functionWatcher;

    @Autowired
    private VersionWatcher versionWatcher;

    @Autowired
    private UserCacheWatcher usersWatcher;

    @Autowired
    private SessionWatcher sessionWatcher;

    @Autowired
    private RefreshWatcher refreshWatcher;

    @Autowired
    private ParamServiceImpl paramService;

    @Autowired
    private SessionCacheSynchronizer sessionCacheSynchronizer;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private ParameterEntryRepository parameterEntryRepository;

    @Autowired
    private UserVersionCustomDao userVersionDao;

    @Autowired
    private ParamTruncateJob paramTruncateJob;

    @Autowired
    private ExpiredRemoteSessionRejectJob expiredRemoteSessionRejectJob;

    @Autowired
    private DomainCacheService domainCacheService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private ExternalDataSourceProvider externalDataSourceProvider;

    @Autowired
    private SpringConnectionInterceptor springConnectionInterceptor;

    /**
     * Created in setup() from the domain cache controller rather than injected. It stays null if
     * setup fails before that point, which is why cleanUp() checks it.
     */
    private DomainWatcher domainWatcher;

    /**
     * Set only by setup(). cleanUp() calls destroy() on it.
     */
    private OblevikEngineFactory oblevikEngineFactory;

    @Value("${oblevik.studio.instance-name}")
    private String instanceName;

    /**
     * Controls only whether setupWatchers() starts the core watchers. The engine factory's own
     * auto-start is always switched off.
     */
    @Value("${oblevik.runtime.watchers.enabled}")
    private boolean autoStartWatchers;

    @Value("${oblevik.runtime.parameter.value-never-null}")
    private boolean runtimeValueNeverNull;

    @Value("${oblevik.database.schema:#{null}}")
    private String dbSchema;

    @Value("${oblevik.support.python}")
    private boolean pythonSupported;

    /**
     * A comma-separated module list. The pieces are used as split, with no trimming.
     */
    @Value("${oblevik.support.python.modules}")
    private String pythonExternalModules;

    @Value("${oblevik.studio.function.validate-arguments}")
    private boolean validateFunctionArgumentsDataTypes;

    @Value("${oblevik.runtime.normalization.throw-on-exception}")
    private boolean throwOnNormalizeInputValueException;

    @Value("${oblevik.studio.groovy.secured}")
    private boolean groovySecured;

    /**
     * Parsed by IntervalParser into milliseconds, which become the domain cache controller's idle
     * limit.
     */
    @Value("${oblevik.studio.domain.cache.max-idle-time}")
    private String domainCacheMaxIdleTime;

    @Value("${oblevik.studio.domain.cache.max-live-time}")
    private String domainCacheMaxLiveTime;

    /**
     * The listener is registered for every ApplicationEvent type, but only refresh and close
     * events are acted on. Every other event falls through both checks and is ignored.
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            onStart((ContextRefreshedEvent) event);
        }
        if (event instanceof ContextClosedEvent) {
            onClose((ContextClosedEvent) event);
        }
    }

    private void onStart(ContextRefreshedEvent event) {
        // Initialize only for a root context or a context whose parent is the "bootstrap" context.
        ApplicationContext parent = event.getApplicationContext().getParent();
        // Spring also delivers a child context's refresh event to the listeners of its parent.
        // Without this check, setup could run once per nested context.
        if (parent == null || StringUtils.equals("bootstrap", parent.getId())) {
            try {
                setup();
            }
            catch (IllegalStateException e) {
                // IllegalStateException is rethrown so it reaches Spring and fails the refresh.
                // Every other RuntimeException is only logged, so the application keeps starting
                // without an initialized runtime.
                throw e;
            }
            catch (RuntimeException e) {
                log.error("MP initialization failed", e);
            }
        }
    }

    /**
     * The order matters. External data sources are configured first because the factory later
     * copies their list. The domain cache must be redefined before create(). paramService must
     * receive the engine before the invokers and caches read paramService.runtimeConfiguration().
     * Watchers start last, once the caches are loaded.
     */
    private void setup() {
        log.info("Spring context started, initializing Oblevik Studio...");
        StopWatch watch = new StopWatch();
        watch.start();

        setupExternalDatasources();
        oblevikEngineFactory = setupEngineWithBasicConfig();

        // The same DAO feeds both the provider, which loads domain data, and the controller, which
        // applies the idle and live limits. This means the Studio cache manager and the core
        // controller read the same store.
        DomainCacheDao domainCacheDao = oblevikEngineFactory.getOblevikDataSource().getDomainCacheJdbcDao();
        MpDomainCacheProvider domainCacheProvider = new MpDomainCacheProvider(domainCacheDao, oblevikEngineFactory.getEffectiveVersionResolver(),
                oblevikEngineFactory.getUserRegionVersionProvider());
        // IntervalParser.parse returns milliseconds. A value that cannot be parsed fails here,
        // before create(), and the engine is never built.
        Duration domainCacheMaxIdleDuration = Duration.ofMillis(IntervalParser.parse(domainCacheMaxIdleTime));
        Duration domainCacheMaxLiveDuration = Duration.ofMillis(IntervalParser.parse(domainCacheMaxLiveTime));
        log.info("domain cache max-idle-time: {}", domainCacheMaxIdleDuration);
        log.info("domain cache max-live-time: {}", domainCacheMaxLiveDuration);
        CoreDomainCache coreDomainCache = new CoreDomainCache();
        CoreDomainCacheController domainCacheController = new CoreDomainCacheController(coreDomainCache, domainCacheDao, domainCacheMaxIdleDuration,
                domainCacheMaxLiveDuration);
        StudioDomainCache studioDomainCache = new StudioDomainCache(oblevikEngineFactory.getUserRegionVersionProvider());
        StudioDomainCacheManager studioDomainCacheManager = new StudioDomainCacheManager(domainCacheProvider, domainCacheController);
        oblevikEngineFactory.redefineDomainCache(studioDomainCache, domainCacheProvider, studioDomainCacheManager);

        oblevikEngineFactory.setSessionProvider(LoginHelper::getCurrentUserName);
        oblevikEngineFactory.addExternalDataSources(externalDataSourceProvider.getDataSources());
        oblevikEngineFactory.setNormalizeMatcherCellsForExternalSource(externalDataSourceProvider.isNormalizeMatcherCells());

        // The schema is applied only when the property is non-empty and the factory's data source
        // is the database implementation. Otherwise the default schema of the connection is used.
        if (StringUtils.isNotEmpty(dbSchema) && oblevikEngineFactory.getOblevikDataSource() instanceof OblevikDbDataSource) {
            ((OblevikDbDataSource) oblevikEngineFactory.getOblevikDataSource()).setDbSchema(dbSchema);
        }

        OblevikEngineImpl engine = oblevikEngineFactory.create();

        paramService.setup(engine);
        parameterJdbcDao.setup(oblevikEngineFactory.getExternalStorageDao());
        parameterEntryRepository.setup(oblevikEngineFactory.getExternalStorageDao());
        // The attribute value provider needs the created engine's instance id, so it can only be
        // attached after create().
        if (oblevikEngineFactory.getDomainCacheProvider() != null) {
            oblevikEngineFactory.getDomainCacheProvider().setAttributeValueProvider(setupAttributeValueProvider(oblevikEngineFactory, engine));
        }
        domainCacheService.setup(studioDomainCache);
        // The three setup overloads hand RegionService the user region version cache, the schedule
        // provider and the system version cache, all taken from the same factory.
        regionService.setup(oblevikEngineFactory.getUserRegionVersionCache());
        regionService.setup(oblevikEngineFactory.getScheduleProvider());
        regionService.setup(oblevikEngineFactory.getSystemVersionCache());

        domainWatcher = new DomainWatcher(domainCacheController);

        setupFunctionInvokers(oblevikEngineFactory);
        setupFunctionCache(oblevikEngineFactory);
        setupParameterCache();
        setupVersionCache();
        setupSessionCache();
        setupWatchers();

        // The timer stops before the POI settings are applied, so the logged time covers only the
        // engine and cache setup.
        watch.stop();

        configureApachePoi();

        log.info("Oblevik Studio is fully initialized, time={} ms", watch.getTotalTimeMillis());
    }

    private void configureApachePoi() {
        // Raises Apache POI's maximum byte-array allocation to Integer.MAX_VALUE, so large
        // workbooks are not refused by POI's size limit. These are static POI settings and affect
        // the whole JVM.
        IOUtils.setByteArrayMaxOverride(Integer.MAX_VALUE);
        ZipSecureFile.setMinInflateRatio(ZIP_RATIO);
    }

    private OblevikEngineFactory setupEngineWithBasicConfig() {
        OblevikEngineFactory factory = new OblevikEngineFactory(new OblevikDbDataSource(dataSource, springConnectionInterceptor));
        factory.setInstanceName(STUDIO_INSTANCE_NAME_PREFIX + instanceName);
        // Watcher start-up is left to setupWatchers() in this class, under the
        // oblevik.runtime.watchers.enabled property.
        factory.setAutoStartWatchers(false);
        factory.setLevelCreatorInterceptor(new StdFunctionInterceptor(paramService));
        factory.attachLogListener(new SimulationLogListener());
        factory.getDecodingStrategy().setEngine(paramService);
        factory.setValueNeverNull(runtimeValueNeverNull);
        // A blank property leaves the factory's default module list in place. For example,
        // "numpy,scipy" becomes the list [numpy, scipy], while " a, b" keeps its spaces.
        if (StringUtils.isNotBlank(pythonExternalModules)) {
            factory.setExternalModulesForPython(Arrays.asList(pythonExternalModules.split(",")));
        }
        factory.setSupportedPython(pythonSupported);
        factory.setGroovySecured(groovySecured);
        factory.setValidateFunctionArgumentsDataTypes(validateFunctionArgumentsDataTypes);
        factory.setThrowOnNormalizeInputValueException(throwOnNormalizeInputValueException);
        factory.setProfilerEnabled(true);
        // This noop strategy is the one that setupAttributeValueProvider later reads back through
        // getDiagnosticCallStackFlushStrategy().
        factory.setDiagnosticCallStackFlushStrategy(new NoopDiagnosticCallStackFlushStrategy());
        factory.setAiModelEnabled(true);
        return factory;
    }

    private void setupWatchers() {
        // The seven watchers start in a fixed order, with domainWatcher last. Starting a watcher
        // only enables its scheduled work, as VersionWatcher.start() shows by setting a flag.
        if (autoStartWatchers) {
            log.info("automatically starting core watchers...");
            paramWatcher.start();
            functionWatcher.start();
            versionWatcher.start();
            usersWatcher.start();
            sessionWatcher.start();
            refreshWatcher.start();
            domainWatcher.start();
        } else {
            log.info("core watchers auto start is disabled.");
        }
    }

    private AttributeValueProvider setupAttributeValueProvider(OblevikEngineFactory factory, OblevikEngineImpl engine) {
        // The diagnostic interceptor is tagged with the engine instance id, so recorded call
        // stacks can be told apart per engine.
        AttributeInterceptor interceptor = new DiagnosticAttributeInterceptor(factory.getDiagnosticCallStackFlushStrategy(), engine.getInstanceId());
        return new AttributeValueProvider(new AttributeValueResolver(paramService), interceptor);
    }

    private void setupFunctionInvokers(OblevikEngineFactory factory) {
        setupRhinoFunctionInvoker(factory);
        setupGroovyFunctionInvoker(factory);
        // The Python invoker exists only when the factory provides one, and it is configured only
        // in that case. The flow invoker is always bound to paramService.
        factory.getPythonFunctionInvoker().ifPresent(this::setupPythonFunctionInvoker);
        factory.getFlowInvoker().setOblevikEngine(paramService);
    }

    private RhinoFunctionInvoker setupRhinoFunctionInvoker(OblevikEngineFactory factory) {
        RhinoFunctionInvoker rhinoFunctionInvoker = factory.getRhinoFunctionInvoker();
        // The same engine facade is exposed to scripts under three global names, MPP, HYPERON and
        // OBLEVIK, each as its own RhinoOblevik instance.
        rhinoFunctionInvoker.addGlobalObject(MPP, new RhinoOblevik(paramService));
        rhinoFunctionInvoker.addGlobalObject(HYPERON, new RhinoOblevik(paramService));
        rhinoFunctionInvoker.addGlobalObject(OBLEVIK, new RhinoOblevik(paramService));
        // The context factory is set after the globals are registered.
        rhinoFunctionInvoker.initContextFactory(new RhinoContextFactory());
        return rhinoFunctionInvoker;
    }

    private GroovyFunctionInvoker setupGroovyFunctionInvoker(OblevikEngineFactory factory) {
        GroovyFunctionInvoker groovyFunctionInvoker = factory.getGroovyFunctionInvoker();
        groovyFunctionInvoker.addGlobalObject(MPP, new RhinoOblevik(paramService));
        groovyFunctionInvoker.addGlobalObject(HYPERON, new RhinoOblevik(paramService));
        groovyFunctionInvoker.addGlobalObject(OBLEVIK, new RhinoOblevik(paramService));
        return groovyFunctionInvoker;
    }

    /**
     * Python gets only the HYPERON and OBLEVIK facades, not MPP. It also gets the shared STR,
     * UTIL, MATH and DATE singletons and a fresh RhinoType.
     */
    private void setupPythonFunctionInvoker(PythonFunctionInvoker inv) {
        inv.addGlobalObject(HYPERON, new RhinoOblevik(paramService));
        inv.addGlobalObject(OBLEVIK, new RhinoOblevik(paramService));
        inv.addGlobalObject(STR, RhinoStr.INSTANCE);
        inv.addGlobalObject(UTIL, RhinoUtil.INSTANCE);
        inv.addGlobalObject(MATH, RhinoMath.INSTANCE);
        inv.addGlobalObject(DATE, RhinoDate.INSTANCE);
        inv.addGlobalObject(TYPE, new RhinoType());
    }

    private void setupExternalDatasources() {
        // Receives the main Spring data source before the engine factory is built.
        externalDataSourceProvider.configure(dataSource);
    }

    private void closeExternalDatasources() {
        externalDataSourceProvider.close();
    }

    /**
     * Uses the same root-or-bootstrap check as onStart, so cleanup runs only for the context that
     * ran setup. Any RuntimeException is logged rather than propagated, so the rest of the context
     * shutdown proceeds.
     */
    private void onClose(ContextClosedEvent event) {
        ApplicationContext parent = event.getApplicationContext().getParent();
        if (parent == null || StringUtils.equals("bootstrap", parent.getId())) {
            try {
                cleanUp();
            }
            catch (RuntimeException e) {
                log.error("MP stopping failed", e);
            }
        }
    }

    /**
     * Watchers and the two jobs are stopped before the factory is destroyed, so no scheduled work
     * calls into a destroyed engine. External data sources close last, after a DateUtil.sleep(200)
     * pause, because the engine may still be using them while it shuts down.
     */
    private void cleanUp() {
        log.info("Spring context closed, stopping deamons...");
        paramWatcher.stop();
        functionWatcher.stop();
        versionWatcher.stop();
        usersWatcher.stop();
        sessionWatcher.stop();
        paramTruncateJob.stop();
        refreshWatcher.stop();
        if (domainWatcher != null) {
            domainWatcher.stop();
        }
        expiredRemoteSessionRejectJob.stop();
        oblevikEngineFactory.destroy();
        DateUtil.sleep(200);
        closeExternalDatasources();
    }

    /**
     * Functions are put into the manager before initialize() is called, so the manager starts with
     * the full set. Both script invokers are attached here, and the Python invoker is attached
     * only if one exists. The logged time is in milliseconds, because it is the difference of two
     * currentTimeMillis() values.
     */
    private void setupFunctionCache(OblevikEngineFactory factory) {
        log.info("building function master index...");
        long t = currentTimeMillis();
        List<FunctionDto> all = loader.loadAllFunctions();
        functionManager.putAll(all);
        functionManager.initialize(paramService.runtimeConfiguration().getFunctionCache(), factory.getRhinoFunctionInvoker(),
                factory.getGroovyFunctionInvoker());
        factory.getPythonFunctionInvoker().ifPresent(inv -> functionManager.setPythonFunctionInvoker(inv));
        long time = currentTimeMillis() - t;
        log.info("function master index ready to use, size={}, time={}", all.size(), time);
    }

    private void setupParameterCache() {
        log.info("building parameter master index...");
        long t = currentTimeMillis();
        List<ParameterDto> all = loader.loadAllParameters();
        parameterManager.putAll(all);
        // The cache settings come from paramService's runtime configuration, which is why
        // paramService.setup(engine) must have run earlier in setup().
        parameterManager.initialize(paramService.runtimeConfiguration().getParamCache());
        long time = currentTimeMillis() - t;
        log.info("parameter master index ready to use, size={}, time={}", all.size(), time);
    }

    private void setupVersionCache() {
        // Region versions are loaded first, then each user's version is registered over them. A
        // user listed twice ends up with whichever entry putUserVersion keeps for the later call.
        List<VersionData> versions = userVersionDao.getAllRegionVersions();
        versionManager.putAll(versions);

        List<UserVersionData> userVersions = userVersionDao.getUserRegionVersions();
        for (UserVersionData uv : userVersions) {
            versionManager.putUserVersion(uv.getUser(), uv.getVersionData());
        }
        // The guard avoids building the printState() text unless debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("\n{}", versionManager.printState());
        }
    }

    private void setupSessionCache() {
        // Rebuilds the session cache only for sessions that are still open.
        sessionCacheSynchronizer.syncSessionCacheForOpenSessions();
    }

    /**
     * Overrides the injected property. It only has an effect if called before the context refresh
     * runs setupWatchers().
     */
    @Deprecated
    public void setAutoStartWatchers(boolean autoStartWatchers) {
        this.autoStartWatchers = autoStartWatchers;
    }

}
