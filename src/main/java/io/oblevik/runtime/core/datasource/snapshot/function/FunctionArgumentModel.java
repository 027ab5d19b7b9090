package io.oblevik.runtime.core.datasource.snapshot.function;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One formal argument; type is a FunctionArgumentDataType name or null for an untyped argument.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class FunctionArgumentModel {

    private String name;
    private String type;
    private String className;
}
