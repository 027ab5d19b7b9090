/*
 * Immutable filter of optional element type and code for work-session element queries; EMPTY
 * leaves both null, so it adds no condition.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.mp.api.dto.worksession.MpElementType;

import lombok.Builder;

@Builder
public record FindWorkSessionElementsByFilter(MpElementType type,
                                              String code) {
    public static final FindWorkSessionElementsByFilter EMPTY = FindWorkSessionElementsByFilter.builder().build();
}
