/*
 * Removes external levels from search criteria for one parameter, building a new criteria with the
 * same pid, level count and flags.
 */
package io.oblevik.core.mp.service.parameter.entry.search;

import io.oblevik.core.mp.api.dto.ParameterDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ParameterEntrySearchCriteriaFilter {

    private ParameterDto parameter;

    public ParameterEntrySearchCriteriaFilter(ParameterDto parameter) {
        this.parameter = parameter;
    }

    public ParameterEntrySearchCriteria filterExternalValues(ParameterEntrySearchCriteria searchCriteria) {
        Map<Integer, String> filteredLevelMapping = new HashMap<>();
        for (Integer levelId : searchCriteria.getLevelsIds()) {
            // A level is dropped when the parameter marks it external or when its value starts
            // with "@"; a null value does not start with "@" and is kept. For example {0→"x",
            // 1→"@12"}, with neither level external, becomes {0→"x"}.
            if (!parameter.isExternalLevel(levelId) && !isExternalId(searchCriteria.getKeyValue(levelId))) {
                filteredLevelMapping.put(levelId, searchCriteria.getKeyValue(levelId));
            }
        }
        return new ParameterEntrySearchCriteria(filteredLevelMapping,
                searchCriteria.getPid(), searchCriteria.getParameterLevelsCount(), searchCriteria.isPreciseSearch(),
                searchCriteria.isResolveExternalStorageValues());
    }

    private boolean isExternalId(String value) {
        return StringUtils.startsWith(value, "@");
    }
}
