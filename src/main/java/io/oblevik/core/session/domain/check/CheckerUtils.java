/*
 * Shared helper for the domain-state checkers that tells whether the work session deletes an
 * element with the same code prefix, meaning the element code with its last bracketed part
 * removed.
 */
package io.oblevik.core.session.domain.check;

import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

final class CheckerUtils {
    private CheckerUtils() {
        throw new UnsupportedOperationException();
    }

    static boolean sessionContainsDeleteActionOnSameElement(String domainCodeWithoutElementCode,
                                                List<WorkSessionElement> sessionElements) {
        return sessionElements.stream()
                .anyMatch(sessionElement -> {
                    // substringBeforeLast returns the whole code when it has no "[", so such codes
                    // are compared whole; for example "a/b[2]" becomes "a/b".
                    String sessionElementWithoutElementCode = StringUtils.substringBeforeLast(sessionElement.getElementCode(), "[");

                    return containsDeleteAction(domainCodeWithoutElementCode, sessionElement, sessionElementWithoutElementCode);
                });
    }

    private static boolean containsDeleteAction(String domainCodeWithoutElementCode, WorkSessionElement sessionElement, String sessionElementWithoutElementCode) {
        // StringUtils.equals treats two nulls as equal. A matching prefix counts only when that
        // session element's operation is DELETE.
        return StringUtils.equals(domainCodeWithoutElementCode, sessionElementWithoutElementCode)
                && sessionElement.getOperation() == MpOperation.DELETE;
    }

}
