package io.oblevik.runtime.engine.core.output;

import java.util.Iterator;
import java.util.List;

/**
 * Result of evaluating a parameter: the matching rows, each with its output values.
 */
public interface ParamValue extends Iterable<MultiValue> {

    List<MultiValue> rows();

    int size();

    @Override
    default Iterator<MultiValue> iterator() {
        return rows().iterator();
    }
}
