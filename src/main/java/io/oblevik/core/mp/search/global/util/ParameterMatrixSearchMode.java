/*
 * Three modes a parameter matrix search can be run in.
 */
package io.oblevik.core.mp.search.global.util;

public enum ParameterMatrixSearchMode {
    FULL,
    CURRENT_VIEW,
    HISTORIC
}
