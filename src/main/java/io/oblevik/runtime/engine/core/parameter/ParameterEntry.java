package io.oblevik.runtime.engine.core.parameter;

/**
 * One matrix row: input cells followed by output cells. The array is the row's live storage.
 */
public interface ParameterEntry {

    String[] getLevels();
}
