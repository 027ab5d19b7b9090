/*
 * Runtime exception that carries only a message; its package-private constructor means only code
 * in this package can create it.
 */
package io.oblevik.core.mp.service.tag;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public class DuplicateTagException extends OblevikRuntimeException {


    DuplicateTagException(String msg) {
        super(msg);
    }


}
