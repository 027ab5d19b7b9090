/*
 * Error for finding more than one test case with a given name; the name goes into the message
 * text.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.common.exception.OblevikException;

public class MoreThanOneTestCaseWithNameException extends OblevikException {
    public MoreThanOneTestCaseWithNameException(String testCaseName) {
        super(String.format("More than one test case with name: %s found!", testCaseName));
    }
}
