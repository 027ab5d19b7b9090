/*
 * Turns a Java type into the short type text shown in suggestion signatures. Four numeric
 * primitives map to "number"; other primitives keep their names; String, Object and any
 * ParamContext subtype get fixed short names; all other types use their simple name.
 */
package io.oblevik.core.mp.service.function.rhino.suggester.inspector;

import io.oblevik.runtime.engine.core.context.ParamContext;

public abstract class TypeDescriptor {

    public static String describe(Class<?> type) {
        return describe(type, false);
    }

    public static String describe(Class<?> type, boolean last) {
        if (type.isArray()) {
            String suffix = last ? "..." : "[]";
            // The component is always described with last=false, so int[][] as a last parameter
            // becomes "number[]...".
            return describe(type.getComponentType(), false) + suffix;
        }
        if (type.isPrimitive()) {
            if (type == float.class || type == double.class || type == int.class || type == long.class) {
                return "number";
            } else {
                return type.getName();
            }
        }
        if (type == String.class) {
            return "str";
        }
        if (type == Object.class) {
            return "obj";
        }
        if (ParamContext.class.isAssignableFrom(type)) {
            return "ctx";
        }
        return type.getSimpleName();
    }

}
