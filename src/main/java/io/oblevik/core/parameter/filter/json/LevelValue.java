package io.oblevik.core.parameter.filter.json;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One condition of a saved parameter filter: the value a level is filtered by.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class LevelValue {
    private LevelInfo levelInfo;
    private String value;
}
