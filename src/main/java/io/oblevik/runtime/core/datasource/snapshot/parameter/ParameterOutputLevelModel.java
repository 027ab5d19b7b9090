/*
 * Describes one output level of a parameter, held in the outputLevel list of ParameterModel.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParameterOutputLevelModel {

    private String code;
    private String label;
    private String type;
    private boolean external;
    private boolean array;
}
