package io.oblevik.runtime.flow;

/**
 * A flow is stored as a function whose code is the flow name behind this prefix; users see the bare name.
 */
public final class FlowPrefix {

    public static final String PREFIX = "flow:";

    private FlowPrefix() {
    }

    public static String withPrefix(String name) {
        if (name == null || name.startsWith(PREFIX)) {
            return name;
        }
        return PREFIX + name;
    }

    public static String withoutPrefix(String code) {
        if (code == null || !code.startsWith(PREFIX)) {
            return code;
        }
        return code.substring(PREFIX.length());
    }
}
