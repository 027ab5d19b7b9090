/*
 * Collects the editor suggestions for one class in a map keyed by display text. It merges an
 * optional manual list with the suggestions that ClassDescriptor finds on the class. Manual
 * entries are stored first and automatic ones are added only with putIfAbsent, so a manual
 * suggestion beats an automatic one with the same display.
 */
package io.oblevik.core.mp.service.function.rhino.suggester;

import io.oblevik.core.mp.service.function.rhino.suggester.inspector.ClassDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for suggestion list
 */
public class RhinoDescriptor {

    /**
     * Keyed by display text, so two suggestions with the same display leave a single entry.
     */
    private final Map<String, RhinoSuggestion> map = new HashMap<>();

    public RhinoDescriptor(Class<?> clazz, Collection<RhinoSuggestion> suggList) {
        scanManual(suggList);
        scanAuto(clazz);
    }

    public RhinoDescriptor(Class<?> clazz) {
        scanAuto(clazz);
    }

    public List<RhinoSuggestion> getSuggestions() {
        List<RhinoSuggestion> list = new ArrayList<>(map.values());
        // Sorting ignores case, so "abs" comes before "Max" regardless of capitals.
        list.sort((o1, o2) -> o1.getDisplay().compareToIgnoreCase(o2.getDisplay()));
        return list;
    }

    final void scanManual(Collection<RhinoSuggestion> suggList) {
        // A null list adds nothing, and a later manual entry replaces an earlier one with the same
        // display.
        if (suggList != null) {
            for (RhinoSuggestion sugg : suggList) {
                map.put(sugg.getDisplay(), sugg);
            }
        }
    }

    final void scanAuto(Class<?> clazz) {
        new ClassDescriptor(clazz).getSuggestions()
                .forEach(suggestion -> map.putIfAbsent(suggestion.getDisplay(), suggestion));
    }
}
