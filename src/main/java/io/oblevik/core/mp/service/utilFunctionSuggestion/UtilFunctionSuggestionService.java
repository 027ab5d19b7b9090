/*
 * Contract for listing the available util functions, each paired with a description in the
 * requested locale.
 */
package io.oblevik.core.mp.service.utilFunctionSuggestion;

import io.oblevik.runtime.builtin.executor.UtilFunctionSuggestion;

import java.util.Locale;
import java.util.Set;

public interface UtilFunctionSuggestionService {
    Set<UtilFunctionSuggestion> getUtilFunctionSuggestions(Locale locale);
}
