/*
 * Wraps single-parameter and many-parameter criteria; the JSON serializer only fills
 * singleParameter.
 */
package io.oblevik.core.parameter.filter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParameterFilters {
    private SingleParameterFilter singleParameter;
    private ManyParamFunFilter manyParameters;
}
