/*
 * Declares how parameter values are looked up, functions called and flows run by name under a
 * profile code, and how the engine instance reports its name and id.
 */
package io.oblevik.core.mp.smartparam.proxy;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

public interface ParamService extends OblevikEngine {

    ParamValue get(String parameterName, ParamContext context, String profileCode);

    Object call(String functionName, ParamContext ctx, String profileCode, Object... args);

    Object flow(String flowName, ParamContext ctx, String profileCode, Object... args);

    String getInstanceName();

    String getInstanceId();
}
