/*
 * Step applied to an alias parameter after its master changes: isVisitRequired tests whether the
 * alias needs the step, and visit edits the alias in place.
 */
package io.oblevik.core.mp.service.parameter.alias;

import io.oblevik.core.mp.api.dto.ParameterDto;

import org.springframework.lang.NonNull;

public interface AliasUpdateVisitor {

    void visit(@NonNull ParameterDto aliasDto, @NonNull AliasUpdateVisitorContext context);

    boolean isVisitRequired(@NonNull ParameterDto aliasDto, @NonNull AliasUpdateVisitorContext context);
}
