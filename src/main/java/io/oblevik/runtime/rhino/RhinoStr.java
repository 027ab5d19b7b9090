/*
 * String helpers for scripts: each argument is first converted with ScriptValues.toStr, and the
 * work goes to commons-lang StringUtils, which accepts null. So a null conversion result gives a
 * defined answer, such as isEmpty and isBlank true, length 0 and trim null, rather than an
 * exception.
 */
package io.oblevik.runtime.rhino;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Script variable {@code str}: null-safe string helpers.
 */
public class RhinoStr {

    public static final RhinoStr INSTANCE = new RhinoStr();

    public boolean isEmpty(Object s) {
        return StringUtils.isEmpty(ScriptValues.toStr(s));
    }

    public boolean isBlank(Object s) {
        return StringUtils.isBlank(ScriptValues.toStr(s));
    }

    public String trim(Object s) {
        return StringUtils.trim(ScriptValues.toStr(s));
    }

    public String upper(Object s) {
        return StringUtils.upperCase(ScriptValues.toStr(s));
    }

    public String lower(Object s) {
        return StringUtils.lowerCase(ScriptValues.toStr(s));
    }

    public int length(Object s) {
        return StringUtils.length(ScriptValues.toStr(s));
    }

    /**
     * StringUtils.substring clamps out-of-range indices and counts negative ones from the end, so
     * substring("abcdef", -3, 10) gives "def".
     */
    public String substring(Object s, int start, int end) {
        return StringUtils.substring(ScriptValues.toStr(s), start, end);
    }

    public boolean contains(Object s, Object part) {
        return StringUtils.contains(ScriptValues.toStr(s), ScriptValues.toStr(part));
    }

    public boolean startsWith(Object s, Object prefix) {
        return StringUtils.startsWith(ScriptValues.toStr(s), ScriptValues.toStr(prefix));
    }

    public boolean endsWith(Object s, Object suffix) {
        return StringUtils.endsWith(ScriptValues.toStr(s), ScriptValues.toStr(suffix));
    }

    public String replace(Object s, Object search, Object replacement) {
        return StringUtils.replace(ScriptValues.toStr(s), ScriptValues.toStr(search), ScriptValues.toStr(replacement));
    }

    public List<String> split(Object s, Object separator) {
        String text = ScriptValues.toStr(s);
        // Splits on the whole separator and keeps empty tokens, so "a,,b" with "," gives [a, , b].
        // The result is a mutable ArrayList that scripts may change, and a null text gives an
        // empty list.
        return text == null ? new ArrayList<>() : new ArrayList<>(List.of(StringUtils.splitByWholeSeparatorPreserveAllTokens(text, ScriptValues.toStr(separator))));
    }

    public String join(Iterable<?> items, Object separator) {
        List<String> parts = new ArrayList<>();
        items.forEach(item -> parts.add(ScriptValues.toStr(item)));
        // A null separator becomes empty through defaultString; items converted to null are joined
        // as the text "null" by String.join.
        return String.join(StringUtils.defaultString(ScriptValues.toStr(separator)), parts);
    }

    public String leftPad(Object s, int size, Object pad) {
        // StringUtils.leftPad treats a null or empty pad as a single space; leftPad("7", 3, "0")
        // gives "007".
        return StringUtils.leftPad(ScriptValues.toStr(s), size, ScriptValues.toStr(pad));
    }

    public String rightPad(Object s, int size, Object pad) {
        return StringUtils.rightPad(ScriptValues.toStr(s), size, ScriptValues.toStr(pad));
    }

    public boolean equalsIgnoreCase(Object a, Object b) {
        return StringUtils.equalsIgnoreCase(ScriptValues.toStr(a), ScriptValues.toStr(b));
    }
}
