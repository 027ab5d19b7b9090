/*
 * Builds the code-completion suggestions for one Java class by reflection as soon as it is
 * constructed. The constructor runs scanAuto, which first scans the public methods and then the
 * public fields. Each method becomes a suggestion with a signature-style key and an insertion
 * value. Methods and fields carrying FetchSuggestion become localized suggestions keyed by the
 * annotation value. Results sit in a map keyed by key plus description, so repeated entries
 * collapse to the first one stored, and getSuggestions returns that map's values.
 */
package io.oblevik.core.mp.service.function.rhino.suggester.inspector;

import io.oblevik.core.mp.service.function.rhino.suggester.RhinoLocalizedSuggestion;
import io.oblevik.core.mp.service.function.rhino.suggester.RhinoSuggestion;
import io.oblevik.core.mp.service.function.rhino.suggester.SuggestionMode;
import io.oblevik.runtime.engine.annotated.annotations.FetchSuggestion;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

public class ClassDescriptor {

    private final Class<?> clazz;

    private final Map<SuggestionKey, RhinoSuggestion> suggestions = new HashMap<>();

    public ClassDescriptor(Class<?> clazz) {
        this.clazz = clazz;
        scanAuto();
    }

    public Collection<RhinoSuggestion> getSuggestions() {
        return suggestions.values();
    }

    private void scanAuto() {
        scanMethods();
        scanFields();
    }

    private void scanMethods() {
        // For foo(String, int[]), the key is "foo(str, number...)" and the value is "foo(", so the
        // editor inserts only the opening bracket. A no-argument method bar gets the value
        // "bar()".
        for (Method m : this.clazz.getMethods()) {
            String name = m.getName();
            if (EXCLUDED_METHODS.contains(name)) {
                continue;
            }
            Class<?>[] argTypes = m.getParameterTypes();
            Class<?> returnType = m.getReturnType();

            String argText = buildFormalParameterList(argTypes);
            String key = name + "(" + argText + ")";
            String value = name + (argTypes.length == 0 ? "()" : "(");

            FetchSuggestion annotation = m.getAnnotation(FetchSuggestion.class);
            if (annotation != null) {
                addAnnotatedSuggestion(key, value, annotation);
            } else {
                String retText = TypeDescriptor.describe(returnType);
                String description = key + " : " + retText;
                SuggestionKey suggestionKey = new SuggestionKey(key, description);
                RhinoSuggestion suggestion = new RhinoSuggestion(key, value, description);
                // Another public method yielding the same signature text and return text is
                // dropped. One whose return text differs gets a separate entry.
                suggestions.putIfAbsent(suggestionKey, suggestion);
            }
        }
    }

    private void addAnnotatedSuggestion(String key, String value, FetchSuggestion annotation) {
        String descriptionKey = annotation.value();
        SuggestionKey suggestionKey = new SuggestionKey(key, descriptionKey);
        RhinoSuggestion suggestion = new RhinoLocalizedSuggestion(key, value, descriptionKey, SuggestionMode.APPEND);
        suggestions.putIfAbsent(suggestionKey, suggestion);
    }

    private void scanFields() {
        // Only annotated public fields are suggested. The field name serves as both key and
        // inserted value.
        for (Field field : this.clazz.getFields()) {
            FetchSuggestion annotation = field.getAnnotation(FetchSuggestion.class);
            if (annotation != null) {
                String name = field.getName();
                addAnnotatedSuggestion(name, name, annotation);
            }
        }
    }

    /**
     * Joins the described types with ", ", and only the last parameter may render an array as
     * varargs. For (String[], String[]) the result is "str[], str...".
     */
    private String buildFormalParameterList(Class<?>[] argTypes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < argTypes.length; i++) {
            boolean last = (i == argTypes.length - 1);
            String type = TypeDescriptor.describe(argTypes[i], last);
            sb.append(type).append(last ? "" : ", ");
        }
        return sb.toString();
    }

    /**
     * Methods inherited from Object are skipped so they do not clutter every class's suggestion
     * list.
     */
    private static final Set<String> EXCLUDED_METHODS = new HashSet<>(Arrays.asList("getClass", "hashCode", "equals", "toString", "notify", "notifyAll", "wait"));

    @EqualsAndHashCode
    @AllArgsConstructor
    private static class SuggestionKey {
        String key;
        String description;
    }

}
