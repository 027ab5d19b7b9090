/*
 * Reads batch test workbooks whose data sheet is named CASES, leaving every reading step to the
 * base reader; Spring provides it as a component with the import service injected.
 */
package io.oblevik.core.mp.test.packaging.reader;

import io.oblevik.core.mp.service.test.TestElementImportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchTesterReader extends AbstractReader {

    private static final String BATCH_TESTER_RESULT_SHEET_NAME = "CASES";

    @Autowired
    public BatchTesterReader(TestElementImportService importService) {
        super(importService);
    }

    @Override
    protected String getResultSheetName() {
        return BATCH_TESTER_RESULT_SHEET_NAME;
    }

}
