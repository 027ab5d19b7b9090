/*
 * An immutable ParamValue over its rows. The varargs constructor wraps the array with List.of and
 * the list constructor copies with List.copyOf; both reject null rows.
 */
package io.oblevik.runtime.engine.core.output;

import java.util.List;

public class ParamValueImpl implements ParamValue {

    private final List<MultiValue> rows;

    public ParamValueImpl(MultiValue... rows) {
        this.rows = List.of(rows);
    }

    public ParamValueImpl(List<MultiValue> rows) {
        this.rows = List.copyOf(rows);
    }

    @Override
    public List<MultiValue> rows() {
        return rows;
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public String toString() {
        return "ParamValue" + rows;
    }
}
