package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.test.TestCase;

/**
 * Callbacks that receive test cases, row outcomes and verification settings while an import runs.
 */
public interface TestElementReadingHandler {

    void testCaseRead(TestCase testCase, int total, int rowNumber);

    void readingSucceed(int rowNumber);

    void readingFailed(Throwable exception, int rowNumber);

    void setVerificationType(VerificationType type);

    void setTolerance(String tolerance);

    /**
     * Scope definitions are optional: by default they are discarded and looked up as null.
     */
    default void setScopeDefinition(String testCaseName, TestCaseScopeDefinition definition) {
    }

    default TestCaseScopeDefinition getScopeDefinition(String testCaseName) {
        return null;
    }
}
