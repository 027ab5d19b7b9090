/*
 * Reads a workbook that holds a single test case, whose data sheet is named TEST CASE, and
 * otherwise follows the base reader's steps unchanged; Spring creates it with the import service
 * injected.
 */
package io.oblevik.core.mp.test.packaging.reader;

import io.oblevik.core.mp.service.test.TestElementImportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SingleTestCaseReader extends AbstractReader {

    private static final String SINGLE_TEST_CASE_RESULT_SHEET_NAME = "TEST CASE";

    @Autowired
    public SingleTestCaseReader(TestElementImportService importService) {
        super(importService);
    }

    @Override
    protected String getResultSheetName() {
        return SINGLE_TEST_CASE_RESULT_SHEET_NAME;
    }

}
