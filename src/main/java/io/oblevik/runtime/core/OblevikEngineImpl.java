/*
 * Evaluates a parameter by parsing its uid, getting a prepared parameter from the shared cache or
 * the loader, computing one value per input level from the context, and matching these against the
 * matrix; each matching row becomes one multi-value of the result. Functions are loaded by uid and
 * dispatched by type to a script invoker, the flow invoker or the built-in util functions, and
 * flows are looked up under the flow prefix first. Effective versions and date live per thread in
 * EffectiveSetup, read both by prepare's cache decision and by the loader's row choice, so a
 * thread's setup must be cleared when its work ends.
 */
package io.oblevik.runtime.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.core.datasource.JdbcAccess;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.core.versioninterceptor.EffectiveSetup;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.UnknownParameterException;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.engine.core.type.Types;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.function.FunctionDefinition;
import io.oblevik.runtime.function.FunctionInvoker;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.invoker.FlowInvoker;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStack;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackEvent.ElementType;
import io.oblevik.runtime.profiler.callstack.DiagnosticCallStackFlushStrategy;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * The engine: evaluates parameters read from the database, calls functions and flows through their
 * invokers, and holds the effective region versions and date of each thread.
 */
@Slf4j
public class OblevikEngineImpl implements OblevikEngine {

    /**
     * A function uid with this prefix is not loaded: "prop:a.b" returns the context value at path
     * a.b.
     */
    private static final String PROP_FUNCTION = "prop:";

    @Getter
    private final String instanceName;
    /**
     * Random for each engine, so engines from one factory are told apart in logs and call-stack
     * records even under the same instance name.
     */
    @Getter
    private final String instanceId = UUID.randomUUID().toString();
    private final JdbcAccess jdbc;
    private final ParameterLoader parameterLoader;
    private final FunctionLoader functionLoader;
    private final PreparedParamCache paramCache;
    /**
     * Built once from the param cache and function loader; callers such as the factory's destroy()
     * reach the caches through it.
     */
    private final ParamEngineRuntimeConfig runtimeConfig;
    private final DecodingStrategy decodingStrategy;
    private final FunctionInterceptor levelCreatorInterceptor;
    private final Map<FunctionType, FunctionInvoker> invokers;
    private final FlowInvoker flowInvoker;
    private final MpDomainCache domainCache;
    private final boolean valueNeverNull;
    private final boolean throwOnNormalizeInputValueException;
    private final boolean profilerEnabled;
    private final DiagnosticCallStackFlushStrategy flushStrategy;

    @Builder
    OblevikEngineImpl(String instanceName, JdbcAccess jdbc, ParameterLoader parameterLoader, FunctionLoader functionLoader,
            PreparedParamCache paramCache, DecodingStrategy decodingStrategy, FunctionInterceptor levelCreatorInterceptor,
            Map<FunctionType, FunctionInvoker> invokers, FlowInvoker flowInvoker, MpDomainCache domainCache, boolean valueNeverNull,
            boolean throwOnNormalizeInputValueException, boolean profilerEnabled, DiagnosticCallStackFlushStrategy flushStrategy) {
        this.instanceName = instanceName;
        this.jdbc = jdbc;
        this.parameterLoader = parameterLoader;
        this.functionLoader = functionLoader;
        this.paramCache = paramCache;
        this.runtimeConfig = new ParamEngineRuntimeConfig(paramCache, functionLoader);
        this.decodingStrategy = decodingStrategy;
        this.levelCreatorInterceptor = levelCreatorInterceptor;
        this.invokers = invokers;
        this.flowInvoker = flowInvoker;
        this.domainCache = domainCache;
        this.valueNeverNull = valueNeverNull;
        this.throwOnNormalizeInputValueException = throwOnNormalizeInputValueException;
        this.profilerEnabled = profilerEnabled;
        this.flushStrategy = flushStrategy;
    }

    @Override
    public ParamValue get(String uid, ParamContext ctx) {
        // Profiling wraps the whole evaluation, uid parsing and loading included, so load time
        // counts in the recorded call.
        return profiled(ElementType.PARAMETER, uid, () -> evaluate(uid, ctx));
    }

    private ParamValue evaluate(String uidText, ParamContext ctx) {
        Uid uid = Uid.parse(uidText);
        PreparedParameter p = prepare(uid);
        if (p == null) {
            throw new UnknownParameterException(uidText);
        }
        Object[] inputs = inputValues(p, ctx);
        // MatrixEvaluator picks the rows for these input values; several rows may match, and each
        // becomes one entry of the result.
        List<String[]> rows = MatrixEvaluator.match(p, inputs);
        // No matching row: a non-nullable parameter is an error carrying the input values, while a
        // nullable one yields null or, with valueNeverNull, an empty value.
        if (rows.isEmpty()) {
            if (!p.isNullable()) {
                throw new NoMatchException(uidText, inputs);
            }
            return valueNeverNull ? new EmptyParamValue() : null;
        }
        List<MultiValue> result = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            result.add(MatrixEvaluator.toMultiValue(p, row));
        }
        log.trace("{} {} -> {}", uidText, inputs, result);
        return new ParamValueImpl(result);
    }

    /**
     * Prepared parameters are cached under "code@ver:sid", unless the thread has its own effective
     * versions or date (which may pick another row of the same uid).
     */
    PreparedParameter prepare(Uid uid) {
        // Effective versions or a date on this thread can change which database row the loader
        // picks, so such lookups neither read nor fill the shared cache and load afresh each time;
        // with a date set, the same uid is reloaded on every get.
        boolean shared = !EffectiveSetup.hasVersions() && EffectiveSetup.getDate() == null;
        String key = uid.cacheKey();
        if (shared) {
            PreparedParameter cached = paramCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        PreparedParameter p = parameterLoader.load(uid);
        // A missing parameter is not cached, so it is looked up again on the next call.
        if (p != null && shared) {
            paramCache.put(key, p);
        }
        return p;
    }

    /**
     * The input value of each input level: a level value given by the context, else the value the
     * level creator computes, else the context value under the level's property (or its code).
     * Non-text levels get the value normalised to their type; a value that does not convert is
     * null, or an error when throw-on-normalize is set.
     */
    Object[] inputValues(PreparedParameter p, ParamContext ctx) {
        List<PreparedParameter.Input> levels = p.getInputs();
        // Given level values are positional: given[i] belongs to input i, even when it is null,
        // and inputs past the end of the array fall through to the creator or context path; with
        // two given values and three inputs, only the third uses its creator or property.
        Object[] given = ctx != null ? ctx.getLevelValues() : null;
        Object[] values = new Object[levels.size()];
        for (int i = 0; i < values.length; i++) {
            PreparedParameter.Input level = levels.get(i);
            Object v;
            if (given != null && i < given.length) {
                v = given[i];
            } else if (level.getLevelCreator() != null && !level.getLevelCreator().isBlank()) {
                v = createLevelValue(level.getLevelCreator(), ctx);
            } else if (ctx != null) {
                // A blank property counts as none, so the level code becomes the context path.
                String path = level.getProperty() != null && !level.getProperty().isBlank() ? level.getProperty() : level.getCode();
                v = ctx.get(path);
            } else {
                v = null;
            }
            values[i] = normalize(p, level, v);
        }
        return values;
    }

    /**
     * A creator starting with '$' is an expression for the decoding strategy; anything else is a
     * function uid, sent to the interceptor when one is set or else run through this engine's
     * call(), which profiles and loads it like any other call.
     */
    private Object createLevelValue(String creator, ParamContext ctx) {
        String s = creator.trim();
        if (s.startsWith("$")) {
            return decodingStrategy.decode(s, ctx);
        }
        return levelCreatorInterceptor != null ? levelCreatorInterceptor.call(s, ctx) : call(s, ctx);
    }

    private Object normalize(PreparedParameter p, PreparedParameter.Input level, Object v) {
        // The context's SKIP_PARENT marker stands for no value.
        if (v == OblevikContext.SKIP_PARENT) {
            return null;
        }
        // A parameter value used as input is reduced to the first cell of its first row, or null
        // when it has none.
        if (v instanceof ParamValue pv) {
            v = pv.size() > 0 && pv.rows().get(0).size() > 0 ? pv.rows().get(0).get(0) : null;
        }
        if (v instanceof ValueHolder h) {
            v = h.getValue();
        }
        // Null, untyped, string-typed, collection and array values pass through as they are; any
        // other value is wrapped, turned into text and decoded for the level type, so an Integer 7
        // is decoded from the text "7".
        if (v == null || level.getType() == null || level.getType().equalsIgnoreCase("string")
                || v instanceof java.util.Collection || v.getClass().isArray()) {
            return v;
        }
        try {
            return Types.decode(level.getType(), Types.wrap(v).getString()).getValue();
        } catch (RuntimeException e) {
            // Without the flag, the failure is logged at debug level and the input is treated as
            // null.
            if (throwOnNormalizeInputValueException) {
                throw new IllegalArgumentException("parameter " + p.getName() + ": input " + level.getCode() + " value '" + v
                        + "' is not a " + level.getType(), e);
            }
            log.debug("parameter {}: input {} value '{}' is not a {}", p.getName(), level.getCode(), v, level.getType());
            return null;
        }
    }

    @Override
    public Object call(String uid, ParamContext ctx, Object... args) {
        // The prop: form skips profiling and loading; without a context it returns null.
        if (uid != null && uid.startsWith(PROP_FUNCTION)) {
            Object v = ctx != null ? ctx.get(uid.substring(PROP_FUNCTION.length())) : null;
            return v == OblevikContext.SKIP_PARENT ? null : v;
        }
        return profiled(ElementType.FUNCTION, uid, () -> {
            Uid u = Uid.parse(uid);
            // Loaded under the plain code; a built-in util function is used only when no stored
            // function has that code, so a stored function of the same name takes precedence.
            FunctionDefinition f = functionLoader.load(u, u.getCode());
            if (f == null && UtilFunctionExecutorImpl.INSTANCE.supports(u.getCode())) {
                return UtilFunctionExecutorImpl.INSTANCE.execute(u.getCode(), ctx, args);
            }
            if (f == null) {
                throw new UnknownFunctionException("function", uid);
            }
            // A stored function of flow type called as a function still runs through the flow
            // invoker.
            FunctionType type = FunctionType.fromCode(f.getType());
            if (type == FunctionType.FLOW) {
                return flowInvoker.invoke(f, ctx, args);
            }
            // A type with no registered invoker, such as Python when unsupported, is an error.
            FunctionInvoker invoker = invokers.get(type);
            if (invoker == null) {
                throw new IllegalStateException("no invoker for functions of type " + type + " (" + uid + ")");
            }
            return invoker.invoke(f, ctx, args);
        });
    }

    @Override
    public FlowResult flow(String uid, ParamContext ctx, Object... args) {
        return profiled(ElementType.FLOW, uid, () -> {
            Uid u = Uid.parse(uid);
            // The prefixed name is tried first and then the plain code, so a flow stored without
            // the prefix is still found.
            FunctionDefinition f = functionLoader.load(u, FlowPrefix.withPrefix(u.getCode()));
            if (f == null) {
                f = functionLoader.load(u, u.getCode());
            }
            if (f == null) {
                throw new UnknownFunctionException("flow", uid);
            }
            return flowInvoker.invoke(f, ctx, args);
        });
    }

    @Override
    public ParamEngineRuntimeConfig runtimeConfiguration() {
        return runtimeConfig;
    }

    /**
     * These setters pass straight through to EffectiveSetup, the two-argument forms with a null
     * profile; while any version or the date is set, prepare bypasses the shared cache.
     */
    public void setEffectiveVersion(String region, String version) {
        EffectiveSetup.setVersion(null, region, version);
    }

    public void setEffectiveVersion(String profileCode, String regionCode, String version) {
        EffectiveSetup.setVersion(profileCode, regionCode, version);
    }

    public void setEffectiveDate(Date date) {
        EffectiveSetup.setDate(date);
    }

    public void clearEffectiveVersion(String region) {
        EffectiveSetup.clearVersion(null, region);
    }

    public void clearEffectiveVersion(String profileCode, String regionCode) {
        EffectiveSetup.clearVersion(profileCode, regionCode);
    }

    public void clearEffectiveVersions() {
        EffectiveSetup.clearVersions();
    }

    public void clearEffectiveDate() {
        EffectiveSetup.clearDate();
    }

    /**
     * Clears versions and date together, as cleanUpThreadResources does.
     */
    public void clearEffectiveSetup() {
        EffectiveSetup.clear();
    }

    /**
     * Codes of every profile in the database, sorted.
     */
    public List<String> getProfiles() {
        return jdbc.query("select code from @DOMAIN_PROFILE order by code", rs -> rs.getString(1));
    }

    /**
     * Profiles that hold parameterisation or domain data.
     */
    public Set<String> getExistingProfiles() {
        // The set keeps first-seen order across the three queries and drops duplicates; null
        // profile codes and archived rows are not counted.
        Set<String> result = new LinkedHashSet<>();
        for (String sql : List.of("select distinct profile_code from @Parameter where archive = 0",
                "select distinct profile_code from @HYP_FUNCTION where archive = 0",
                "select distinct profile_code from @DomainElement where archive = 0")) {
            jdbc.query(sql, rs -> rs.getString(1)).stream().filter(p -> p != null).forEach(result::add);
        }
        return result;
    }

    @Override
    public DomainObject getDomain(String profile, String objectPath) {
        return domainCache != null ? domainCache.getDomain(profile, objectPath) : null;
    }

    /**
     * Digest of the head element: a parameter's stored digest; for functions and flows the SHA-1 of
     * type, arguments and body. Null when there is none.
     */
    public String getDigest(Type type, String elementCode) {
        // Parameters use the stored digest of the head, unarchived row with the lowest id;
        // functions and flows are loaded from the bare element code, flows only under the flow
        // prefix here, and the hash covers type, arguments and body joined by newlines, so a
        // change in any of them changes the digest.
        switch (type) {
            case PARAMETER: {
                List<String> d = jdbc.query("select digest from @Parameter where name = ? and archive = 0 and head = 1 order by id",
                        rs -> rs.getString(1), elementCode);
                return d.isEmpty() ? null : d.get(0);
            }
            case FUNCTION:
            case FLOW: {
                Uid u = new Uid(elementCode, null, 0, 0);
                FunctionDefinition f = functionLoader.load(u, type == Type.FLOW ? FlowPrefix.withPrefix(elementCode) : elementCode);
                return f != null ? sha1(f.getType() + "\n" + f.getArguments() + "\n" + f.getBody()) : null;
            }
            default:
                return null;
        }
    }

    /**
     * Needed when a thread is reused, since effective versions and date set for one task would
     * otherwise still apply to the next task on that thread.
     */
    public void cleanUpThreadResources() {
        EffectiveSetup.clear();
    }

    /**
     * Without profiling the body runs directly; with it, DiagnosticCallStack.record runs the body
     * under the element type, name and instance id with the configured flush strategy.
     */
    private <T> T profiled(ElementType type, String name, Supplier<T> body) {
        if (!profilerEnabled) {
            return body.get();
        }
        return DiagnosticCallStack.record(type, name, flushStrategy, instanceId, body);
    }

    /**
     * Lower-case hex of the SHA-1 of the UTF-8 bytes; every Java platform must provide SHA-1, so
     * the catch is not expected to run.
     */
    private static String sha1(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
