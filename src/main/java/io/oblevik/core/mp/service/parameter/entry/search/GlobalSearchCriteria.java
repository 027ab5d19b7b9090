/*
 * Immutable value holder for a search value, a parameter name and a work session id, with a
 * Lombok-generated constructor, getters, equality and toString.
 */
package io.oblevik.core.mp.service.parameter.entry.search;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Getter
public final class GlobalSearchCriteria {

    private final String searchValue;

    private final String parameterName;

    private final Integer workSessionId;

}
