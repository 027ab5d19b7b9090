/*
 * Describes one input level of a parameter, held in the inputLevel list of ParameterModel; its
 * boolean flags default to false.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParameterInputLevelModel {

    private String levelCreator;
    private String property;
    private String code;
    private String label;
    private String type;
    private String source;
    private String matcher;
    private boolean reverseMatcher;
    private boolean union;
}
