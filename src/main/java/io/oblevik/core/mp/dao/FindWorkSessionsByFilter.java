/*
 * Immutable set of optional criteria for searching work sessions. A null field adds no condition,
 * and each date pair forms an inclusive range. EMPTY leaves every field null, so it restricts
 * nothing.
 */
package io.oblevik.core.mp.dao;

import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;

import java.time.LocalDateTime;

import lombok.Builder;

@Builder
public record FindWorkSessionsByFilter(Integer id,
                                       WorkSessionStatus status,
                                       String userName,
                                       LocalDateTime startDateFrom,
                                       LocalDateTime startDateTo,
                                       LocalDateTime endDateFrom,
                                       LocalDateTime endDateTo
) {
    public static final FindWorkSessionsByFilter EMPTY = FindWorkSessionsByFilter.builder().build();
}
