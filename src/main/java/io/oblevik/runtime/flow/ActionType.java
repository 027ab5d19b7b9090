package io.oblevik.runtime.flow;

/**
 * What a flow action does: call a function, read a decision table, run a sub-flow, or evaluate a JavaScript
 * expression.
 */
public enum ActionType {
    FUNCTION,
    DECISION_TABLE,
    FLOW,
    EXPRESSION
}
