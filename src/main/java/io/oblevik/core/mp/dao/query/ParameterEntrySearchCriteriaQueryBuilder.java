/*
 * Turns a ParameterEntrySearchCriteria into a string of level conditions, binding their values
 * when a JdbcBinder is given. Level ids below 7 each get their own equality or like condition,
 * chosen by the criteria's precise flag. Ids of 7 and above collapse into a single like condition
 * on level 8, fed by the vararg value. The condition text itself comes from the inherited builder
 * methods.
 */
package io.oblevik.core.mp.dao.query;

import io.oblevik.core.mp.dao.util.binder.JdbcBinder;
import io.oblevik.core.mp.service.parameter.entry.search.ParameterEntrySearchCriteria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ParameterEntrySearchCriteriaQueryBuilder extends AbstractMatrixQueryHelper {

    /**
     * Passing null for both alias and binder yields the condition text with no values bound.
     */
    public String applyFilter(ParameterEntrySearchCriteria searchCriteria) {
        return applyFilter(searchCriteria, null, null);
    }

    public String applyFilter(ParameterEntrySearchCriteria searchCriteria, String tableAlias, JdbcBinder binder) {
        StringBuilder sb = new StringBuilder();
        boolean likeSearch =  !searchCriteria.isPreciseSearch();
        LevelIdsHolder levelIdsHolder = splitLevelsIds(searchCriteria.getLevelsIds());
        // Each half is emitted only when it has ids, so criteria without level ids give an empty
        // string.
        if (!levelIdsHolder.normalLevelsIds.isEmpty()) {
            sb.append(resolveNormalLevels(levelIdsHolder.normalLevelsIds, searchCriteria, tableAlias, binder, likeSearch));
        }
        if (!levelIdsHolder.lastLevelIds.isEmpty()) {
            sb.append(resolveLastLevelVarargStatement(searchCriteria, tableAlias, binder));
        }
        return sb.toString();
    }

    private LevelIdsHolder splitLevelsIds(Collection<Integer> searchCriteriaLevels) {
        List<Integer> normalLevelIds = new ArrayList<>();
        List<Integer> lastLevelIds = new ArrayList<>();
        for (Integer searchCriteriaLevelId : searchCriteriaLevels) {
            // For example, ids 0, 3 and 9 split into normal [0, 3] and last [9]; any id of 7 or
            // more goes to the last list.
            if (searchCriteriaLevelId < 7) {
                normalLevelIds.add(searchCriteriaLevelId);
            } else {
                lastLevelIds.add(searchCriteriaLevelId);
            }
        }
        return new LevelIdsHolder(normalLevelIds, lastLevelIds);
    }

    private String resolveNormalLevels(List<Integer> levelsIds, ParameterEntrySearchCriteria searchCriteria,
                                      String tableAlias, JdbcBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        for (Integer levelId : levelsIds) {
            // A level listed among the null levels is not bound; its condition is built with
            // nullValue set instead.
            boolean nullValue = searchCriteria.getNullLevelsIds().contains(levelId);
            if (binder != null && !nullValue) {
                // The id is shifted by one to get the column number, so id 0 binds and tests
                // LEVEL1 and id 6 tests LEVEL7.
                setBinding(searchCriteria.getKeyValue(levelId), levelId + 1, binder, likeSearch);
            }
            sb.append(resolveNormalLevel(levelId + 1, tableAlias, binder, likeSearch, nullValue));
        }
        return sb.toString();
    }

    private String resolveNormalLevel(int levelId, String tableAlias, JdbcBinder binder, boolean likeSearch, boolean nullValue) {
        return likeSearch ? buildLevelConditionLike(levelId, tableAlias, binder != null, nullValue)
                             : buildLevelConditionEqual(levelId, tableAlias, binder != null, nullValue);
    }

    /**
     * Emitted once no matter how many ids reached the last list, and always as a like condition on
     * level 8, even for a precise search.
     */
    private String resolveLastLevelVarargStatement(ParameterEntrySearchCriteria searchCriteria, String tableAlias, JdbcBinder binder) {
        if (binder != null) {
            setVarargBinding(searchCriteria.getVarargLevelValue(), binder);
        }
        return buildLevelConditionLike(8, tableAlias, binder != null, false);
    }


    /**
     * Holds the two id lists produced by splitLevelsIds.
     */
    private class LevelIdsHolder {

        List<Integer> normalLevelsIds;
        List<Integer> lastLevelIds;

        LevelIdsHolder(List<Integer> normalLevelsIds, List<Integer> lastLevelIds) {
            this.normalLevelsIds = normalLevelsIds;
            this.lastLevelIds = lastLevelIds;
        }
    }
}
