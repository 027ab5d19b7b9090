/*
 * Holds, for one search category, the search elements to search and optional per-element settings
 * keyed by AdditionalConfigKey. Elements are collected in searchElements, while settings live in a
 * per-element AdditionalConfigHolder that is created on first write. The two stores are
 * independent, so an element can carry settings without being a search element. Reads return null
 * or an empty map when nothing was stored.
 */
package io.oblevik.core.mp.search.global.configuration;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CategoryConfiguration {

    @Getter
    private final Collection<GlobalSearchElement> searchElements;
    private final Map<GlobalSearchElement, AdditionalConfigHolder> elementToAdditionalConfigMapping;

    public CategoryConfiguration() {
        // The default LinkedHashSet keeps elements in insertion order and ignores a duplicate add.
        this(new LinkedHashSet<>());
    }

    public CategoryConfiguration(Collection<GlobalSearchElement> elements) {
        // The given collection is kept as is, so later adds go into the caller's collection and
        // follow its duplicate rules.
        this.searchElements = elements;
        this.elementToAdditionalConfigMapping = new EnumMap<>(GlobalSearchElement.class);
    }

    public enum AdditionalConfigKey {
        PARAMETER_CODE,
        WORKSESSION_ID,
        PARAMETER_MATRIX_SEARCH_MODE,
        REGEX_SEARCH_FUNCTION_BODY
    }

    public void addSearchElement(GlobalSearchElement element) {
        searchElements.add(element);
    }

    public boolean containsSearchElement(GlobalSearchElement element) {
        return searchElements.contains(element);
    }

    public void addAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key, Object info) {
        // A holder is created on the first setting for an element; a second value for the same key
        // replaces the first.
        if(!elementToAdditionalConfigMapping.containsKey(element)) {
            elementToAdditionalConfigMapping.put(element, new AdditionalConfigHolder());
        }
        elementToAdditionalConfigMapping.get(element).addInfo(key, info);
    }

    public Object getAdditionalConfig(GlobalSearchElement element, AdditionalConfigKey key) {
        // Returns null both when the element has no settings and when the key was never set for
        // it.
        return elementToAdditionalConfigMapping.containsKey(element) ? elementToAdditionalConfigMapping.get(element).getInfo(key) : null;
    }

    public Map<AdditionalConfigKey, Object> getAdditionalConfigAsMap(GlobalSearchElement element) {
        // Builds a fresh EnumMap copy, so changes to the result don't reach the stored settings;
        // an element without settings yields an empty map.
        Map<AdditionalConfigKey, Object> additionalConfigMapping = new EnumMap<>(AdditionalConfigKey.class);
        AdditionalConfigHolder additionalConfigHolder = elementToAdditionalConfigMapping.get(element);
        if(additionalConfigHolder != null) {
            additionalConfigMapping.putAll(additionalConfigHolder.keyToConfigObjectMapping);
        }
        return additionalConfigMapping;
    }

    public boolean containsAdditionalConfig(GlobalSearchElement element) {
        return elementToAdditionalConfigMapping.containsKey(element);
    }

    @EqualsAndHashCode
    private class AdditionalConfigHolder {

        private Map<AdditionalConfigKey, Object> keyToConfigObjectMapping = new EnumMap<>(AdditionalConfigKey.class);

        private void addInfo(AdditionalConfigKey key, Object o) {
            this.keyToConfigObjectMapping.put(key, o);
        }

        private Object getInfo(AdditionalConfigKey key) {
            return this.keyToConfigObjectMapping.get(key);
        }
    }

}
