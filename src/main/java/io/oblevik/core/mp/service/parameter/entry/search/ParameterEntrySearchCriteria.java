/*
 * Search criteria over parameter entry levels that add two flags, precise search and external
 * storage resolution, to the level-to-value mapping held by the base class. Each constructor
 * passes the key data to the matching base constructor and then sets both flags. The flags take
 * part in equality and hashing, so two criteria with the same levels but different flags are not
 * equal.
 */
package io.oblevik.core.mp.service.parameter.entry.search;

import io.oblevik.core.mp.service.parameter.entry.util.criteria.AbstractParameterEntryCriteria;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class ParameterEntrySearchCriteria extends AbstractParameterEntryCriteria {

    private boolean preciseSearch;

    private boolean resolveExternalStorageValues;

    public ParameterEntrySearchCriteria(Map<Integer, String> levelMapping, int pid, int parameterLevelsCount,
                                        boolean preciseSearch, boolean resolveExternalStorageValues) {
        super(levelMapping, pid, parameterLevelsCount);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }

    public ParameterEntrySearchCriteria(String[] key, int pid, int parameterLevelsCount,
                                        boolean preciseSearch, boolean resolveExternalStorageValues) {
        super(key, pid, parameterLevelsCount);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }

    public ParameterEntrySearchCriteria(AbstractParameterEntryCriteria otherCriteria, boolean preciseSearch,
                                        boolean resolveExternalStorageValues) {
        super(otherCriteria);
        this.preciseSearch = preciseSearch;
        this.resolveExternalStorageValues = resolveExternalStorageValues;
    }

    /**
     * Collects the ids of levels whose value is null or empty, in the holder's iteration order;
     * for example levels 0→"a", 1→"", 2→null give {1, 2}.
     */
    public Set<Integer> getNullLevelsIds() {
        Set<Integer> nullLevelsIds = new LinkedHashSet<>();
        for (Integer levelId : matrixValuesHolder.getLevelsIds()) {
            String levelValue = matrixValuesHolder.getValue(levelId);
            if (StringUtils.isEmpty(levelValue)) {
                nullLevelsIds.add(levelId);
            }
        }
        return nullLevelsIds;
    }

    public String getVarargLevelValue() {
        // Passes the inverse of preciseSearch, so a precise search calls the holder's vararg
        // lookup with that argument false.
        return matrixValuesHolder.getVarargValues(parameterLevelsCount, !preciseSearch);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals an instance of this type,
        // even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ParameterEntrySearchCriteria that = (ParameterEntrySearchCriteria) o;

        if (preciseSearch != that.preciseSearch) return false;
        return resolveExternalStorageValues == that.resolveExternalStorageValues;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Each flag folds in as 1 or 0 with the multiplier 31, covering the same two fields that
        // equals compares.
        result = 31 * result + (preciseSearch ? 1 : 0);
        result = 31 * result + (resolveExternalStorageValues ? 1 : 0);
        return result;
    }
}
