package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method parameter that takes a context path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CtxPathParam {

    CtxAttrType value() default CtxAttrType.VALUE;

    /** What a context path points at: a simple value, a single entity or a collection. */
    enum CtxAttrType {
        VALUE, NODE, COLLECTION
    }
}
