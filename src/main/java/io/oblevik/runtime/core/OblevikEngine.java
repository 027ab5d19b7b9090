package io.oblevik.runtime.core;

import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.model.DomainObject;

/**
 * Evaluates parameters and calls functions and flows, each by uid ({@code code[@version][:sid][%mid]})
 * against a context.
 */
public interface OblevikEngine {

    ParamValue get(String parameterName, ParamContext ctx);

    Object call(String functionName, ParamContext ctx, Object... args);

    Object flow(String flowName, ParamContext ctx, Object... args);

    DomainObject getDomain(String profile, String objectPath);

    ParamEngineRuntimeConfig runtimeConfiguration();
}
