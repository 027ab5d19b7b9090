package io.oblevik.core.mp.dao;

/**
 * Read-only projection of a Parameter's id, name and head flag.
 */
public interface ParameterView {
    int getId();

    String getName();

    boolean isHead();
}
