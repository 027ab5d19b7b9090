package io.oblevik.runtime.core.datasource.snapshot.function;

import io.oblevik.runtime.function.log.FunctionLogLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Attributes written in the header comment of a function or flow file (TOML, keys = field names).
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class FunctionAttributesModel {

    private List<FunctionArgumentModel> arguments;
    private List<String> categories;
    private FunctionLogLevel logLevel;
    private String description;
}
