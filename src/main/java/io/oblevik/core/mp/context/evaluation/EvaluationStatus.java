package io.oblevik.core.mp.context.evaluation;

/**
 * Overall outcome; EvaluationResult.markMissing switches it to INVALID.
 */
public enum EvaluationStatus {
    OK,
    /**
     * Some error occurred during evaluation.
     */
    INVALID
}
