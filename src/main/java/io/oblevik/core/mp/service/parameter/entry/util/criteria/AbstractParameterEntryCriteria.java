/*
 * Base for criteria that match rows of level values, holding a parameter id, a level count and a
 * MatrixValuesHolder keyed by level id. The constructors build the holder from a map or a key
 * array, or take it from MatrixValuesHolder.copy of another criteria's holder, and the accessors
 * delegate to it. Lombok equality covers all three fields.
 */
package io.oblevik.core.mp.service.parameter.entry.util.criteria;

import io.oblevik.core.mp.api.helper.MatrixValuesHolder;

import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString
@EqualsAndHashCode
public abstract class AbstractParameterEntryCriteria {

    @Getter
    protected int pid;

    @Getter
    protected int parameterLevelsCount;

    protected MatrixValuesHolder matrixValuesHolder;

    public AbstractParameterEntryCriteria(Map<Integer, String> keyLevelsMapping,
                                          int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(keyLevelsMapping);
    }

    public AbstractParameterEntryCriteria(String[] key,
                                          int pid, int parameterLevelsCount) {
        this.pid = pid;
        this.parameterLevelsCount = parameterLevelsCount;
        this.matrixValuesHolder = new MatrixValuesHolder(key);
    }

    public AbstractParameterEntryCriteria(AbstractParameterEntryCriteria otherCriteria) {
        this.pid = otherCriteria.pid;
        this.parameterLevelsCount = otherCriteria.parameterLevelsCount;
        this.matrixValuesHolder = MatrixValuesHolder.copy(otherCriteria.matrixValuesHolder);
    }

    public String getKeyValue(int index) {
        return matrixValuesHolder.getValue(index);
    }

    public Set<Integer> getLevelsIds() {
        return matrixValuesHolder.getLevelsIds();
    }

    public boolean containsLevel(int levelId) {
        return matrixValuesHolder.containsLevel(levelId);
    }

    /**
     * A row matches when, for every level in the criteria, the row value at that level index
     * equals the criteria value case-sensitively, with null equal only to null; criteria with no
     * levels match any row.
     */
    public boolean matches(String[] row) {

        int rowLength = row.length;
        for (Integer levelId : getLevelsIds()) {
            // A level id past the end of the row fails the match instead of throwing; with levels
            // {0, 2}, a row of length 2 fails at level 2.
            if (rowLength <= levelId) {
                return false;
            }
            final String rowValue = row[levelId];
            final String keyValue = matrixValuesHolder.getValue(levelId);

            if (!valueMatchesFilterValue(rowValue, keyValue)) {
                return false;
            }
        }
        return true;
    }

    private boolean valueMatchesFilterValue(String parameterValue, String filterValue) {
        return StringUtils.equals(parameterValue, filterValue); //case sensitive
    }
}
