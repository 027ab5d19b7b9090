/*
 * Adds input-level matching and source settings to the shared level fields for Jackson binding.
 * Unlike InputLevelDto, its Lombok setters keep levelCreator and property independent of each
 * other.
 */
package io.oblevik.core.mp.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpInputLevelDto extends ExpParameterLevelDto {

    private String matcher;
    private boolean reverseMatcher;
    private String levelCreator;
    private String property;
    private boolean union;

}
