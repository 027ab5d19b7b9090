/*
 * Turns a MatrixFilter into entity-query condition fragments, each beginning with " and ", for a
 * caller to append after an existing where clause. Non-blank level values, the joined varargs
 * value and the changed-against matrix id are bound by name through the JpaBinder; with a null
 * binder the fragments use positional ? markers and the caller must bind values in the order they
 * appear. Fragments always come as levels in ascending index order, then the vararg condition,
 * then the changed-against subquery.
 */
package io.oblevik.core.mp.dao.query;

import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.util.binder.JpaBinder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Builds query conditions based on a {@link MatrixFilter} object
 * using {@link JpaBinder} for arguments that should be put into query (to prevent sql injection)
 *
 */

@Component
public class MatrixFilterQueryBuilder extends AbstractMatrixQueryHelper {

    /**
     * Used both as the binder name and as the :name marker in the subquery, so the two stay in
     * step.
     */
    private static final String CHANGED_AGAINST_PARAM = "changedAgainstPid";

    public String applyFilter(MatrixFilter filter, String tableAlias, JpaBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        if (filter.hasNormalFilters()) {
            sb.append(resolveNormalFilter(filter.getNormalFilters(), tableAlias, binder, likeSearch));
        }
        if (!filter.isAllVarargBlank()) {
            sb.append(resolveVarargFilter(filter.getVarargsFilterJoinedValues(), tableAlias, binder));
        }
        // A null id means no changed-against condition is added.
        if (filter.getOnlyChangedAgainstMatrixId() != null) {
            sb.append(resolveChangedAgainstFilter(filter.getOnlyChangedAgainstMatrixId(), tableAlias, binder));
        }
        return sb.toString();
    }

    private String resolveChangedAgainstFilter(Integer matrixId, String tableAlias, JpaBinder binder) {
        boolean withBinder = binder != null;
        if (withBinder) {
            binder.set(CHANGED_AGAINST_PARAM, matrixId);
        }
        // Keeps only entries whose sha1Code matches no entry of the parameter with the given id.
        return " and not exists (" +
                "select changedAgainst.id from ParameterEntry changedAgainst where " +
                "changedAgainst.parameter.id = "
                + (withBinder ?":" +CHANGED_AGAINST_PARAM :"?")
                + " and changedAgainst.sha1Code = "
                + entryAlias(tableAlias)
                + "sha1Code)";
    }

    private String entryAlias(String tableAlias) {
        return StringUtils.isEmpty(tableAlias)? "" : tableAlias + ".";
    }

    private String resolveNormalFilter(String[] normalFilter, String tableAlias, JpaBinder binder, boolean likeSearch) {
        StringBuilder sb = new StringBuilder();
        // Array position k becomes level k+1, and blank values add neither a condition nor a
        // binding. Example: ["A", "", "C"] yields conditions on level1 and level3 only.
        for (int k = 0; k < normalFilter.length; k++) {
            String levelValue = normalFilter[k];
            if (StringUtils.isNotBlank(levelValue)) {
                sb.append(resolveLevel(levelValue, k + 1, tableAlias, binder, likeSearch));
            }
        }
        return sb.toString();
    }

    private String resolveVarargFilter(String joinedVarargsFilter, String tableAlias, JpaBinder binder) {
        boolean withBinder = binder != null;
        if (withBinder) {
            // The vararg value is always bound for LIKE, whatever likeSearch says.
            binder.setLike("vararg", joinedVarargsFilter);
        }
        return buildLevelConditionLike(8, tableAlias, withBinder);
    }

    @Override
    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {
        StringBuilder sb = new StringBuilder();
        sb.append("upper(");
        if (withBinder) {
            if (levelNo == 8) {
                sb.append(':').append("vararg");
            } else {
                sb.append(':').append("level").append(levelNo);
            }
        } else {
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }
}
