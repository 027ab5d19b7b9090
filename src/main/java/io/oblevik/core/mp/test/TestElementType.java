/*
 * Maps textual codes to the four test element kinds, and get parses either a full code or a
 * three-letter abbreviation.
 */
package io.oblevik.core.mp.test;

import io.oblevik.runtime.exception.OblevikRuntimeException;

public enum TestElementType {

    ATTRIBUTE("attribute"),
    PARAMETER("parameter"),
    FUNCTION("function"),
    FLOW("flow");

    private final String code;

    TestElementType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Case handling is mixed: the parameter code and all three abbreviations ignore case, but the
     * function, flow and attribute full codes must match exactly. So "PAR" returns PARAMETER while
     * "Flow" throws, and a null code fails every check and reaches the exception.
     */
    public static TestElementType get(final String code) {
        if (PARAMETER.code.equalsIgnoreCase(code) || "par".equalsIgnoreCase(code)) {
            return PARAMETER;
        } else if (FUNCTION.code.equals(code) || "fun".equalsIgnoreCase(code)) {
            return FUNCTION;
        } else if (FLOW.code.equals(code)) {
            return FLOW;
        } else if (ATTRIBUTE.code.equals(code) || "att".equalsIgnoreCase(code)) {
            return ATTRIBUTE;
        }
        throw new OblevikRuntimeException("TestElementType not supported for code: " + code);
    }
}
