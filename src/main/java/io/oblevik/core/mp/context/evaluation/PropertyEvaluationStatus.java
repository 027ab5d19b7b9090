package io.oblevik.core.mp.context.evaluation;

/**
 * Per-property outcome, as opposed to the whole-evaluation EvaluationStatus.
 */
public enum PropertyEvaluationStatus {
    /**
     * Property value was read without problems.
     */
    OK,
    /**
     * Errors occurred while reading property value.
     */
    INVALID,
    /**
     * Property was referenced but missing from context.
     */
    MISSING
}
