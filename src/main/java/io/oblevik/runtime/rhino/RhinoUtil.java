/*
 * Gives scripts null tests, defaults and value matching. Each method first passes its arguments
 * through ScriptValues.unwrap, so undefined, wrapped values and single-cell engine values behave
 * like the plain value they hold. The methods share no state, and the single INSTANCE is the
 * object the script globals register.
 */
package io.oblevik.runtime.rhino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Script variable {@code util}: null handling and small collection helpers.
 */
public class RhinoUtil {

    public static final RhinoUtil INSTANCE = new RhinoUtil();

    public boolean isNull(Object value) {
        return ScriptValues.unwrap(value) == null;
    }

    public Object nvl(Object value, Object defaultValue) {
        Object v = ScriptValues.unwrap(value);
        // The default is unwrapped too, so an undefined default yields null rather than a script
        // undefined.
        return v != null ? v : ScriptValues.unwrap(defaultValue);
    }

    public Object coalesce(Object... values) {
        for (Object value : values) {
            Object v = ScriptValues.unwrap(value);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * True when the value equals one of the candidates; numbers compare by value, everything else by its text.
     */
    public boolean in(Object value, Object... candidates) {
        Object v = ScriptValues.unwrap(value);
        for (Object candidate : candidates) {
            Object c = ScriptValues.unwrap(candidate);
            if (v instanceof Number && c instanceof Number) {
                // Numbers compare as decimals, so scale does not matter: a Double 2.0 and an
                // Integer 2 both become decimals that compareTo reports equal.
                if (ScriptValues.toDecimal(v).compareTo(ScriptValues.toDecimal(c)) == 0) {
                    return true;
                }
            } else if (Objects.equals(ScriptValues.toStr(v), ScriptValues.toStr(c))) {
                return true;
            }
        }
        return false;
    }

    public List<Object> list(Object... values) {
        // Copied into an ArrayList so scripts can add to it, which the fixed-size Arrays.asList
        // view alone would refuse.
        return new ArrayList<>(Arrays.asList(values));
    }

    public Map<String, Object> map() {
        return new LinkedHashMap<>();
    }
}
