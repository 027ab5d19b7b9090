/*
 * Lists the possible outcomes of a test element, each paired with a fixed style name for its
 * label.
 */
package io.oblevik.core.mp.test;

public enum TestResultType {
    NO_EXPECTED("testResult-no-expected"),
    SUCCESS("testResult-success"),
    ERROR("testResult-error"),
    FAILURE("testResult-failure");

    public final String labelStyleName;

    TestResultType(String labelStyleName) {
        this.labelStyleName = labelStyleName;
    }
}
