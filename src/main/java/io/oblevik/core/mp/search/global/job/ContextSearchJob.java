/*
 * Searches the names of context types and of their attributes for each search value and reports
 * every hit as a GlobalSearchEntry of category CONTEXT. The inherited search hook loads the
 * context types of the profile given at construction once. It then runs processSearch for every
 * pair of search value and type, so two values over three types give six runs. The inherited
 * category configuration decides, for each pair, which of the two name checks run. Each hit goes
 * out through the inherited sendFoundEntry with its match count.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

import java.util.Collection;
import java.util.Queue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;

@Slf4j
public class ContextSearchJob extends GlobalSearchJob {

    /**
     * The profile whose context types are searched, fixed at construction.
     */
    private String currentProfileCode;

    public ContextSearchJob(SearchJobArgumentsDto argumentsDto,
                            GlobalSearchFacade globalSearchFacade,
                            Queue<GlobalSearchEntry> messageQueue,
                            SecurityContext securityContext,
                            String currentProfileCode) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.currentProfileCode = currentProfileCode;
    }

    @Override
    void search(Collection<String> searchValues) {
        // The types are fetched once before the loops, so every search value reuses the same list;
        // attributes are fetched anew for each type and search value.
        Collection<ContextTypeDto> contextTypes = searchFacade.getAllContextTypes(currentProfileCode);
        searchValues.forEach(searchValue ->
                contextTypes.forEach(type ->
                        processSearch(searchValue, type)
                ));
    }

    private void processSearch(String searchValue, ContextTypeDto type) {
        if(categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_TYPE_NAME))
        {
            int matches = countMatches(type.getName(), searchValue);
            // A type is reported only when countMatches gives at least one hit, and a zero count
            // produces no entry.
            if(matches > 0) sendFoundEntry(createTypeNameSearchEntry(type, matches));
        }
        if(categoryConfiguration.containsSearchElement(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME))
        {
            searchInTypeAttributes(type, searchValue);
        }
    }

    /**
     * Wraps the type DTO itself as the entry, so the receiver gets the whole type, with the count
     * stored under MATCHES_COUNT.
     */
    private GlobalSearchEntry createTypeNameSearchEntry(ContextTypeDto sandboxType, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_TYPE_NAME)
                .entry(sandboxType)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    private void searchInTypeAttributes(ContextTypeDto type, String searchValue) {
        log.debug("searching in context type:{} for attribute names matching:{}",type.getName(), searchValue);
        // Attributes are looked up by the type's id. Each attribute with a positive match count
        // becomes its own entry, whether or not the type name itself matched.
        for (ContextAttributeDto attribute : searchFacade.getAllContextAttributes(type.getId())) {
            int matches = countMatches(attribute.getName(), searchValue);
            if(matches > 0) sendFoundEntry(createAttributeNameSearchEntry(attribute, matches));
        }
        log.debug("searching in context for type:{} for attribute names matching:{} ended",type.getName(), searchValue);
    }

    private GlobalSearchEntry createAttributeNameSearchEntry(ContextAttributeDto sandboxAttribute, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.CONTEXT)
                .element(GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME)
                .entry(sandboxAttribute)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.CONTEXT;
    }
}
