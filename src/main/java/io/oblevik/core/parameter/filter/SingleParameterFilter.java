/*
 * Filter on one named parameter, kept as a list of level and value pairs.
 */
package io.oblevik.core.parameter.filter;

import io.oblevik.core.parameter.filter.json.LevelInfo;
import io.oblevik.core.parameter.filter.json.LevelValue;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@NoArgsConstructor
@ToString
public class SingleParameterFilter {

    private String parameterName;
    /**
     * Only the list has a setter, so the name is fixed once the object is constructed.
     */
    @Setter
    private List<LevelValue> levelValues = new ArrayList<>();

    public SingleParameterFilter(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * Each call appends a new LevelValue, so duplicates are kept and the list follows call order.
     */
    public void addLevelValue(LevelInfo levelInfo, String value) {
        levelValues.add(new LevelValue(levelInfo, value));
    }
}
