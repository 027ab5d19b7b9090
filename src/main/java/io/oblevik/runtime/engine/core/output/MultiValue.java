/*
 * One result row whose cells are reached by position or by output-level name. A cell is a single
 * ValueHolder or a ValueHolder array. The typed getters go through getHolder and refuse array
 * cells, while getArray accepts both kinds. toMap and toString unwrap the holders into plain
 * values or strings.
 */
package io.oblevik.runtime.engine.core.output;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import io.oblevik.runtime.engine.core.type.ValueHolder;

/**
 * One result row. A cell is a {@link ValueHolder}, or a {@code ValueHolder[]} when its output
 * level is an array. Cells are addressed by position or by output-level name.
 */
public class MultiValue {

    private final Object[] cells;
    private final String[] names;

    /**
     * Both arrays are kept as passed, without copying, so the caller must not change them
     * afterwards; names may be null.
     */
    public MultiValue(Object[] cells, String[] names) {
        this.cells = cells;
        this.names = names;
    }

    public int size() {
        return cells.length;
    }

    public Object get(int index) {
        return cells[index];
    }

    /**
     * Name lookup costs a linear scan on each call through indexOf.
     */
    public Object get(String name) {
        return cells[indexOf(name)];
    }

    public boolean isArray(int index) {
        return cells[index] instanceof ValueHolder[];
    }

    /**
     * Throws for an array cell; a null cell comes back as null.
     */
    public ValueHolder getHolder(int index) {
        Object cell = cells[index];
        if (cell instanceof ValueHolder[]) {
            throw new IllegalStateException("cell " + index + " is an array, use getArray");
        }
        return (ValueHolder) cell;
    }

    public ValueHolder getHolder(String name) {
        return getHolder(indexOf(name));
    }

    /**
     * Wraps a single holder into a one-element array, so callers can treat every cell as an array.
     */
    public ValueHolder[] getArray(int index) {
        Object cell = cells[index];
        return cell instanceof ValueHolder[] a ? a : new ValueHolder[]{(ValueHolder) cell};
    }

    public ValueHolder[] getArray(String name) {
        return getArray(indexOf(name));
    }

    public String getString(int index) {
        return getHolder(index).getString();
    }

    public String getString(String name) {
        return getHolder(name).getString();
    }

    public BigDecimal getBigDecimal(int index) {
        return getHolder(index).getBigDecimal();
    }

    public BigDecimal getBigDecimal(String name) {
        return getHolder(name).getBigDecimal();
    }

    public Integer getInteger(int index) {
        return getHolder(index).getInteger();
    }

    public Integer getInteger(String name) {
        return getHolder(name).getInteger();
    }

    public Long getLong(int index) {
        return getHolder(index).getLong();
    }

    public Long getLong(String name) {
        return getHolder(name).getLong();
    }

    public Date getDate(int index) {
        return getHolder(index).getDate();
    }

    public Date getDate(String name) {
        return getHolder(name).getDate();
    }

    public Boolean getBoolean(int index) {
        return getHolder(index).getBoolean();
    }

    public Boolean getBoolean(String name) {
        return getHolder(name).getBoolean();
    }

    public String[] getNames() {
        // Returns a copy, so callers cannot rename the row's columns.
        return names.clone();
    }

    /**
     * Name to plain value (a holder's value, or a list of values for an array cell), in column order.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < cells.length; i++) {
            // Falls back to the position as key, for example "2", when names is null, too short or
            // holds null at that place.
            String key = names != null && i < names.length && names[i] != null ? names[i] : String.valueOf(i);
            Object cell = cells[i];
            if (cell instanceof ValueHolder[] arr) {
                map.put(key, Arrays.stream(arr).map(ValueHolder::getValue).toList());
            } else {
                // A null cell maps to a null value rather than being left out, so every column
                // keeps its key.
                map.put(key, cell != null ? ((ValueHolder) cell).getValue() : null);
            }
        }
        return map;
    }

    /**
     * Exact matches win over case-insensitive ones. Example: with names ["Rate","rate"], "rate"
     * gives index 1 and "RATE" gives index 0. An unknown name, or a null names array, throws and
     * lists the known names.
     */
    private int indexOf(String name) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (name.equals(names[i])) {
                    return i;
                }
            }
            for (int i = 0; i < names.length; i++) {
                if (name.equalsIgnoreCase(names[i])) {
                    return i;
                }
            }
        }
        throw new IllegalArgumentException("unknown output level: " + name + ", known: " + Arrays.toString(names));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object c = cells[i];
            // Array cells print as a bracketed list of their strings, and null cells print as
            // "null".
            sb.append(c instanceof ValueHolder[] a ? Arrays.toString(Arrays.stream(a).map(ValueHolder::getString).toArray())
                    : c != null ? ((ValueHolder) c).getString() : null);
        }
        return sb.append(']').toString();
    }
}
