/*
 * Wraps one engine result row for scripts and reads cells by position or by name. Each cell is
 * handed to ScriptValues for unwrapping or typed conversion. raw() returns the row itself, which
 * is how ScriptValues.unwrap sees through this wrapper to the row's first cell.
 */
package io.oblevik.runtime.rhino.value;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.rhino.ScriptValues;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One result row of a decision table as a script sees it; cells by position or by output level name.
 */
public class RhinoMultiValue {

    private final MultiValue row;

    public RhinoMultiValue(MultiValue row) {
        this.row = row;
    }

    public MultiValue raw() {
        return row;
    }

    public int size() {
        return row.size();
    }

    public Object get(int index) {
        // The cell holder is unwrapped, so scripts get the plain cell value, or null for an empty
        // cell.
        return ScriptValues.unwrap(row.getHolder(index));
    }

    public Object get(String name) {
        return ScriptValues.unwrap(row.getHolder(name));
    }

    public String getString(String name) {
        return ScriptValues.toStr(row.getHolder(name));
    }

    public BigDecimal getDecimal(String name) {
        return ScriptValues.toDecimal(row.getHolder(name));
    }

    public Integer getInteger(String name) {
        return ScriptValues.toInteger(row.getHolder(name));
    }

    public Date getDate(String name) {
        return ScriptValues.toDate(row.getHolder(name));
    }

    public Boolean getBoolean(String name) {
        return ScriptValues.toBoolean(row.getHolder(name));
    }

    @Override
    public String toString() {
        // String.valueOf prints a null row as "null" instead of throwing.
        return String.valueOf(row);
    }
}
