package io.oblevik.core.parameter.filter.json;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The parameter level a saved filter value applies to: its code, its position among the levels
 * of the parameter and its value type.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class LevelInfo {
    private String code;
    private int index;
    private String type;
}
