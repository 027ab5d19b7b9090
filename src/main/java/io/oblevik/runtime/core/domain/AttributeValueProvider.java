/*
 * Resolves a domain attribute's raw type and value through AttributeValueResolver, routing the
 * evaluation through the interceptor when one is set.
 */
package io.oblevik.runtime.core.domain;

import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.model.DomainAttribute;

import lombok.RequiredArgsConstructor;

/**
 * Supplies attribute values to domain objects, each evaluation passing through the interceptor.
 */
@RequiredArgsConstructor
public class AttributeValueProvider {

    private final AttributeValueResolver resolver;
    private final AttributeInterceptor interceptor;

    /**
     * Without an interceptor the resolver runs directly; with one, the evaluation is wrapped in a
     * supplier and handed over together with the attribute path.
     */
    public Object getValue(DomainAttribute attr, String path, ParamContext ctx) {
        if (interceptor == null) {
            return resolver.resolve(attr.getRawType(), attr.getRawValue(), ctx);
        }
        return interceptor.intercept(path, () -> resolver.resolve(attr.getRawType(), attr.getRawValue(), ctx));
    }
}
