/*
 * A ParamValue that holds no rows: rows gives an empty list, size is zero, and toString prints
 * ParamValue[] so an empty result can be recognized in logs.
 */
package io.oblevik.runtime.core;

import java.util.Collections;
import java.util.List;

import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;

/**
 * A value with no rows.
 */
public class EmptyParamValue implements ParamValue {

    @Override
    public List<MultiValue> rows() {
        return Collections.emptyList();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public String toString() {
        return "ParamValue[]";
    }
}
