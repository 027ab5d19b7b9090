package io.oblevik.runtime.core.domain;

import java.util.function.Supplier;

/**
 * A hook around the evaluation of a domain attribute (e.g. for diagnostics). It must run the
 * evaluation and return its result.
 */
public interface AttributeInterceptor {

    Object intercept(String attributePath, Supplier<Object> evaluation);
}
