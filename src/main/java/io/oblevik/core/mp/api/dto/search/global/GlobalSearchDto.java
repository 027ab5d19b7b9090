/*
 * Carries a global search request: the search phrase, a like-search flag and a map from each
 * checked category to its configuration. Instances are made from a builder whose build() runs
 * validate() and then passes itself to the protected constructor, which copies the builder's
 * fields as they are. The builder is typed on itself, so a subclass builder keeps its own type
 * through every chained setter and can add its own fields and checks. getCheckedElements reads one
 * category's elements out of the stored map.
 */
package io.oblevik.core.mp.api.dto.search.global;

import io.oblevik.core.mp.search.global.configuration.CategoryConfiguration;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Represents global search dto that is used among module APIs.
 */
@ToString
@Getter
@EqualsAndHashCode
public class GlobalSearchDto {

    private String searchPhrase;
    private boolean likeSearch;
    private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;

    /**
     * Reads the builder's fields directly and does no checks of its own, so callers are expected
     * to go through build(), which validates first; it is protected so subclass constructors can
     * pass their own builder.
     */
    protected GlobalSearchDto(Builder<?> builder) {
        searchPhrase = builder.searchPhrase;
        likeSearch = builder.likeSearch;
        checkedCategoryToConfigurationMapping = builder.checkedCategoryToConfigurationMapping;
    }

    public Map<GlobalSearchCategory, CategoryConfiguration> getCheckedCategoryToConfigurationMapping() {
        return checkedCategoryToConfigurationMapping;
    }

    /**
     * Looks the category up in the stored map and returns its configuration's search elements, or
     * an empty list when the category was not checked, so callers can iterate without a null
     * check.
     */
    public Collection<GlobalSearchElement> getCheckedElements(GlobalSearchCategory category) {
        return checkedCategoryToConfigurationMapping.containsKey(category) ?
            checkedCategoryToConfigurationMapping.get(category).getSearchElements() : Collections.emptyList();
    }

    /**
     * T is the concrete builder type, for example HistoricBuilder, so searchPhrase(...) and the
     * other setters return that subclass; the unchecked (T) casts hold only because each subclass
     * names itself as T.
     */
    public static class Builder<T extends Builder<T>> {
        @Getter
        private String searchPhrase;
        private boolean likeSearch;
        private Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping;

        public T searchPhrase(String searchPhrase) {
            this.searchPhrase = searchPhrase;
            return (T) this;
        }

        public T likeSearch(boolean likeSearch) {
            this.likeSearch = likeSearch;
            return (T) this;
        }

        /**
         * Sets the mapping: category to its configuration which configuration contains list of elements like: value providers or sxtd object types.
         *
         * @param checkedCategoryToConfigurationMapping the map where key is the category enum value and value is the corresponding category configuration
         * @return builder instance for fluent setting values
         */
        public T categoriesConfiguration(Map<GlobalSearchCategory, CategoryConfiguration> checkedCategoryToConfigurationMapping) {
            this.checkedCategoryToConfigurationMapping = checkedCategoryToConfigurationMapping;
            return (T) this;
        }

        /**
         * Throws IllegalStateException before anything is constructed if validate() fails;
         * likeSearch is never checked and stays false unless set.
         */
        public GlobalSearchDto build() {
            validate();
            return new GlobalSearchDto(this);
        }

        /**
         * Only null is rejected: an empty phrase or an empty category map passes; protected so
         * subclass builders can run these checks and then add their own.
         */
        protected void validate() {
            if (searchPhrase == null) {
                throw new IllegalStateException("search phrase cannot be null");
            }
            if (checkedCategoryToConfigurationMapping == null) {
                throw new IllegalStateException("mapped with checked tags and its configuration cannot be null");
            }
        }
    }
}
