/*
 * Prefix-matching strategies for codes: keep codes that start with any value, drop codes that
 * start with any value, or accept every code. FilterUtils calls matches once per item.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public enum NameFilterType {

    INCLUDE_BEGINS_WITH {
        @Override
        public boolean matches(String code, Set<String> values, boolean ignoreCase) {
            // anyMatch over an empty set is false, so with no values every code is rejected.
            // FilterUtils avoids this by returning an accept-all predicate first.
            return values.stream().anyMatch(value -> beginsWith(code, value, ignoreCase));
        }
    },
    EXCLUDE_BEGINS_WITH {
        @Override
        public boolean matches(String code, Set<String> values, boolean ignoreCase) {
            // noneMatch over an empty set is true, so every code passes. With values {"TMP"}, the
            // code "TMP_X" is rejected and "APP_X" passes.
            return values.stream().noneMatch(value -> beginsWith(code, value, ignoreCase));
        }
    },
    NONE {
        @Override
        public boolean matches(String code, Set<String> values, boolean ignoreCase) {
            return true;
        }
    };

    abstract public boolean matches(String code, Set<String> values, boolean ignoreCase);


    private static boolean beginsWith(String code, String value, boolean ignoreCase){
        // Both StringUtils calls are null-tolerant. A null code or a null value matches only when
        // both are null, so neither case throws.
        return ignoreCase ? StringUtils.startsWithIgnoreCase(code, value) : StringUtils.startsWith(code, value);
    }
}
