/*
 * Pairs a work session element with the reason it conflicts.
 */
package io.oblevik.core.mp.api.dto.worksession;

public record CohesionConflictElement(
    WorkSessionElement workSessionElement,
    ConflictReason conflictReason
) {
}
