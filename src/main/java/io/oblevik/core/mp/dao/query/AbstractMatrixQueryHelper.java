package io.oblevik.core.mp.dao.query;

import io.oblevik.core.mp.dao.util.binder.Binder;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains some helper methods that contain logic common to services that use matrix querying.<br>
 * Related to query building and query binding.
 *
 */
abstract class AbstractMatrixQueryHelper {

    /**
     * With a binder, the value is bound under the name levelN (vararg for level 8). Without one, the condition uses a
     * positional ? and the caller must bind the values in order.
     */
    String resolveLevel(String levelValue, int index, String tableAlias, Binder binder,  boolean likeSearch) {
        boolean withBinder = binder != null;
        if (withBinder) {
            setBinding(levelValue, index, binder, likeSearch);
        }
        return likeSearch? buildLevelConditionLike(index, tableAlias, withBinder) : buildLevelConditionEqual(index, tableAlias, withBinder);
    }

    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionLike(levelNo, tableAlias, withBinder, false);
    }

    /**
     * Build <b> level{levelNo} like  ?/{:param} </b> condition or <b> level{levelNo} is null</b> if nullValue is set
     */
    String buildLevelConditionLike(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();
        // Every condition starts with " and ", so it must come after an existing where clause.
        sb.append(" and ");
        sb.append(buildLevelColumnPart(levelNo, tableAlias));
        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" like ");
            sb.append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }

        return sb.toString();
    }

    private String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder) {
        return buildLevelConditionEqual(levelNo, tableAlias, withBinder, false);
    }

    /**
     * Build <b> level{levelNo} = ?/{:param} </b> condition or <b> level{levelNo} is null</b> if nullValue is set
     */
    String buildLevelConditionEqual(int levelNo, String tableAlias, boolean withBinder, boolean nullValue) {
        StringBuilder sb = new StringBuilder();
        sb.append(" and ");
        sb.append(buildLevelColumnPart(levelNo, tableAlias));
        if (nullValue) {
            sb.append(isNullStatement());
        } else {
            sb.append(" = ");
            sb.append(buildLevelColumnArgumentPart(levelNo, withBinder));
        }

        return sb.toString();
    }

    private String buildLevelColumnPart(int levelNo, String tableAlias) {
        StringBuilder sb = new StringBuilder();
        // Both the column and the argument are wrapped in upper(), so comparison ignores case.
        sb.append("upper(");
        // A null or empty alias leaves the column unqualified.
        if (!StringUtils.isEmpty(tableAlias)) {
            sb.append(tableAlias).append('.');
        }
        sb.append("level").append(levelNo).append(')');
        return sb.toString();
    }

    String buildLevelColumnArgumentPart(int levelNo, boolean withBinder) {
        StringBuilder sb = new StringBuilder();
        sb.append("upper(");
        if (withBinder) {
            // The level 8 column takes its argument from the vararg parameter, matching
            // setVarargBinding.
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

    private String isNullStatement() {
        return " is null";
    }

    /**
     * Bound names must match the names produced by buildLevelColumnArgumentPart.
     */
    void setBinding(String levelValue, int index, Binder binder, boolean likeSearch) {
        String name = index == 8 ? "vararg" : "level" + index;
        if (likeSearch) {
            binder.setLike(name, levelValue);
        } else {
            binder.set(name, levelValue);
        }
    }

    void setVarargBinding(String varargValues, Binder binder) {
        binder.set("vararg", varargValues);
    }
}
