package io.oblevik.core.mp.service.test;

import io.oblevik.core.mp.service.ExcelHeaderRowHandler;
import io.oblevik.core.mp.service.domain.DomainCacheService;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.test.TestCase;
import io.oblevik.core.mp.test.TestElementType;
import io.oblevik.core.mp.test.TestElementUid;
import io.oblevik.core.mp.test.packaging.TestUtils;
import io.oblevik.runtime.exception.ImportException;
import io.oblevik.runtime.model.DomainAttribute;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the data sheet of a test workbook, one test case per row. The header row says what the
 * columns hold:
 * <pre>
 *   name | argument codes ... | # | tested elements ... | ## | results (ignored)
 * </pre>
 * Argument codes are context paths (sandbox arguments) or "function#argument". Tested elements
 * are "type@name" (parameter, function, flow, attribute; also par, fun, att) or a bare function /
 * parameter name; their cells hold the expected values. Without a "#" column, every header that
 * resolves to a tested element is one, the others are arguments. Empty argument cells are left
 * out of the case.
 */
@Slf4j
class ReadDataEntryRowHandlerImpl implements ExcelHeaderRowHandler {

    private static final int NAME_COLUMN = 0;

    private final int total;
    private final String profileCode;
    private final TestElementReadingHandler handler;
    private final DomainCacheService dcService;
    private final PerspectiveProvider perspectiveProvider;
    private final TestElementResolver resolver;

    private Column[] columns;
    private int rowNumber;

    ReadDataEntryRowHandlerImpl(int total, String profileCode, TestElementReadingHandler handler,
            DomainCacheService dcService, PerspectiveProvider perspectiveProvider) {
        this.total = total;
        this.profileCode = profileCode;
        this.handler = handler;
        this.dcService = dcService;
        this.perspectiveProvider = perspectiveProvider;
        this.resolver = new TestElementResolver(perspectiveProvider);
    }

    private enum Kind { NAME, ARGUMENT, ELEMENT, IGNORED }

    private record Column(Kind kind, String code, TestElementUid element) {
    }

    @Override
    public void onHeaderRow(String[] headerValues) {
        List<String> names = Arrays.stream(headerValues).map(StringUtils::trimToEmpty).toList();
        int separator = TestUtils.getSeparatorIndex(names);
        int results = TestUtils.getResultsIndex(names);
        columns = new Column[names.size()];
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (i == NAME_COLUMN) {
                columns[i] = new Column(Kind.NAME, name, null);
            } else if (name.isEmpty() || i == separator || (results >= 0 && i >= results)) {
                columns[i] = new Column(Kind.IGNORED, name, null);
            } else if (separator >= 0 && i < separator) {
                columns[i] = new Column(Kind.ARGUMENT, name, null);
            } else {
                TestElementUid uid = resolver.resolveType(name, profileCode);
                if (uid != null) {
                    columns[i] = new Column(Kind.ELEMENT, name, uid);
                } else if (separator >= 0) {
                    throw new ImportException("unknown tested element: " + name);
                } else {
                    columns[i] = new Column(Kind.ARGUMENT, name, null);
                }
            }
        }
        log.debug("test data columns: {}", Arrays.toString(columns));
    }

    @Override
    public void onRow(String[] rowValues) {
        if (columns == null) {
            throw new ImportException("the test data sheet has no header row");
        }
        rowNumber++;
        TestCase testCase = new TestCase();
        testCase.setName(StringUtils.trimToEmpty(value(rowValues, NAME_COLUMN)));
        // tested elements first: function arguments are attached to their function element
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].kind() == Kind.ELEMENT) {
                addElement(testCase, columns[i].element(), value(rowValues, i));
            }
        }
        for (int i = 0; i < columns.length; i++) {
            String value = value(rowValues, i);
            if (columns[i].kind() == Kind.ARGUMENT && StringUtils.isNotEmpty(value)) {
                testCase.addTestArgument(columns[i].code(), value, perspectiveProvider);
            }
        }
        TestCaseScopeDefinition scope = handler.getScopeDefinition(testCase.getName());
        if (scope != null) {
            testCase.setDefinition(scope);
        }
        handler.testCaseRead(testCase, total, rowNumber);
    }

    private void addElement(TestCase testCase, TestElementUid uid, String expectedValue) {
        String expected = StringUtils.isEmpty(expectedValue) ? null : expectedValue;
        if (uid.type() == TestElementType.ATTRIBUTE) {
            DomainAttribute attribute = dcService.findAttributeOrThrow(uid.code(), profileCode);
            testCase.addTestElement(attribute, uid.code(), expected);
        } else {
            testCase.addTestElement(uid.type(), uid.code(), expected);
        }
    }

    private static String value(String[] row, int index) {
        return index < row.length ? row[index] : null;
    }
}
