/*
 * Turns a domain attribute's raw text into a value. Literals pass through unchanged; every other
 * type is parsed into a Reference and sent to the engine (get, call or flow) or to the
 * util-function executor, and select then narrows the result. Reference.parse cuts off a trailing
 * selector first and then an argument list; args converts the argument tokens at call time against
 * the current context.
 */
package io.oblevik.runtime.core.domain;

import java.util.ArrayList;
import java.util.List;

import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.model.Type;

import lombok.RequiredArgsConstructor;

/**
 * Computes domain-attribute values through the engine. A reference reads
 * {@code name}, {@code name(arg, ...)} (functions, util functions, flows) and/or {@code name[selector]}:
 * the selector picks an output level by position (from 0) or name of a parameter's first row, or an
 * output of a flow. Arguments are literals: quoted texts, numbers, true/false, null; any other token is
 * read from the context.
 */
@RequiredArgsConstructor
public class AttributeValueResolver {

    private final OblevikEngine engine;

    public Object resolve(Type type, String rawValue, ParamContext ctx) {
        // A null type, LITERAL, or null text returns the raw value unchanged, and no reference is
        // parsed.
        if (type == null || type == Type.LITERAL || rawValue == null) {
            return rawValue;
        }
        Reference ref = Reference.parse(rawValue);
        switch (type) {
            case PARAMETER:
                return select(engine.get(ref.name, ctx), ref.selector);
            case FUNCTION:
                return select(engine.call(ref.name, ctx, ref.args(ctx)), ref.selector);
            case UTIL_FUNCTION:
                // Names the built-in util executor supports run there; any other name falls back
                // to engine.call, as for FUNCTION.
                return UtilFunctionExecutorImpl.INSTANCE.supports(ref.name)
                        ? select(UtilFunctionExecutorImpl.INSTANCE.execute(ref.name, ctx, ref.args(ctx)), ref.selector)
                        : select(engine.call(ref.name, ctx, ref.args(ctx)), ref.selector);
            case FLOW:
                return select(engine.flow(ref.name, ctx, ref.args(ctx)), ref.selector);
            default:
                return rawValue;
        }
    }

    /**
     * For a ParamValue, an empty result gives null, and a selector picks a cell of the first row.
     * Without a selector, a single row with one cell is unwrapped, and any larger result is
     * returned whole. A FlowResult with a selector gives the output of that name; anything else
     * passes through.
     */
    private static Object select(Object result, String selector) {
        if (result instanceof ParamValue pv) {
            if (pv.size() == 0) {
                return null;
            }
            MultiValue row = pv.rows().get(0);
            if (selector != null) {
                // All-digit selectors are positions, so "2" reads the third cell; any other
                // selector, such as "price", reads the cell of that name.
                return selector.chars().allMatch(Character::isDigit) ? value(row.get(Integer.parseInt(selector))) : value(row.get(selector));
            }
            return pv.size() == 1 && row.size() == 1 ? value(row.get(0)) : pv;
        }
        if (result instanceof FlowResult fr && selector != null) {
            return fr.getResult().get(selector);
        }
        return result;
    }

    private static Object value(Object cell) {
        // Cells holding a ValueHolder are unwrapped to their plain value.
        return cell instanceof io.oblevik.runtime.engine.core.type.ValueHolder h ? h.getValue() : cell;
    }

    static final class Reference {
        String name;
        String selector;
        List<String> rawArgs = new ArrayList<>();

        /**
         * Example: "f(1, 'a')[0]" gives selector "0", name "f" and raw arguments "1" and " 'a'".
         * The selector is cut first, so the text then ends in ')'. Both cuts require the opening
         * character past index 0, so a text starting with '(' or '[' stays a bare name.
         */
        static Reference parse(String text) {
            Reference r = new Reference();
            String s = text.trim();
            int sel = s.lastIndexOf('[');
            if (sel > 0 && s.endsWith("]")) {
                r.selector = s.substring(sel + 1, s.length() - 1).trim();
                s = s.substring(0, sel).trim();
            }
            int open = s.indexOf('(');
            if (open > 0 && s.endsWith(")")) {
                String inner = s.substring(open + 1, s.length() - 1);
                s = s.substring(0, open).trim();
                r.rawArgs = splitArgs(inner);
            }
            r.name = s;
            return r;
        }

        /**
         * Arguments are converted again on every call, so tokens read from the context see its
         * current values.
         */
        Object[] args(ParamContext ctx) {
            Object[] out = new Object[rawArgs.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = literal(rawArgs.get(i), ctx);
            }
            return out;
        }

        /**
         * Checked in order: text in single or double quotes loses its quotes, then null, then
         * true/false, then integers as Long, then decimals as BigDecimal (".5" qualifies, "1."
         * does not). Any other token is a context key, and it gives null when there is no context.
         */
        private static Object literal(String token, ParamContext ctx) {
            String t = token.trim();
            if (t.length() >= 2 && (t.startsWith("'") && t.endsWith("'") || t.startsWith("\"") && t.endsWith("\""))) {
                return t.substring(1, t.length() - 1);
            }
            if (t.equals("null")) {
                return null;
            }
            if (t.equals("true") || t.equals("false")) {
                return Boolean.valueOf(t);
            }
            if (t.matches("-?\\d+")) {
                return Long.valueOf(t);
            }
            if (t.matches("-?\\d*\\.\\d+")) {
                return new java.math.BigDecimal(t);
            }
            return ctx != null ? ctx.get(t) : null;
        }

        /**
         * Splits on commas outside quotes and keeps the quotes and spaces for literal to handle;
         * "'a,b', 2" gives "'a,b'" and " 2".
         */
        private static List<String> splitArgs(String inner) {
            List<String> out = new ArrayList<>();
            if (inner.isBlank()) {
                return out;
            }
            StringBuilder cur = new StringBuilder();
            char quote = 0;
            for (char ch : inner.toCharArray()) {
                if (quote != 0) {
                    cur.append(ch);
                    if (ch == quote) {
                        quote = 0;
                    }
                } else if (ch == '\'' || ch == '"') {
                    quote = ch;
                    cur.append(ch);
                } else if (ch == ',') {
                    out.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(ch);
                }
            }
            out.add(cur.toString());
            return out;
        }
    }
}
