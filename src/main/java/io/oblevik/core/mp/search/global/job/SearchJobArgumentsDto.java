/*
 * Immutable holder for the arguments a global search job receives through its constructor.
 * Lombok's @Value makes each field private and final with a getter, and @AllArgsConstructor takes
 * the fields in the order they are declared.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.common.utils.configuration.BasicConfigurationContainer;
import io.oblevik.core.mp.search.global.configuration.CategoryConfiguration;
import io.oblevik.core.mp.search.global.configuration.FindUsagesTarget;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
public class SearchJobArgumentsDto {

    int globalSearchJobId;
    CategoryConfiguration categoryConfiguration;
    boolean likeSearch;
    boolean stopOnFirstMatch;
    boolean considerAllPossiblePerspectives;
    /**
     * As a Set, it holds each search value at most once.
     */
    Set<String> searchValues;
    BasicConfigurationContainer<GlobalSearchCategory> extraFilters;
    FindUsagesTarget findUsagesTarget;

}
