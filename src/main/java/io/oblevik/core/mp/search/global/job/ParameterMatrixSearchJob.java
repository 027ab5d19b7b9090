/*
 * Searches the matrix cells of one parameter's entries for each search value, but only when the
 * category configuration enables the matrix-cell element. The parameter code, work session id and
 * search mode are read from that element's additional configuration. Each value, after
 * withUsagesPrefix, goes into a GlobalSearchCriteria for the facade. Returned entries are kept
 * only if one of their levels matches, and each kept entry is sent as one GlobalSearchEntry
 * listing its matching cell values. With stopOnFirstMatch set, at most one entry is sent per
 * search value, and its cell list ends at the first level that matches.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.CategoryConfiguration;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.util.ParameterMatrixSearchMode;
import io.oblevik.core.mp.service.parameter.entry.search.GlobalSearchCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;

@Slf4j
public class ParameterMatrixSearchJob extends GlobalSearchJob {

    public ParameterMatrixSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
            Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
    }

    @Override
    void search(Collection<String> searchValues) {
        // When the element is not configured the job sends nothing, whatever search values it was
        // given.
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)) {
            searchInMatrixCells(searchValues);
        }
    }

    private void searchInMatrixCells(Collection<String> searchValues) {
        // The casts assume the configuration stores these types, and a value of another type fails
        // here with ClassCastException. A missing code or session id stays null and is passed on
        // unchecked; only the search mode is required.
        String parameterName = (String) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.PARAMETER_CODE);
        Integer workSessionId = (Integer) getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID);
        ParameterMatrixSearchMode searchMode = (ParameterMatrixSearchMode) getAdditionalInfo(
                CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE);
        if (searchMode == null) {
            throw new IllegalArgumentException(
                    "search mode must be specified! Possible values:" + Arrays.toString(ParameterMatrixSearchMode.values()));
        }
        log.debug("using parameterName:{}, workSessionId:{}, searchMode:{}", parameterName, workSessionId, searchMode);
        // Each value runs its own facade query, so n search values mean n queries.
        searchValues.forEach(searchValue -> searchForValueInMatrixCells(searchValue, parameterName, workSessionId, searchMode));
    }

    private void searchForValueInMatrixCells(String searchValue, String parameterName, Integer workSessionId,
            ParameterMatrixSearchMode searchMode) {
        log.debug("searching in parameter's matrix cells for value:{}", searchValue);
        // The prefixed value drives the query, the entry filter and the cell matching, while the
        // unprefixed searchValue is what the sent entry records.
        String effectiveSearchValue = withUsagesPrefix(searchValue);
        GlobalSearchCriteria searchCriteria = new GlobalSearchCriteria(effectiveSearchValue, parameterName, workSessionId);
        Collection<ParameterEntryDto> parameterEntries = searchFacade.findParameterEntries(searchCriteria, searchMode, likeSearch);
        // Entries returned by the facade are checked again here, so only those with at least one
        // level that countMatches accepts are sent.
        List<ParameterEntryDto> filteredParameterEntries = getFilteredParameterEntries(effectiveSearchValue, parameterEntries);
        for (ParameterEntryDto entry : filteredParameterEntries) {
            sendFoundEntry(createMatrixCellSearchEntry(entry, getMatchingCellValues(effectiveSearchValue, entry), searchValue));
            // Stops after the first sent entry for this value only; the caller's forEach still
            // searches the remaining values.
            if (stopOnFirstMatch) {
                break;
            }
        }
        log.debug("searching in parameter's matrix cells for value:{} ended", searchValue);
    }

    private List<ParameterEntryDto> getFilteredParameterEntries(String searchValue,
            Collection<ParameterEntryDto> parameterEntries) {
        return parameterEntries.stream()
                .filter(entry -> doesEntryLevelContainSearchValue(searchValue, entry))
                .collect(Collectors.toList());
    }

    private boolean doesEntryLevelContainSearchValue(String searchValue, ParameterEntryDto entry) {
        // True as soon as any level counts at least one match; an entry with an empty levels array
        // yields false.
        return Arrays.stream(entry.getLevels()).anyMatch(level -> countMatches(level, searchValue) > 0);
    }

    @Override
    GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.PARAMETER_MATRIX;
    }

    private List<String> getMatchingCellValues(String searchValue, ParameterEntryDto entry) {
        List<String> matchingCellValues = new ArrayList<>();
        String[] levels = entry.getLevels();
        // Levels are scanned in index order. With stopOnFirstMatch the scan ends at the first
        // level that adds a value, so a match at index 2 leaves index 3 onward unchecked; without
        // it, every matching value from every level is listed.
        for (int i = 0; i < levels.length; i++) {
            matchingCellValues.addAll(getMatchingValuesForLevel(searchValue, levels[i], i));
            if (stopOnFirstMatch && !matchingCellValues.isEmpty()) {
                break;
            }
        }
        return matchingCellValues;
    }

    private List<String> getMatchingValuesForLevel(String searchValue, String level, int levelIndex) {
        if (isHigherLevelColumn(levelIndex, level)) {
            return getMatchingHigherLevelValues(searchValue, level);
        }
        // An ordinary level is reported whole, as a single value, so it never adds more than one
        // entry to the list.
        return countMatches(level, searchValue) > 0 ? List.of(level) : List.of();
    }

    // the level at index 7 may hold several higher-level values joined with "#col#"
    private boolean isHigherLevelColumn(int levelIndex, String level) {
        return levelIndex == 7 && level != null
                && level.contains("#col#");
    }

    private List<String> getMatchingHigherLevelValues(String searchValue, String joinedLevel) {
        // The -1 limit keeps trailing empty pieces, so "ab#col#cd#col#" splits into "ab", "cd" and
        // "". Each piece is tested on its own, so several pieces of one cell can all be listed.
        return Arrays.stream(joinedLevel.split("#col#", -1))
                .filter(value -> countMatches(value, searchValue) > 0)
                .collect(Collectors.toList());
    }

    private Object getAdditionalInfo(CategoryConfiguration.AdditionalConfigKey key) {
        // All three keys are read from the matrix-cell element's configuration, not from any other
        // element.
        return categoryConfiguration.getAdditionalConfig(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE, key);
    }

    private GlobalSearchEntry createMatrixCellSearchEntry(ParameterEntryDto parameterEntry, List<String> matchingCellValues,
            String searchValue) {
        // MATCHES_COUNT is the number of matched cell values, not the number of occurrences inside
        // them, and PARAMETER_CODE is taken from the entry's parameter id.
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.PARAMETER_MATRIX)
                .element(GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE)
                .entry(parameterEntry)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchingCellValues.size())
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHED_CELL_VALUES, matchingCellValues)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE, parameterEntry.getParameterId())
                .build();
    }

}
