/*
 * Holds the package-private sentinel that progress code reads as "total count unknown".
 */
package io.oblevik.core.service;

class IntegerProgressConstants {
    static final int UNKNOWN_OVERALL_NUMBER = -1;

    private IntegerProgressConstants() {
        throw new UnsupportedOperationException("util class");
    }
}
