/*
 * Searches the functions loaded for one profile for the job's lowercased search values and queues
 * each hit as a FUNCTION entry through the base class. search loads the function list once and
 * drops filtered-out functions when extra filters are set. It then runs up to three passes in a
 * fixed order (code, body, tags), each only if the category configuration enables that element.
 * Every entry carries a match count, and body and tag entries also record what was matched.
 * Reaching the base class's entry limit throws out of whichever pass is running, so the later
 * passes are skipped.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey;
import io.oblevik.runtime.helper.StrUtil;

import java.util.Collection;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;

import static io.oblevik.core.mp.search.global.configuration.CategoryConfiguration.AdditionalConfigKey.REGEX_SEARCH_FUNCTION_BODY;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.FUNCTION;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.FUNCTION_BODY;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.FUNCTION_CODE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.FUNCTION_TAG;
import static java.util.stream.Collectors.joining;

@Slf4j
public class FunctionSearchJob extends GlobalSearchJob {

    /**
     * Passed to the facade on every load of the function list, together with the perspective flag.
     */
    private final String profileCode;

    public FunctionSearchJob(SearchJobArgumentsDto argumentsDto, GlobalSearchFacade globalSearchFacade,
                             Queue<GlobalSearchEntry> messageQueue, SecurityContext securityContext, String profileCode) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.profileCode = profileCode;
    }

    /**
     * Counts matching tag names without removing duplicates. For tags "Pay", "pay" and "Billing"
     * searched exactly for "pay", the count is 2. getMatchedTagNames would list "Pay, pay", and if
     * two tags had the identical name they would count twice but be listed once.
     */
    private int getNumberOfTagsMatched(String searchValue, FunctionDto functionDto) {
        return (int) functionDto.getCategories()
                .stream()
                .map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue))
                .count();
    }

    private String getMatchedTagNames(String searchValue, FunctionDto functionDto) {
        return functionDto.getCategories()
                .stream()
                .map(TagDto::getName)
                .filter(name -> tagMatches(name, searchValue))
                .distinct()
                .collect(joining(", "));
    }

    /**
     * The pass order fixes the order of entries on the queue. An entry-limit exception in one pass
     * prevents every later pass from running.
     */
    @Override
    void search(Collection<String> searchValues) {
        Collection<FunctionDto> functions = getFunctions();

        if (categoryConfiguration.containsSearchElement(FUNCTION_CODE)) {
            searchInFunctionCodes(searchValues, functions);
        }

        if (categoryConfiguration.containsSearchElement(FUNCTION_BODY)) {
            // The regex flag is read once per job, so all values in this body pass share one mode.
            boolean regexSearch = isRegexSearch();
            searchInFunctionBody(searchValues, functions, regexSearch);
        }

        if (categoryConfiguration.containsSearchElement(FUNCTION_TAG)) {
            searchInFunctionTags(searchValues, functions);
        }
    }

    /**
     * The outer loop runs over values and the inner one over functions, giving one entry per value
     * and function pair with at least one hit. Code entries leave searchValue unset.
     */
    private void searchInFunctionCodes(Collection<String> searchValues, Collection<FunctionDto> functions) {
        searchValues.forEach(searchValue -> functions.forEach(functionDto -> {
            int matches = countMatches(functionDto.getCode(), searchValue);
            if (matches > 0) {
                GlobalSearchEntry entry = createFunctionSearchEntryBuilder(functionDto, matches, FUNCTION_CODE).build();
                sendFoundEntry(entry);
            }
        }));
    }

    private void searchInFunctionTags(Collection<String> searchValues, Collection<FunctionDto> functions) {
        searchValues.forEach(searchValue -> functions.forEach(functionDto -> {
            if (containsTag(searchValue, functionDto)) {
                // The entry's count is the number of matching tags rather than the number of
                // occurrences, and its searchValue is replaced by the matched tag names.
                GlobalSearchEntry entry = createFunctionSearchEntryBuilder(functionDto, getNumberOfTagsMatched(searchValue, functionDto), FUNCTION_TAG)
                        .searchValue(getMatchedTagNames(searchValue, functionDto))
                        .build();
                sendFoundEntry(entry);
            }
        })
        );
    }

    /**
     * Cheap guard that stops at the first matching tag, so counting and name joining happen only
     * for functions that actually match.
     */
    private boolean containsTag(String searchValue, FunctionDto functionDto) {
        return functionDto.getCategories()
                .stream()
                .anyMatch(tag -> tagMatches(tag.getName(), searchValue));
    }

    private boolean isRegexSearch() {
        // The additional config comes back untyped and is cast to Boolean. A missing value (null)
        // becomes false through BooleanUtils, so plain matching is the default.
        return BooleanUtils.toBoolean((Boolean) categoryConfiguration.getAdditionalConfig(FUNCTION_BODY, REGEX_SEARCH_FUNCTION_BODY));
    }

    private void searchInFunctionBody(Collection<String> searchValues, Collection<FunctionDto> functions, boolean regexSearch) {
        // With a find-usages target, each value is expanded into call strings such as
        // "call('calc'". Without a target, the values are used unchanged.
        Collection<String> effectiveValues = toCallPatterns(searchValues);
        effectiveValues.forEach(searchValue -> searchForValueInFunctionBodies(searchValue, functions, regexSearch));
    }

    /**
     * stopOnFirstMatch ends the loop after the first function with a hit for this value only. The
     * next value starts again from the first function.
     */
    private void searchForValueInFunctionBodies(String searchValue, Collection<FunctionDto> functions, boolean regexSearch) {
        log.debug("searching in function's body for:{}", searchValue);
        for (FunctionDto functionDto : functions) {
            // The body is lowercased so that plain matching against the already lowercased values
            // ignores case.
            String body = getLowerCasedFunctionBody(functionDto);
            int matchesCount;
            if (regexSearch) {
                // The search value goes into the pattern as raw regex text and is not quoted.
                matchesCount = regexCountOccurrences(searchValue, body);
            } else {
                // call patterns are matched as plain substrings, other values with word boundaries
                matchesCount = findUsagesTarget != null
                    ? (body != null ? StringUtils.countMatches(body, searchValue.toLowerCase()) : 0)
                    : countMatches(body, searchValue);
            }
            if (!foundSomething(matchesCount)) {
                continue;
            }
            GlobalSearchEntry entry = createFunctionSearchEntryBuilder(functionDto, matchesCount, FUNCTION_BODY)
                    .searchValue(searchValue)
                    .build();
            sendFoundEntry(entry);
            if (stopOnFirstMatch) {
                log.info("Break on first match for searchValue: {}", searchValue);
                break;
            }
        }
    }

    /**
     * A function without an implementation yields a null body, which counts as zero matches.
     */
    private int regexCountOccurrences(String searchValue, String searchedText) {
        if (searchedText == null) {
            return 0;
        }
        Pattern pattern = getSearchPattern(searchValue);
        Matcher matcher = pattern.matcher(searchedText);
        return getFoundMatchesCount(matcher);
    }

    private Collection<FunctionDto> getFunctions() {
        // Without extra filters, the facade's collection is returned as is and no filtering pass
        // is made.
        if(extraFilters == null) {
            return searchFacade.getAllFunctions(considerAllPossiblePerspectives, profileCode);
        }
        return searchFacade.getAllFunctions(considerAllPossiblePerspectives, profileCode)
                .stream()
                .filter(this::isThisElementNotFiltered)
                .collect(Collectors.toList());
    }

    private Pattern getSearchPattern(String searchValue) {
        return Pattern.compile(getRegex(likeSearch, searchValue));
    }

    /**
     * In like mode, the lazy wrappers match as little as possible, so each find covers one
     * occurrence. For example, "ab" in "abab" is found twice. In exact mode, "total" matches in
     * "total + 1" but not in "x.total" or "subtotal".
     */
    private String getRegex(boolean likeSearch, String searchValue) {
        // exact search: the value must not be preceded or followed by a word character or a dot
        return likeSearch
                ? ".*?" + searchValue + ".*?"
                : "(?<![\\w.])" + searchValue + "(?![\\w.])";
    }

    /**
     * Returns null when the function has no implementation, and every counting branch treats that
     * as no match.
     */
    private String getLowerCasedFunctionBody(FunctionDto function) {
        FunctionImplDto impl = function.getImpl();
        if(impl == null) {
            return null;
        }
        return StrUtil.lowercase(impl.getBody());
    }

    /**
     * Counts successive non-overlapping finds, each scan resuming after the previous match.
     */
    private int getFoundMatchesCount(Matcher matcher) {
        int foundMatches = 0;
        while (matcher.find()) {
            foundMatches++;
        }
        return foundMatches;
    }

    private boolean foundSomething(int matchesCount) {
        return matchesCount > 0;
    }

    /**
     * The builder is returned unbuilt so that body and tag searches can set searchValue before
     * build.
     */
    private GlobalSearchEntry.GlobalSearchEntryBuilder createFunctionSearchEntryBuilder(
            FunctionDto function, int matchesCount, GlobalSearchElement element) {
        return GlobalSearchEntry
                .builder()
                .globalSearchJobId(globalSearchJobId)
                .category(FUNCTION)
                .element(element)
                .entry(function)
                .additionalInfo(AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    /**
     * The base class uses this category in its log lines and in the finish and error entries.
     */
    @Override
    public GlobalSearchCategory getCategory() {
        return FUNCTION;
    }
}
