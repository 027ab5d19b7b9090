/*
 * Builds the suggestion set from every function name the shared executor reports as supported.
 * Each name becomes one suggestion, whose description is looked up under that name in a
 * locale-specific properties bundle. The result is an unordered set.
 */
package io.oblevik.core.mp.service.utilFunctionSuggestion;

import io.oblevik.runtime.builtin.executor.UtilFunctionExecutor;
import io.oblevik.runtime.builtin.executor.UtilFunctionExecutorImpl;
import io.oblevik.runtime.builtin.executor.UtilFunctionSuggestion;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UtilFunctionSuggestionServiceImpl implements UtilFunctionSuggestionService {
    private static final String BUNDLE_NAME = "io.oblevik.core.utilFunctionSuggestions";
    private final UtilFunctionExecutor utilFunctionExecutor = UtilFunctionExecutorImpl.INSTANCE;

    @Override
    public Set<UtilFunctionSuggestion> getUtilFunctionSuggestions(Locale locale) {
        // The no-fallback control stops the lookup from falling back to the JVM default locale. It
        // still tries the candidate locales and the base bundle, and getBundle throws
        // MissingResourceException if none of them exists.
        ResourceBundle functionDescriptions = ResourceBundle.getBundle(BUNDLE_NAME, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

        return utilFunctionExecutor.supportedFunctions().stream()
                .map(key -> {
                    UtilFunctionSuggestion suggestion = new UtilFunctionSuggestion();
                    suggestion.setName(key);
                    // getString throws MissingResourceException when the bundle has no entry for a
                    // supported name, which fails the whole call.
                    suggestion.setDescription(functionDescriptions.getString(key));
                    return suggestion;
                })
                .collect(Collectors.toSet());
    }
}
