/*
 * Single-method contract, implementable by a lambda, that judges the current user's grants for one
 * attribute.
 */
package io.oblevik.core.access;

import io.oblevik.core.mp.api.dto.domain.DomainTypeAttributeDto;

@FunctionalInterface
public interface UserAccessService {

	boolean checkIfCurrentUserContainsLimitedGrants(DomainTypeAttributeDto domainTypeAttribute);

}
