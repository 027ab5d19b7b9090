package io.oblevik.core.mp.api.dto.worksession;

import java.util.Set;

/**
 * Cohesion verification result.
 *
 * @param changedElements          elements that changed in specific region version, in context of session.
 * @param toRebaseElements         elements that can be rebased.
 * @param cohesionConflictElements session elements in conflict.
 */
public record WorkSessionCohesionVerificationResult(
    Set<WorkSessionChangedElementDto> changedElements,
    Set<WorkSessionChangedElementDto> toRebaseElements,
    Set<CohesionConflictElement> cohesionConflictElements) {
}
