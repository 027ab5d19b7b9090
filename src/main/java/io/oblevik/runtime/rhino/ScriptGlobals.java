package io.oblevik.runtime.rhino;

import io.oblevik.runtime.constants.FunctionCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The helper objects every script sees, completed from the objects registered on an invoker: str, util, math,
 * date, type and, when an engine facade is registered, domain. Registered objects win over the defaults.
 */
public final class ScriptGlobals {

    public static final String DOMAIN = "domain";

    private ScriptGlobals() {
    }

    public static Map<String, Object> complete(Map<String, Object> registered) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put(FunctionCode.STR, RhinoStr.INSTANCE);
        all.put(FunctionCode.UTIL, RhinoUtil.INSTANCE);
        all.put(FunctionCode.MATH, RhinoMath.INSTANCE);
        all.put(FunctionCode.DATE, RhinoDate.INSTANCE);
        all.put(FunctionCode.TYPE, new RhinoType());
        registered.values().stream()
                .filter(RhinoOblevik.class::isInstance)
                .findFirst()
                .ifPresent(o -> all.put(DOMAIN, new RhinoDomain(((RhinoOblevik) o).engine)));
        all.putAll(registered);
        return all;
    }
}
