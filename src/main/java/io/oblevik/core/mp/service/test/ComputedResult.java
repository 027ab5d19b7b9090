package io.oblevik.core.mp.service.test;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A tested result as shown to the user: column headers (for table results) and the result's text
 * (getValues), which is what an expected value is compared with.
 */
@Getter
@ToString
public class ComputedResult {

    private final List<String> headers;
    private final String values;

    /** No result (null). */
    public ComputedResult() {
        this(new ArrayList<>(), null);
    }

    public ComputedResult(String value) {
        this(new ArrayList<>(), value);
    }

    public ComputedResult(List<String> headers, String value) {
        this.headers = headers;
        this.values = value;
    }
}
