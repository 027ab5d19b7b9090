/*
 * Script-side view of the engine: table lookups go through engine.get, and function or flow calls
 * go through engine.call and engine.flow. Each typed variant passes the raw result to the matching
 * ScriptValues converter. Some methods are aliases (value for getValue, getNum for getNumber), so
 * scripts using either spelling reach the same code. The only state is the engine reference, which
 * is shared across script calls.
 */
package io.oblevik.runtime.rhino;

import io.oblevik.runtime.core.OblevikEngine;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/**
 * The engine seen from a script (variables {@code oblevik}, {@code hyperon}, {@code mpp}): values of decision
 * tables, calls of functions and flows by name. The typed getters read the first cell of the first row.
 */
public class RhinoOblevik {

    final OblevikEngine engine;

    public RhinoOblevik(OblevikEngine engine) {
        this.engine = engine;
    }

    /**
     * Returns the raw ParamValue with all rows, for scripts that need more than the first row.
     */
    public ParamValue getParamValue(String name, ParamContext ctx) {
        return engine.get(name, ctx);
    }

    /**
     * The first matching row, or null.
     */
    public RhinoMultiValue get(String name, ParamContext ctx) {
        ParamValue pv = engine.get(name, ctx);
        // Returns null for a missing result or zero rows; otherwise only row 0 is wrapped and any
        // further rows are dropped.
        return pv == null || pv.size() == 0 ? null : new RhinoMultiValue(pv.rows().get(0));
    }

    public Object getValue(String name, ParamContext ctx) {
        // Each typed getter calls engine.get on its own, so a script reading one table as two
        // types evaluates it twice.
        return ScriptValues.unwrap(engine.get(name, ctx));
    }

    public Object value(String name, ParamContext ctx) {
        return getValue(name, ctx);
    }

    public String getString(String name, ParamContext ctx) {
        return ScriptValues.toStr(engine.get(name, ctx));
    }

    public Double getNumber(String name, ParamContext ctx) {
        return ScriptValues.toDouble(engine.get(name, ctx));
    }

    public Double getNum(String name, ParamContext ctx) {
        return getNumber(name, ctx);
    }

    public BigDecimal getDecimal(String name, ParamContext ctx) {
        // Use this instead of getNumber where binary floating point rounding matters.
        return ScriptValues.toDecimal(engine.get(name, ctx));
    }

    public Integer getInteger(String name, ParamContext ctx) {
        return ScriptValues.toInteger(engine.get(name, ctx));
    }

    public Date getDate(String name, ParamContext ctx) {
        // Returns the engine's java.util.Date; getLocalDate and getLocalDateTime convert the same
        // kind of result to java.time values.
        return ScriptValues.toDate(engine.get(name, ctx));
    }

    public LocalDate getLocalDate(String name, ParamContext ctx) {
        return ScriptValues.toLocalDate(engine.get(name, ctx));
    }

    public LocalDateTime getLocalDateTime(String name, ParamContext ctx) {
        return ScriptValues.toLocalDateTime(engine.get(name, ctx));
    }

    public Boolean getBoolean(String name, ParamContext ctx) {
        return ScriptValues.toBoolean(engine.get(name, ctx));
    }

    /**
     * Returns whatever engine.call produces without conversion; callValue applies the same
     * unwrapping as getValue.
     */
    public Object call(String name, ParamContext ctx, Object... args) {
        return engine.call(name, ctx, args);
    }

    public Object callValue(String name, ParamContext ctx, Object... args) {
        return ScriptValues.unwrap(engine.call(name, ctx, args));
    }

    public String callString(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toStr(engine.call(name, ctx, args));
    }

    public BigDecimal callDecimal(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toDecimal(engine.call(name, ctx, args));
    }

    public Integer callInteger(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toInteger(engine.call(name, ctx, args));
    }

    public Double callNumber(String name, ParamContext ctx, Object... args) {
        // Returns a Double, not a BigDecimal; callDecimal keeps decimal precision.
        return ScriptValues.toDouble(engine.call(name, ctx, args));
    }

    public Boolean callBoolean(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toBoolean(engine.call(name, ctx, args));
    }

    public Date callDate(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toDate(engine.call(name, ctx, args));
    }

    public LocalDate callLocalDate(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toLocalDate(engine.call(name, ctx, args));
    }

    public LocalDateTime callLocalDateTime(String name, ParamContext ctx, Object... args) {
        return ScriptValues.toLocalDateTime(engine.call(name, ctx, args));
    }

    /**
     * Runs a flow; the result maps the flow's output names to their values.
     */
    public Object flow(String name, ParamContext ctx, Object... args) {
        // Returned without conversion, unlike the call variants.
        return engine.flow(name, ctx, args);
    }
}
