/*
 * Severity levels attached to each message recorded during an evaluation.
 */
package io.oblevik.core.mp.context.evaluation;

public enum EvaluationMessageType {
    DEBUG, INFO, WARN, ERROR, TRACE
}
