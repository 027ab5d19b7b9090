/*
 * Strategy producing suggestion strings from per-field settings and a profile code.
 */
package io.oblevik.core.mp.context.form;

import java.util.Collection;
import java.util.Map;

@FunctionalInterface
public interface SuggestedValuesProvider {
    Collection<String> getSuggestedValues(Map<String, String> settings, String profileCode);
}
