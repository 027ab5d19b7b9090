/*
 * A mutable key to value store that the engine reads level inputs from. get tries the exact key,
 * then the longest stored dotted prefix, then the first token with its index; walk descends the
 * rest of the path through property and index. Level values are kept apart and returned by
 * getLevelValues, and clear resets both. Subclasses can change what a missing value yields by
 * overriding getNull.
 */
package io.oblevik.runtime.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.util.EngineUtil;

/**
 * The standard context: a key to value store that the engine reads level inputs from. A key is
 * looked up as given first ("client.age"); otherwise a dotted path is walked through nested values
 * (maps, lists with "[i]", contexts and bean getters). A missing value yields {@link #getNull()}.
 */
public class OblevikContext implements ParamContext {

    /** Returned by subclasses from getNull: "missing, do not fall back". The engine reads it as null. */
    protected static final Object SKIP_PARENT = new Object() {
        // Names the marker in logs and debug output.
        @Override
        public String toString() {
            return "SKIP_PARENT";
        }
    };

    /**
     * Insertion order is kept and shows in toString; containsKey tells a stored null apart from a
     * missing key.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object[] levelValues;

    public OblevikContext() {
    }

    /**
     * Replaces any earlier value and returns this for chaining.
     */
    public OblevikContext set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String path) {
        if (path == null) {
            return getNull();
        }
        // An exact key wins over walking, so a stored "client.age" is returned before "client" is
        // searched; a stored null comes back as null, not as getNull.
        if (values.containsKey(path)) {
            return values.get(path);
        }
        String[] tokens = EngineUtil.split(path, '.');
        // Longest prefix first. Example: for "a.b.c" with keys "a" and "a.b", "a.b" is found and
        // walked with "c"; "a" is tried only when "a.b" is absent.
        for (int split = tokens.length - 1; split > 0; split--) {
            String head = String.join(".", Arrays.copyOfRange(tokens, 0, split));
            if (values.containsKey(head)) {
                Object v = walk(values.get(head), Arrays.copyOfRange(tokens, split, tokens.length));
                // Once a prefix matches, a miss below it does not try any shorter prefix.
                return v != null ? v : getNull();
            }
        }
        Object v = walk(lookupIndexed(tokens[0]), Arrays.copyOfRange(tokens, 1, tokens.length));
        return v != null ? v : getNull();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Object[] getLevelValues() {
        return levelValues;
    }

    /**
     * Input values given directly, in input-level order; null lets the levels read the context.
     */
    public OblevikContext setLevelValues(Object[] levelValues) {
        this.levelValues = levelValues;
        return this;
    }

    public void clear() {
        values.clear();
        levelValues = null;
    }

    protected Object getNull() {
        return null;
    }

    private Object lookupIndexed(String token) {
        int br = token.indexOf('[');
        // The bracket must follow a name. For "items[0][1]" the key "items" is read and both
        // indices are applied; otherwise the whole token is looked up as a key.
        if (br > 0 && values.containsKey(token.substring(0, br))) {
            return index(values.get(token.substring(0, br)), token.substring(br));
        }
        return values.get(token);
    }

    private static Object walk(Object value, String[] tokens) {
        Object cur = value;
        for (String token : tokens) {
            // A null reached midway ends the walk, and get turns the result into getNull.
            if (cur == null) {
                return null;
            }
            int br = token.indexOf('[');
            String name = br >= 0 ? token.substring(0, br) : token;
            // A token that starts with a bracket has no name and only indexes the current value.
            if (!name.isEmpty()) {
                cur = property(cur, name);
            }
            if (br >= 0 && cur != null) {
                cur = index(cur, token.substring(br));
            }
        }
        return cur;
    }

    private static Object property(Object target, String name) {
        if (target instanceof ParamContext pc) {
            Object v = pc.get(name);
            // A nested context's SKIP_PARENT marker becomes null here.
            return v == SKIP_PARENT ? null : v;
        }
        if (target instanceof Map<?, ?> m) {
            return m.get(name);
        }
        // Only public methods are tried, in this order: getX, isX, then a method named exactly
        // like the property. An exception thrown by the getter is rethrown with its cause.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : List.of("get" + cap, "is" + cap, name)) {
            try {
                Method m = target.getClass().getMethod(getter);
                return m.invoke(target);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Getter " + getter + " failed on " + target.getClass().getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                // try the next form
            }
        }
        return null;
    }

    private static Object index(Object target, String brackets) {
        Object cur = target;
        String rest = brackets;
        while (cur != null && rest.startsWith("[")) {
            int end = rest.indexOf(']');
            // Each "[n]" step: an index at or beyond the size gives null, and so does a value that
            // is neither a list nor an array.
            int ix = Integer.parseInt(rest.substring(1, end).trim());
            if (cur instanceof List<?> l) {
                cur = ix < l.size() ? l.get(ix) : null;
            } else if (cur.getClass().isArray()) {
                cur = ix < java.lang.reflect.Array.getLength(cur) ? java.lang.reflect.Array.get(cur, ix) : null;
            } else {
                cur = null;
            }
            rest = rest.substring(end + 1);
        }
        return cur;
    }

    @Override
    public String toString() {
        // Level values are shown only when set.
        return "OblevikContext" + values + (levelValues != null ? " levels=" + Arrays.toString(levelValues) : "");
    }
}
