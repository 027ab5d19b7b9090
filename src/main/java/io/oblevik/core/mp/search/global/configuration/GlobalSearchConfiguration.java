/*
 * Describes one global search: the values to look for, the matching flags, and per category a
 * CategoryConfiguration plus optional extra filters. A category counts as included in the search
 * exactly when it has an entry in categoryToConfigurationMapping, and the add methods create that
 * entry on demand. Extra filters are kept in a separate map and don't include a category by
 * themselves.
 */
package io.oblevik.core.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import io.oblevik.common.utils.configuration.BasicConfigurationContainer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Only toString is generated; equality is by identity.
 */
@ToString
public class GlobalSearchConfiguration {

    @Getter
    private Set<String> searchValues;

    @Getter @Setter
    private boolean likeSearch;
    @Getter @Setter
    private boolean breakOnFirstMatch;
    @Getter @Setter
    private boolean considerAllPossiblePerspectives;

    private Map<GlobalSearchCategory, CategoryConfiguration> categoryToConfigurationMapping;
    private Map<GlobalSearchCategory, BasicConfigurationContainer<GlobalSearchCategory>> extraFilters;
    @Getter @Setter
    private FindUsagesTarget findUsagesTarget;

    public GlobalSearchConfiguration(String searchValue) {
        // Guava's ImmutableSet rejects a null value, and the resulting set can't be changed.
        searchValues = ImmutableSet.of(searchValue);
        categoryToConfigurationMapping = new EnumMap<>(GlobalSearchCategory.class);
        extraFilters = new EnumMap<>(GlobalSearchCategory.class);
    }

    public GlobalSearchConfiguration(Set<String> searchValues) {
        // The given set is stored as is, without copying.
        this.searchValues = searchValues;
        categoryToConfigurationMapping = new EnumMap<>(GlobalSearchCategory.class);
        extraFilters = new EnumMap<>(GlobalSearchCategory.class);
    }

    public void addCategoryConfiguration(GlobalSearchCategory category, CategoryConfiguration configuration) {
        // Replaces any existing configuration for the category, dropping the elements and settings
        // added before.
        categoryToConfigurationMapping.put(category, configuration);
    }

    public void addExtraFilterToConfiguration(GlobalSearchCategory category, BasicConfigurationContainer<GlobalSearchCategory> filters) {
        extraFilters.put(category, filters);
    }

    public void addSearchElements(GlobalSearchCategory category, Collection<GlobalSearchElement> searchElements) {
        // An empty collection adds nothing and leaves the category out of the search.
        for (GlobalSearchElement searchElement : searchElements) {
            addSearchElement(category, searchElement);
        }
    }

    public void addSearchElement(GlobalSearchCategory category, GlobalSearchElement element) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }
        categoryToConfigurationMapping.get(category).addSearchElement(element);
    }

    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, Map<CategoryConfiguration.AdditionalConfigKey, Object> keyToInfoMapping) {
        // The category entry is created before the loop, so even an empty map includes the
        // category in the search.
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }
        for (Map.Entry<CategoryConfiguration.AdditionalConfigKey, Object> entry : keyToInfoMapping.entrySet()) {
            addAdditionalConfig(category, element, entry.getKey(), entry.getValue());
        }
    }

    public void addAdditionalConfig(GlobalSearchCategory category, GlobalSearchElement element, CategoryConfiguration.AdditionalConfigKey key, Object info) {
        if (!categoryToConfigurationMapping.containsKey(category)) {
            addCategoryConfiguration(category, new CategoryConfiguration());
        }
        categoryToConfigurationMapping.get(category).addAdditionalConfig(element, key, info);
    }

    /**
     * True once any element or setting was added for the category, even a setting alone.
     */
    public boolean isIncludedInSearch(GlobalSearchCategory category) {
        return categoryToConfigurationMapping.containsKey(category);
    }

    public CategoryConfiguration getCategoryConfiguration(GlobalSearchCategory category) {
        // Returns null for a category that isn't included.
        return categoryToConfigurationMapping.get(category);
    }

    public BasicConfigurationContainer<GlobalSearchCategory> getExtraFilters(GlobalSearchCategory category) {
        // Returns null when no filters were registered for the category.
        return extraFilters.get(category);
    }

}
