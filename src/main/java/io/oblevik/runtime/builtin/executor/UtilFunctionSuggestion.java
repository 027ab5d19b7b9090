package io.oblevik.runtime.builtin.executor;

import lombok.Data;

/**
 * A util function as the editor lists it: name and localized description.
 */
@Data
public class UtilFunctionSuggestion {

    private String name;
    private String description;
}
