/*
 * Adds array and external flags to the shared level fields for Jackson binding, skipping unknown
 * JSON properties.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpOutputLevelDto extends ExpParameterLevelDto {

    private boolean array;
    private boolean external;

}
