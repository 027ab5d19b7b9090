/*
 * Runtime exception that carries only a message and can be created from any package through its
 * public constructor.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class MissingTagException extends OblevikRuntimeException {

    public MissingTagException(String msg) {
        super(msg);
    }
}
