package io.oblevik.core.snapshot.model;

import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.runtime.function.log.FunctionLogLevel;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A function or flow as written to / read from its snapshot file.
 */
@Getter
@Setter
public class FunctionModel {

    private String code;
    private FunctionImplDto implementation;
    private List<String> categories;
    private FunctionLogLevel logLevel;
    private String description;
}
