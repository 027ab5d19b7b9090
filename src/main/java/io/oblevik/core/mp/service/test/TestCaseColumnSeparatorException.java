/*
 * Signals a column separator problem during test case export, with a localized message that names
 * the vertical bar delimiter.
 */
package io.oblevik.core.mp.service.test;

import io.oblevik.runtime.core.datasource.snapshot.Messages;

public class TestCaseColumnSeparatorException extends RuntimeException {
    public TestCaseColumnSeparatorException() {
        super(Messages.message("testcase.export.separator.error", ColumnDelimiter.VERTICAL_BAR));
    }
}
