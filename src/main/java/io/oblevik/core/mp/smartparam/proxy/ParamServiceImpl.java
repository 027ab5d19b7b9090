/*
 * Resolves parameter, function and flow names against a perspective provider into engine uids,
 * then forwards the request to an OblevikEngineImpl. Each lookup goes to the perspective first,
 * scoped by a profile code, and a missing entry raises OblevikRuntimeException before the engine
 * is reached. The engine is not set by the constructor but later through setup, so every
 * delegating method relies on setup having run first. The remaining methods pass effective
 * version, date, profile, domain and cleanup requests straight to that engine.
 */
package io.oblevik.core.mp.smartparam.proxy;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.helper.UidHelper;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.runtime.core.OblevikEngineImpl;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.Type;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class ParamServiceImpl implements ParamService {

    private final PerspectiveProvider perspective;
    /**
     * Assigned only by setup; the Lombok constructor covers the final perspective field alone.
     */
    private OblevikEngineImpl engine;

    public void setup(OblevikEngineImpl engine) {
        this.engine = engine;
        log.info("param service is ready to use");
    }

    @Override
    public ParamValue get(String parameterName, ParamContext context) {
        return get(parameterName, context, null);
    }

    @Override
    public ParamValue get(String parameterName, ParamContext context, String profileCode) {
        ParameterDto p = perspective.getParameter(parameterName, profileCode);
        if (p == null) {
            throw new OblevikRuntimeException("Parameter not found in user perspective: " + parameterName);
        }
        // Stays 0 for a parameter that is not a slave, so the uid carries master id 0. A slave
        // instead carries the id of its master, looked up under the same profile code.
        int mid = 0;
        if (p.isSlave()) {
            ParameterDto master = perspective.getParameter(p.getMasterName(), profileCode);
            log.trace("found master {} for slave {}", master, p);
            if (master == null) {
                throw new OblevikRuntimeException("Master parameter not found in user perspective: " + p.getMasterName());
            }
            mid = master.getId();
        }
        // The engine is addressed by this uid, built from code, region version, session id and
        // master id, rather than by the parameter name.
        String uid = UidHelper.uid(p.getCode(), p.getRegionVersion(), p.getSessionId(), mid);
        return engine.get(uid, context);
    }

    @Override
    public Object call(String functionName, ParamContext ctx, Object... args) {
        return call(functionName, ctx, null, args);
    }

    @Override
    public Object call(String functionName, ParamContext ctx, String profileCode, Object... args) {
        // A name starting with "prop:" skips the perspective and goes to the engine unchanged as
        // its own uid. Any other name must be a function visible in the perspective under the
        // profile code.
        String uid = functionName;
        if (isRealFunction(functionName)) {
            FunctionDto f = perspective.getFunction(functionName, profileCode);
            if (f == null) {
                throw new OblevikRuntimeException("Function not found or unavailable for user: "+functionName);
            }
            uid = UidHelper.uid(f);
        }
        return engine.call(uid, ctx, args);
    }

    /**
     * Not an interface method here; like the other short forms, it passes a null profile code. It
     * returns FlowResult, narrowing the Object type declared by ParamService.
     */
    public FlowResult flow(String flowName, ParamContext ctx, Object... args) {
        return flow(flowName, ctx, null, args);
    }

    @Override
    public FlowResult flow(String flowName, ParamContext ctx, String profileCode, Object... args) {
        String uid = flowName;
        if (isRealFunction(flowName)) {
            // The perspective lookup uses the prefixed name, but the uid below is built from the
            // unprefixed flowName together with the found flow's region version and session id.
            String flowWithPrefix = FlowPrefix.withPrefix(flowName);
            FunctionDto f = perspective.getFlow(flowWithPrefix, profileCode);
            if (f == null) {
                throw new OblevikRuntimeException("Flow not found or unavailable for user: "+flowName);
            }
            uid = UidHelper.uid(flowName, f.getRegionVersion(), f.getSessionId());
        }
        return engine.flow(uid, ctx, args);
    }

    @Override
    public ParamEngineRuntimeConfig runtimeConfiguration() {
        return engine.runtimeConfiguration();
    }

    /**
     * These effective version and date setters and clears keep no state in this class; they only
     * forward to the engine.
     */
    public void setEffectiveVersion(String region, String version) {
        engine.setEffectiveVersion(region, version);
    }

    public void setEffectiveVersion(String profileCode, String regionCode, String version) {
        engine.setEffectiveVersion(profileCode, regionCode, version);
    }

    public void setEffectiveDate(Date date) {
        engine.setEffectiveDate(date);
    }

    public void clearEffectiveVersion(String region) {
        engine.clearEffectiveVersion(region);
    }

    public void clearEffectiveVersion(String profileCode, String regionCode) {
        engine.clearEffectiveVersion(profileCode, regionCode);
    }

    public void clearEffectiveVersions() {
        engine.clearEffectiveVersions();
    }

    public void clearEffectiveDate() {
        engine.clearEffectiveDate();
    }

    public void clearEffectiveSetup() {
        engine.clearEffectiveSetup();
    }

    public List<String> getProfiles() {
        return engine.getProfiles();
    }

    public Set<String> getExistingProfiles() {
        return engine.getExistingProfiles();
    }

    public DomainObject getDomain(String profile, String objectPath) {
        return engine.getDomain(profile, objectPath);
    }

    public String getDigest(Type type, String elementCode) {
        return engine.getDigest(type, elementCode);
    }

    public void cleanUpThreadResources() {
        engine.cleanUpThreadResources();
    }

    @Override
    public String getInstanceName() {
        return engine.getInstanceName();
    }

    @Override
    public String getInstanceId() {
        return engine.getInstanceId();
    }

    /**
     * Only the exact, case-sensitive "prop:" prefix counts; a null name throws
     * NullPointerException.
     */
    private boolean isArtificialFunction(String name) {
        return name.startsWith("prop:");
    }

    private boolean isRealFunction(String name) {
        return !isArtificialFunction(name);
    }

}
