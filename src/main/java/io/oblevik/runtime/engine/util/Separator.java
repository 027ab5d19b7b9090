/*
 * Line separator constant; Lombok generates getValue() and the constructor.
 */
package io.oblevik.runtime.engine.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum Separator {

    /** The line separator. */
    DEFAULT("\n");

    private final String value;
}
