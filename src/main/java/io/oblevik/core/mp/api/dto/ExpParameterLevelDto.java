/*
 * Package-private base that holds the code, label, type and foreign key shared by the exported
 * input and output level DTOs. Leading and trailing whitespace is trimmed from the code on read.
 */
package io.oblevik.core.mp.api.dto;

import io.oblevik.core.imports.parameter.excel.StringTrimmingDeserializer;

import lombok.Getter;
import lombok.Setter;

import tools.jackson.databind.annotation.JsonDeserialize;

@Getter
@Setter
class ExpParameterLevelDto {

    @JsonDeserialize(using = StringTrimmingDeserializer.class)
    private String code;

    private String label;
    private String type;
    private String foreignKey;

}
