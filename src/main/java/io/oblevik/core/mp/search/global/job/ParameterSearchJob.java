/*
 * Searches the parameters returned by the facade for each search value. It checks code,
 * description, tags, level codes and input-level sources, depending on which elements the category
 * configuration enables. The parameter list is fetched once, narrowed by isThisElementNotFiltered
 * when extra filters are set, and reused for every value. Each match becomes a GlobalSearchEntry
 * through the builder method for its element and goes to sendFoundEntry, so one parameter can
 * yield several entries per value. stopOnFirstMatch acts only on level-source matches, where it
 * ends the scan of the remaining parameters for that value.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;

@Slf4j
public class ParameterSearchJob extends GlobalSearchJob {

    /**
     * Profile code handed to the facade whenever parameters are loaded; it is fixed for the job's
     * lifetime.
     */
    private final String profileCode;

    public ParameterSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
            Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String profileCode) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.profileCode = profileCode;
    }

    @Override
    void search(Collection<String> searchValues) {
        // Loaded before the loop so that all search values share one facade call and one parameter
        // list.
        Collection<ParameterDto> parametersToSearchThrough = getParameters();
        searchValues.forEach(searchValue -> searchForValueInParameters(searchValue, parametersToSearchThrough));
    }

    private boolean containsTag(String tagValue, ParameterDto parameterDto) {
        // True if any category tag name passes tagMatches; it guards the counting and naming of
        // the matched tags below.
        return parameterDto.getCategories().stream().anyMatch(tag -> tagMatches(tag.getName(), tagValue));
    }

    private void searchForValueInParameters(String searchValue, Collection<ParameterDto> parameters) {
        for (ParameterDto parameterDto : parameters) {
            // The element checks are independent, so a parameter whose code and description both
            // match gets two separate entries.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_CODE)) {
                int matches = countMatches(parameterDto.getCode(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createParameterCodeSearchEntry(parameterDto, matches));
                }
            }
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_DESCRIPTION)) {
                int matches = countMatches(parameterDto.getDescription(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createParameterDescriptionSearchEntry(parameterDto, matches));
                }
            }
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_TAG)
                    && containsTag(searchValue, parameterDto)) {
                // The count includes duplicate tags, but the names string is distinct. For
                // example, two matching tags both named "A" give a count of 2 and names "A".
                int matchCount = getNumberOfTagsMatched(searchValue, parameterDto);
                sendFoundEntry(createParameterTagSearchEntry(parameterDto, matchCount, getMatchedTagNames(searchValue, parameterDto)));
            }

            // Levels are searched only if the level code or level source element is enabled, and
            // the break below is skipped along with them.
            if (!searchInLevels()) {
                continue;
            }

            // True only after a level-source match with stopOnFirstMatch set; code, description,
            // tag and level-code matches never stop this loop.
            boolean canBreak = searchInLevels(parameterDto.getAllLevels(), parameterDto.getCode(),
                    searchValue);
            if (canBreak) {
                // Leaves the remaining parameters unsearched for this value only, because search's
                // forEach still goes on to the next value.
                break;
            }
        }
    }

    private int getNumberOfTagsMatched(String searchValue, ParameterDto parameterDto) {
        return (int) parameterDto.getCategories().stream()
                .map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue))
                .count();
    }

    /**
     * Joined with ", " and stored as the tag entry's searchValue in place of the typed search
     * value.
     */
    private String getMatchedTagNames(String searchValue, ParameterDto parameterDto) {
        return parameterDto.getCategories().stream()
                .map(TagDto::getName)
                .filter(name -> tagMatches(name, searchValue))
                .distinct()
                .collect(Collectors.joining(", "));
    }

    private Collection<ParameterDto> getParameters() {
        // Both branches call getAllParams with the same arguments; they differ only in whether the
        // result is filtered.
        if (extraFilters == null) {
            return searchFacade.getAllParams(considerAllPossiblePerspectives, profileCode);
        } else {
            return searchFacade.getAllParams(considerAllPossiblePerspectives, profileCode).stream()
                    .filter(this::isThisElementNotFiltered)
                    .collect(Collectors.toList());
        }
    }

    private GlobalSearchEntry createParameterCodeSearchEntry(ParameterDto parameter, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER)
                .element(GlobalSearchElement.PARAMETER_CODE)
                .entry(parameter)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    private GlobalSearchEntry createParameterDescriptionSearchEntry(ParameterDto parameter, int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER)
                .element(GlobalSearchElement.PARAMETER_DESCRIPTION)
                .entry(parameter)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    private GlobalSearchEntry createParameterTagSearchEntry(ParameterDto parameter, int matchesCount, String matchedTagNames) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER)
                .element(GlobalSearchElement.PARAMETER_TAG)
                .entry(parameter)
                .searchValue(matchedTagNames)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .build();
    }

    /**
     * Decides only whether levels are searched at all; the overload below does the searching.
     */
    private boolean searchInLevels() {
        return categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE)
                || categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE);
    }

    private boolean searchInLevels(List<ParameterLevelDto> levels, String parameterCode, String searchValue) {
        // Levels are walked in the order getAllLevels returns them, and a level's code match is
        // reported before its source is checked.
        for (ParameterLevelDto level : levels) {
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_CODE)) {
                int matches = countMatches(level.getCode(), searchValue);
                if (matches > 0) {
                    sendFoundEntry(createLevelCodeSearchEntry(level, parameterCode, matches));
                }
            }
            // Source search applies only to InputLevelDto levels; levels of any other type are
            // checked by code alone.
            if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_LEVEL_SOURCE) && level instanceof InputLevelDto) {
                boolean canBreak = searchInLevelSource(((InputLevelDto) level), parameterCode, searchValue);
                if (canBreak) {
                   return true;
                }
            }
        }
        return false;
    }

    private GlobalSearchEntry createLevelCodeSearchEntry(ParameterLevelDto parameterLevel, String parameterCode, int matchesCount) {
        // Carries the owning parameter's code as well, since the entry itself is the level and not
        // the parameter.
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER)
                .element(GlobalSearchElement.PARAMETER_LEVEL_CODE)
                .entry(parameterLevel)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterCode)
                .build();
    }

    private boolean searchInLevelSource(final InputLevelDto level, String parameterCode, String searchValue) {
        // A level flagged as source level creator is searched through its level creator text; any
        // other input level is searched through its source text.
        final String source = level.isSourceLevelCreator() ? level.getLevelCreator() : level.getSource();
        String effectiveValue = withUsagesPrefix(searchValue);
        // Matches are counted against the value from withUsagesPrefix, yet the entry built below
        // keeps the unprefixed searchValue.
        int matches = countMatches(source, effectiveValue);
        if (matches > 0) {
            sendFoundEntry(createLevelSourceSearchEntry(level, parameterCode, matches, searchValue));
            if (stopOnFirstMatch) {
                log.info("Break on first match for searchValue: {}", searchValue);
                return true;
            }
        }
        return false;
    }

    private GlobalSearchEntry createLevelSourceSearchEntry(InputLevelDto inputLevel, String parameterCode, int matchesCount, String searchValue) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER)
                .element(GlobalSearchElement.PARAMETER_LEVEL_SOURCE)
                .entry(inputLevel)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterCode)
                .build();
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.PARAMETER;
    }
}
