package io.oblevik.runtime.engine.core.matcher;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import io.oblevik.runtime.engine.core.type.Types;
import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * The matchers an input level names by code (case-insensitive):
 * <ul>
 * <li>none, "default", "eq", "equals": the cell decoded with the level type equals the value;</li>
 * <li>"between", "between/ie", "between/ii", "between/ei", "between/ee": the cell is a range "from~to"
 * (or "from..to"); i/e tell whether the lower/upper bound is inclusive or exclusive; a blank or "*"
 * bound is open; plain "between" is "between/ie";</li>
 * <li>"in": the cell is a comma-separated list of values;</li>
 * <li>"like": the cell is an SQL pattern with % and _ (case-insensitive);</li>
 * <li>"regex": the cell is a regular expression that must match the whole value;</li>
 * <li>"gt", "ge", "lt", "le": the value compared with the cell.</li>
 * </ul>
 */
public final class Matchers {

    public static final Matcher EQUALS = (value, pattern, type) -> !value.isNull() && equalTo(value, pattern, type);

    private static final Map<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    private static final Map<String, Matcher> REGISTRY = Map.ofEntries(
            Map.entry("default", EQUALS),
            Map.entry("eq", EQUALS),
            Map.entry("equals", EQUALS),
            Map.entry("between", between(true, false)),
            Map.entry("between/ie", between(true, false)),
            Map.entry("between/ii", between(true, true)),
            Map.entry("between/ei", between(false, true)),
            Map.entry("between/ee", between(false, false)),
            Map.entry("in", Matchers::in),
            Map.entry("like", Matchers::like),
            Map.entry("regex", Matchers::regex),
            Map.entry("gt", compare(c -> c > 0)),
            Map.entry("ge", compare(c -> c >= 0)),
            Map.entry("lt", compare(c -> c < 0)),
            Map.entry("le", compare(c -> c <= 0)));

    private Matchers() {
    }

    /**
     * The matcher for a code; a null or blank code gives the equality matcher.
     */
    public static Matcher get(String code) {
        if (code == null || code.isBlank()) {
            return EQUALS;
        }
        Matcher m = REGISTRY.get(code.trim().toLowerCase(Locale.ROOT));
        if (m == null) {
            throw new IllegalArgumentException("unknown matcher: " + code);
        }
        return m;
    }

    private static boolean equalTo(ValueHolder value, String pattern, String type) {
        if (isStringType(type)) {
            return pattern.equals(value.getString());
        }
        try {
            ValueHolder cell = Types.decode(type, pattern);
            return !cell.isNull() && cell.compareTo(Types.decode(type, value.getString())) == 0;
        } catch (RuntimeException e) {
            return pattern.equals(value.getString());
        }
    }

    private static Matcher between(boolean lowerInclusive, boolean upperInclusive) {
        return (value, pattern, type) -> {
            if (value.isNull()) {
                return false;
            }
            String[] bounds = splitRange(pattern);
            if (bounds == null) {
                return equalTo(value, pattern, type);
            }
            ValueHolder v = typed(value, type);
            if (!isOpen(bounds[0])) {
                int c = v.compareTo(Types.decode(type, bounds[0].trim()));
                if (c < 0 || (c == 0 && !lowerInclusive)) {
                    return false;
                }
            }
            if (!isOpen(bounds[1])) {
                int c = v.compareTo(Types.decode(type, bounds[1].trim()));
                return c < 0 || (c == 0 && upperInclusive);
            }
            return true;
        };
    }

    private static boolean in(ValueHolder value, String pattern, String type) {
        if (value.isNull()) {
            return false;
        }
        for (String item : pattern.split(",")) {
            if (equalTo(value, item.trim(), type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(ValueHolder value, String pattern, String type) {
        if (value.isNull()) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        Pattern p = PATTERNS.computeIfAbsent("like:" + re, k -> Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
        return p.matcher(value.getString()).matches();
    }

    private static boolean regex(ValueHolder value, String pattern, String type) {
        return !value.isNull() && PATTERNS.computeIfAbsent("re:" + pattern, k -> Pattern.compile(pattern)).matcher(value.getString()).matches();
    }

    private static Matcher compare(java.util.function.IntPredicate test) {
        return (value, pattern, type) -> !value.isNull() && test.test(typed(value, type).compareTo(Types.decode(type, pattern.trim())));
    }

    private static ValueHolder typed(ValueHolder value, String type) {
        return isStringType(type) ? value : Types.decode(type, value.getString());
    }

    private static String[] splitRange(String pattern) {
        int ix = pattern.indexOf('~');
        int len = 1;
        if (ix < 0) {
            ix = pattern.indexOf("..");
            len = 2;
        }
        if (ix < 0) {
            return null;
        }
        return new String[]{pattern.substring(0, ix), pattern.substring(ix + len)};
    }

    private static boolean isOpen(String bound) {
        return bound.isBlank() || bound.trim().equals("*");
    }

    private static boolean isStringType(String type) {
        return type == null || type.isBlank() || type.equalsIgnoreCase("string");
    }
}
