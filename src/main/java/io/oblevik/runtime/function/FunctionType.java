package io.oblevik.runtime.function;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation language of a function; the code is what FunctionDto and the Function entity store as type.
 */
public enum FunctionType {

    RHINO("rhino"),
    GROOVY("groovy"),
    PYTHON("python"),
    FLOW("flow");

    private static final Set<String> STANDARD = Arrays.stream(values())
            .filter(t -> t != FLOW)
            .map(FunctionType::code)
            .collect(Collectors.toUnmodifiableSet());

    private final String code;

    FunctionType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public boolean isEqualTo(String type) {
        return code.equals(type);
    }

    /**
     * Codes of every type that is not a flow.
     */
    public static Set<String> standardFunctions() {
        return STANDARD;
    }

    public static FunctionType fromCode(String type) {
        for (FunctionType t : values()) {
            if (t.isEqualTo(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown function type: " + type);
    }
}
