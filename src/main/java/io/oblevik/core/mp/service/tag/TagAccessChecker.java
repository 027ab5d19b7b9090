/*
 * Three yes/no questions about one domain profile, keyed by its code.
 */
package io.oblevik.core.mp.service.tag;

public interface TagAccessChecker {
    boolean canFilterParametersByTagInProfile(String profile);

    boolean canFilterFunctionsByTagInProfile(String profile);

    boolean canUseTagForNewParameterInProfile(String profile);

}
