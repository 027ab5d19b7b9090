/*
 * Assembles an OblevikEngineImpl from one data source. The constructor builds the version
 * resolver, schedule provider, version caches, external storage DAO and domain cache provider from
 * the source's JDBC access, and the setters hold flags that create() reads. Script invokers and
 * the flow invoker are made on first use and kept, so repeated create() calls share them and the
 * prepared-parameter cache. create() wires a function loader whose invalidations reach every
 * invoker, then links the decoding strategy and flow invoker back to the new engine. Flags set
 * after create(), or after an invoker exists, do not reach it.
 */
package io.oblevik.runtime.core;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import io.oblevik.runtime.cache.UserRegionVersionCache;
import io.oblevik.runtime.cache.UserRegionVersionProvider;
import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.core.datasource.OblevikDataSource;
import io.oblevik.runtime.core.domain.DomainCacheManager;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.domain.MpDomainCacheProvider;
import io.oblevik.runtime.core.domain.SessionProvider;
import io.oblevik.runtime.core.versioninterceptor.EffectiveVersionResolver;
import io.oblevik.runtime.dao.external.ExternalStorageDao;
import io.oblevik.runtime.engine.core.prepared.MapPreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.function.log.FunctionLoggerCreator;
import io.oblevik.runtime.function.log.LogListener;
import io.oblevik.runtime.invoker.FlowInvoker;
import io.oblevik.runtime.invoker.GroovyFunctionInvoker;
import io.oblevik.runtime.invoker.RhinoFunctionInvoker;
import io.oblevik.runtime.invoker.python.PythonFunctionInvoker;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.profiler.callstack.NoopDiagnosticCallStackFlushStrategy;
import io.oblevik.runtime.provider.MpScheduleProvider;
import io.oblevik.runtime.version.system.SystemVersionCache;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Builds the engine over a database data source. It owns the caches, providers, DAOs and function
 * invokers the engine works with; {@link #destroy()} releases them.
 */
@Slf4j
public class OblevikEngineFactory {

    @Getter
    private final OblevikDataSource oblevikDataSource;
    /**
     * Shared by the loaders and the engine; its data source and interceptor also feed the
     * providers and caches built in the constructor.
     */
    private final JdbcAccess jdbc;
    @Getter
    private final EffectiveVersionResolver effectiveVersionResolver;
    @Getter
    private final MpScheduleProvider scheduleProvider;
    @Getter
    private final SystemVersionCache systemVersionCache;
    @Getter
    private final UserRegionVersionCache userRegionVersionCache;
    @Getter
    private final ExternalStorageDao externalStorageDao;
    /**
     * One strategy per factory: create() overwrites its interceptor every time but hands it an
     * engine only while it has none, so it keeps pointing at the first engine created.
     */
    @Getter
    private final DecodingStrategy decodingStrategy = new DecodingStrategy();
    /**
     * Shared by the Rhino, Groovy and Python invokers; attachLogListener adds listeners to it.
     */
    private final FunctionLoggerCreator loggerCreator = new FunctionLoggerCreator();
    /**
     * Named external data sources, keyed by the name a parameter stores; create() passes the
     * loader an immutable copy, so sources added later reach only engines created afterwards, and
     * a null name or source makes that copy throw.
     */
    private final Map<String, DataSource> externalDataSources = new HashMap<>();
    /**
     * Prepared parameters keyed by uid, kept across create() calls and emptied by destroy().
     */
    private final PreparedParamCache paramCache = new MapPreparedParamCache();

    /**
     * Null until redefineDomainCache or create() sets it; create() builds a default cache only
     * when none is set.
     */
    private MpDomainCache domainCache;
    /**
     * Built in the constructor; redefineDomainCache replaces it, but only a cache that create()
     * builds itself is wired to this field.
     */
    @Getter
    private MpDomainCacheProvider domainCacheProvider;
    /**
     * Held only as given to redefineDomainCache; the default cache built by create() gets no
     * manager.
     */
    private DomainCacheManager domainCacheManager;
    /**
     * Kept so that a domain cache set or built later receives it as well.
     */
    private SessionProvider sessionProvider;

    /**
     * These four are created by their getters on first use and then reused by every engine this
     * factory creates.
     */
    private RhinoFunctionInvoker rhinoFunctionInvoker;
    private GroovyFunctionInvoker groovyFunctionInvoker;
    private PythonFunctionInvoker pythonFunctionInvoker;
    private FlowInvoker flowInvoker;

    @Getter
    @Setter
    private String instanceName = "oblevik";
    @Setter
    private boolean autoStartWatchers;
    /**
     * When set, the engine sends level creators that do not start with '$' to it instead of its
     * own call(); create() also hands it to the decoding strategy.
     */
    @Setter
    private FunctionInterceptor levelCreatorInterceptor;
    @Setter
    private boolean normalizeMatcherCellsForExternalSource;
    /**
     * Makes the engine return an empty value instead of null when a nullable parameter has no
     * matching row.
     */
    @Setter
    private boolean valueNeverNull;
    /**
     * Read only when the Python invoker is first created.
     */
    @Setter
    private List<String> externalModulesForPython = List.of();
    /**
     * Without it no Python invoker is made, and the engine reports a missing invoker for Python
     * functions.
     */
    @Setter
    private boolean supportedPython;
    /**
     * Applied only when the Groovy invoker is first created; changing it later does not reach that
     * invoker.
     */
    @Setter
    private boolean groovySecured;
    @Setter
    private boolean validateFunctionArgumentsDataTypes;
    /**
     * Makes an input value that does not convert to its level type an error instead of null.
     */
    @Setter
    private boolean throwOnNormalizeInputValueException;
    /**
     * When set, the engine records each parameter, function and flow call in the diagnostic call
     * stack using the flush strategy below.
     */
    @Setter
    private boolean profilerEnabled;
    @Getter
    @Setter
    private DiagnosticCallStackFlushStrategy diagnosticCallStackFlushStrategy = new NoopDiagnosticCallStackFlushStrategy();
    @Setter
    private boolean aiModelEnabled;

    /**
     * The engine from the latest create(); destroy() reaches the function cache through it.
     */
    private OblevikEngineImpl engine;

    /**
     * Everything built here depends only on the data source, so it exists before any setter runs;
     * the schedule provider feeds the system version cache, and the domain cache provider reads
     * version data through the resolver and the user region version cache.
     */
    public OblevikEngineFactory(OblevikDataSource dataSource) {
        this.oblevikDataSource = dataSource;
        this.jdbc = dataSource.getJdbcAccess();
        DataSource ds = jdbc.getDataSource();
        this.effectiveVersionResolver = new EffectiveVersionResolver(jdbc);
        this.scheduleProvider = new MpScheduleProvider(ds, jdbc.getInterceptor());
        this.systemVersionCache = new SystemVersionCache(scheduleProvider);
        this.userRegionVersionCache = new UserRegionVersionCache(ds, jdbc.getInterceptor());
        this.externalStorageDao = new ExternalStorageDao(ds, jdbc.getInterceptor());
        this.domainCacheProvider = new MpDomainCacheProvider(dataSource.getDomainCacheJdbcDao(), effectiveVersionResolver, userRegionVersionCache);
    }

    /**
     * The same object as the userRegionVersionCache getter returns, seen through its provider
     * interface.
     */
    public UserRegionVersionProvider getUserRegionVersionProvider() {
        return userRegionVersionCache;
    }

    /**
     * Replaces the engine's domain cache with the given one, wired to the provider and manager.
     */
    public void redefineDomainCache(MpDomainCache cache, MpDomainCacheProvider provider, DomainCacheManager manager) {
        // All three are stored so that create() uses this cache instead of building one; the
        // session provider is passed on only if already set, and setSessionProvider covers one set
        // later, so the two calls may come in either order.
        this.domainCache = cache;
        this.domainCacheProvider = provider;
        this.domainCacheManager = manager;
        cache.setProvider(provider);
        cache.setDomainCacheManager(manager);
        if (sessionProvider != null) {
            cache.setSessionProvider(sessionProvider);
        }
    }

    public void setSessionProvider(SessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
        if (domainCache != null) {
            domainCache.setSessionProvider(sessionProvider);
        }
    }

    public void addExternalDataSources(Map<String, DataSource> dataSources) {
        // Null is ignored; a name that is already present gets the new source.
        if (dataSources != null) {
            externalDataSources.putAll(dataSources);
        }
    }

    public void attachLogListener(LogListener listener) {
        loggerCreator.addListener(listener);
    }

    public RhinoFunctionInvoker getRhinoFunctionInvoker() {
        // Created on the first call and then shared by every engine this factory creates and by
        // the flow invoker.
        if (rhinoFunctionInvoker == null) {
            rhinoFunctionInvoker = new RhinoFunctionInvoker(loggerCreator);
        }
        return rhinoFunctionInvoker;
    }

    public GroovyFunctionInvoker getGroovyFunctionInvoker() {
        if (groovyFunctionInvoker == null) {
            groovyFunctionInvoker = new GroovyFunctionInvoker(loggerCreator);
            // The secured flag is read only here, at creation.
            groovyFunctionInvoker.setSecured(groovySecured);
        }
        return groovyFunctionInvoker;
    }

    /**
     * Present only when Python support is switched on.
     */
    public Optional<PythonFunctionInvoker> getPythonFunctionInvoker() {
        // Checked on every call, so clearing supportedPython hides an invoker already made, while
        // engines created earlier keep it in their invoker map.
        if (!supportedPython) {
            return Optional.empty();
        }
        if (pythonFunctionInvoker == null) {
            pythonFunctionInvoker = new PythonFunctionInvoker(loggerCreator, externalModulesForPython);
        }
        return Optional.of(pythonFunctionInvoker);
    }

    public FlowInvoker getFlowInvoker() {
        if (flowInvoker == null) {
            // Flows run on the Rhino invoker, so this creates that invoker too if needed.
            flowInvoker = new FlowInvoker(getRhinoFunctionInvoker());
        }
        return flowInvoker;
    }

    public OblevikEngineImpl create() {
        // A new loader for each engine, carrying the external settings as they stand at this call.
        ParameterLoader parameterLoader = new ParameterLoader(jdbc, effectiveVersionResolver);
        parameterLoader.setExternalStorageDao(externalStorageDao);
        parameterLoader.setExternalDataSources(Map.copyOf(externalDataSources));
        parameterLoader.setNormalizeMatcherCellsForExternalSource(normalizeMatcherCellsForExternalSource);

        // Keyed by function type; Python is added only when supported, so otherwise the engine has
        // no entry for it.
        Map<FunctionType, FunctionInvoker> invokers = new EnumMap<>(FunctionType.class);
        invokers.put(FunctionType.RHINO, getRhinoFunctionInvoker());
        invokers.put(FunctionType.GROOVY, getGroovyFunctionInvoker());
        getPythonFunctionInvoker().ifPresent(p -> invokers.put(FunctionType.PYTHON, p));
        FunctionLoader functionLoader = new FunctionLoader(jdbc);
        // A null uid means every function changed: each script invoker and the flow invoker drop
        // all compiled code; otherwise only that uid is dropped from each.
        functionLoader.addInvalidationListener(uid -> {
            for (FunctionInvoker inv : invokers.values()) {
                if (uid == null) {
                    inv.invalidateAll();
                } else {
                    inv.invalidate(uid);
                }
            }
            if (uid == null) {
                getFlowInvoker().invalidateAll();
            } else {
                getFlowInvoker().invalidate(uid);
            }
        });

        // A cache given by redefineDomainCache is kept as it is; only without one is a default
        // built here, wired to the current provider and session provider, the latter possibly
        // still null.
        if (domainCache == null) {
            domainCache = new MpDomainCache();
            domainCache.setProvider(domainCacheProvider);
            domainCache.setSessionProvider(sessionProvider);
        }
        // Overwrites the interceptor on the shared strategy on every call, null included.
        decodingStrategy.setFunctionInterceptor(levelCreatorInterceptor);

        engine = OblevikEngineImpl.builder()
                .instanceName(instanceName)
                .jdbc(jdbc)
                .parameterLoader(parameterLoader)
                .functionLoader(functionLoader)
                .paramCache(paramCache)
                .decodingStrategy(decodingStrategy)
                .levelCreatorInterceptor(levelCreatorInterceptor)
                .invokers(invokers)
                .flowInvoker(getFlowInvoker())
                .domainCache(domainCache)
                .valueNeverNull(valueNeverNull)
                .throwOnNormalizeInputValueException(throwOnNormalizeInputValueException)
                .profilerEnabled(profilerEnabled)
                .flushStrategy(diagnosticCallStackFlushStrategy)
                .build();
        // The strategy and the flow invoker call back into the engine, which exists only after
        // build(); the strategy keeps the first engine it was given, while the flow invoker is
        // repointed to the newest.
        if (decodingStrategy.getEngine() == null) {
            decodingStrategy.setEngine(engine);
        }
        if (getFlowInvoker() != null) {
            getFlowInvoker().setOblevikEngine(engine);
        }
        log.info("engine {} created (instance id {}), python={}, groovySecured={}, profiler={}", instanceName, engine.getInstanceId(),
                supportedPython, groovySecured, profilerEnabled);
        return engine;
    }

    /**
     * Drops the caches and compiled functions.
     */
    public void destroy() {
        paramCache.invalidate();
        // Before any create() there is no engine, so there is no function cache to clear.
        if (engine != null) {
            engine.runtimeConfiguration().getFunctionCache().invalidate();
        }
        if (domainCache != null) {
            domainCache.invalidate();
        }
        userRegionVersionCache.invalidate();
        systemVersionCache.invalidate();
        scheduleProvider.invalidate();
        // External data sources are forgotten, so a later create() sees none unless they are added
        // again.
        externalDataSources.clear();
        log.info("engine {} destroyed", instanceName);
    }
}
