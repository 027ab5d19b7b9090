package io.oblevik.core.mp.api.dto.search.global;

/**
 * Declares global search result statuses: loading if loading results in progress, error, correct if search finished successfully, blank if results is empty.
 */
public enum JobStatus {
    /**
     * Constant order fixes ordinal and compareTo order, so reordering changes both.
     */
    LOADING,
    CORRECT,
    WARNING,
    ERROR,
    BLANK;
}
