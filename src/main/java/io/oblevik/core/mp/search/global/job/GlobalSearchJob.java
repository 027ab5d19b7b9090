/*
 * Base for one category of a global search, run as a Runnable with the security context it was
 * given. run installs that context, lowercases the search values and calls the subclass's search.
 * It then queues one ending entry on the shared queue: a finish entry with the hit count on normal
 * or limit exit, or an error entry on a RuntimeException. Subclasses report hits through
 * sendFoundEntry, which counts them and aborts the search by exception at the entry limit. Shared
 * helpers count exact or substring matches, filter elements and turn values into call strings for
 * find-usages searches.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.common.utils.configuration.BasicConfigurationContainer;
import io.oblevik.core.SecurityHelper;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.CategoryConfiguration;
import io.oblevik.core.mp.search.global.configuration.FindUsagesTarget;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

@Slf4j
public abstract class GlobalSearchJob implements Runnable {

    /**
     * Once this many found entries have been queued, the search is aborted.
     */
    private static final int SEARCH_ENTRY_LIMIT = 1000;

    /**
     * Static and concurrent, so compiled exact-match patterns are shared by every job and thread.
     * The key is the search value as passed in.
     */
    private static final Map<String, Pattern> EXACT_MATCH_PATTERN_CACHE = new ConcurrentHashMap<>();

    protected int globalSearchJobId;
    protected boolean likeSearch;
    protected boolean stopOnFirstMatch;
    protected boolean considerAllPossiblePerspectives;
    protected CategoryConfiguration categoryConfiguration;
    protected GlobalSearchFacade searchFacade;
    protected BasicConfigurationContainer<GlobalSearchCategory> extraFilters;
    /**
     * When set, body searches look for call strings built from the values and count them as plain
     * substrings.
     */
    protected FindUsagesTarget findUsagesTarget;
    /**
     * Incremented only by sendFoundEntry and reported in the finish entry.
     */
    private int entryCounter;

    /**
     * Kept in its original case for log messages; search receives a lowercased list instead.
     */
    private final Set<String> searchValues;

    private Queue<GlobalSearchEntry> messageQueue;
    private SecurityContext securityContext;

    GlobalSearchJob(SearchJobArgumentsDto argumentsDto,
                    GlobalSearchFacade globalSearchFacade,
                    Queue<GlobalSearchEntry> messageQueue,
                    SecurityContext securityContext) {
        this.globalSearchJobId = argumentsDto.getGlobalSearchJobId();
        this.likeSearch = argumentsDto.isLikeSearch();
        this.stopOnFirstMatch = argumentsDto.isStopOnFirstMatch();
        this.considerAllPossiblePerspectives = argumentsDto.isConsiderAllPossiblePerspectives();
        this.categoryConfiguration = argumentsDto.getCategoryConfiguration();
        this.extraFilters = argumentsDto.getExtraFilters();
        this.findUsagesTarget = argumentsDto.getFindUsagesTarget();
        this.searchFacade = globalSearchFacade;
        this.searchValues = argumentsDto.getSearchValues();
        this.messageQueue = messageQueue;
        this.securityContext = securityContext;
    }

    @Override
    public void run() {
        // Installs the given security context on the running thread. The finally block clears it
        // so the thread does not keep it after the job.
        SecurityHelper.setSecurityContext(securityContext);
        log.info("searching {} for value:{}", getCategory(), searchValues);
        long startTime = System.nanoTime();
        try {
            // Values are lowercased once here, so subclasses receive only lowercase values.
            search(toLowerCase(searchValues));
            sendFinishJobEntry(entryCounter);

            log.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries", getCategory(), searchValues,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime), entryCounter);
        } catch (EntryLimitExceededException e) {

            // At this point entryCounter equals SEARCH_ENTRY_LIMIT, so the finish entry reports
            // the limit.
            log.warn("{} job reached entry limit:{}", getCategory(), SEARCH_ENTRY_LIMIT);
            sendFinishJobEntry(SEARCH_ENTRY_LIMIT);
            log.info("searching {} for value:{} ended, time:{} milliseconds, found:{} entries", getCategory(), searchValues,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime), entryCounter);
        } catch (RuntimeException e) {
            // Any other runtime failure queues only an error entry carrying the exception message
            // and no finish entry. Entries already queued stay on the queue.
            log.error("searching " + getCategory() + " for value '" + searchValues + "' ended with unexpected error:", e);
            sendErrorEntry(e.getMessage());
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    private Collection<String> toLowerCase(Collection<String> texts) {
        return texts.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    abstract void search(Collection<String> searchValues);

    /**
     * The entry is queued before the limit check, so the 1000th entry still reaches the queue
     * before the exception unwinds to run.
     */
    void sendFoundEntry(GlobalSearchEntry entry) {
        log.debug("adding to queue entry:{}", entry);
        messageQueue.add(entry);
        if (!entry.isCategoryEndJobEntry()) {
            entryCounter++;
        }
        if (isFoundEntryLimitExceeded(entryCounter)) {
            throw new EntryLimitExceededException();
        }
    }

    /**
     * Like mode counts non-overlapping, case-insensitive substrings; for example, "aa" occurs
     * twice in "aaaa". Exact mode counts finds of the cached whole-value pattern.
     */
    int countMatches(String value, String searchValue) {
        if (value == null) {
            return 0;
        }
        if (likeSearch) {
            return StringUtils.countMatches(value.toLowerCase(), searchValue.toLowerCase());
        }
        Pattern pattern = getExactMatchPattern(searchValue);
        Matcher matcher = pattern.matcher(value);
        int counter = 0;
        while (matcher.find()) {
            counter++;
        }
        return counter;
    }

    boolean tagMatches(String tagName, String searchValue) {
        return countMatches(tagName, searchValue) > 0;
    }

    // whole-value match: not preceded or followed by a word character, dot or hyphen
    private static Pattern getExactMatchPattern(String searchValue) {
        // The value is quoted, so regex characters in it match literally, and matching is
        // case-insensitive. For example, "pay" matches "Pay" and "pay rate" but not "payroll",
        // "a.pay" or "pay-out".
        return EXACT_MATCH_PATTERN_CACHE.computeIfAbsent(searchValue, sv ->
                Pattern.compile("(?<![\\w.\\-])" + Pattern.quote(sv) + "(?![\\w.\\-])", Pattern.CASE_INSENSITIVE)
        );
    }

    /**
     * A missing filter item becomes an empty set, so nothing is filtered. The method needs
     * extraFilters to be non-null, which callers check first.
     */
    boolean isThisElementNotFiltered(Parameterisable element) {
        return !extraFilters.getConfigurationItem(GlobalSearchElementFilterConfigurationItem.class)
                .map(GlobalSearchElementFilterConfigurationItem::getElementsToBeFilteredOut)
                .orElse(Collections.emptySet())
                .contains(element);
    }

    abstract GlobalSearchCategory getCategory();

    /**
     * The count is passed in explicitly because the limit path reports SEARCH_ENTRY_LIMIT.
     */
    private void sendFinishJobEntry(int foundEntriesCounter) {
        sendEndingEntry(GlobalSearchEntry.getEndJobEntry(globalSearchJobId, getCategory(), foundEntriesCounter));
    }

    private void sendErrorEntry(String errorMessage) {
        sendEndingEntry(GlobalSearchEntry.getErrorJobEntry(globalSearchJobId, getCategory(), errorMessage));
    }

    /**
     * Ending entries bypass the counter and the limit check, so they cannot trigger the
     * entry-limit exception.
     */
    private void sendEndingEntry(GlobalSearchEntry entry) {
        if (log.isDebugEnabled()) {
            log.debug("adding to queue ending entry:{}", entry);
        }
        messageQueue.add(entry);
    }

    /**
     * Uses equality rather than a greater-or-equal test. This works because the counter rises by
     * one and is checked after every increment.
     */
    public static boolean isFoundEntryLimitExceeded(int foundEntryCounter) {
        return foundEntryCounter == SEARCH_ENTRY_LIMIT;
    }

    /**
     * Without a target, the result is a copy of the values. Otherwise each value expands into a
     * fixed set of call strings for that target.
     */
    protected List<String> toCallPatterns(Collection<String> searchValues) {
        if (findUsagesTarget == null) {
            return List.copyOf(searchValues);
        }
        // The switch covers every FindUsagesTarget constant and has no default, so adding a
        // constant needs a new case here.
        return switch (findUsagesTarget) {
            case FUNCTION -> toFunctionCallPatterns(searchValues);
            case FLOW -> toFlowCallPatterns(searchValues);
            case DECISION_TABLE -> toDecisionTableCallPatterns(searchValues);
        };
    }

    /**
     * Produces 20 strings per value, in single- and double-quoted forms. They are lowercase to
     * match the lowercased bodies. Each string ends with the closing quote, so "call('calc'"
     * matches "call('calc', 1)" but not "call('calculate')".
     */
    private static List<String> toFunctionCallPatterns(Collection<String> searchValues) {
        return searchValues.stream()
                .flatMap(sv -> Stream.of(
                        "call('" + sv + "'",
                        "call(\"" + sv + "\"",
                        "callstring('" + sv + "'",
                        "callstring(\"" + sv + "\"",
                        "calldecimal('" + sv + "'",
                        "calldecimal(\"" + sv + "\"",
                        "callinteger('" + sv + "'",
                        "callinteger(\"" + sv + "\"",
                        "callnumber('" + sv + "'",
                        "callnumber(\"" + sv + "\"",
                        "callboolean('" + sv + "'",
                        "callboolean(\"" + sv + "\"",
                        "calldate('" + sv + "'",
                        "calldate(\"" + sv + "\"",
                        "calllocaldate('" + sv + "'",
                        "calllocaldate(\"" + sv + "\"",
                        "calllocaldatetime('" + sv + "'",
                        "calllocaldatetime(\"" + sv + "\"",
                        "callvalue('" + sv + "'",
                        "callvalue(\"" + sv + "\"")
                )
                .collect(Collectors.toList());
    }

    /**
     * Produces two strings per value, for example "flow('main'" and "flow(\"main\"".
     */
    private static List<String> toFlowCallPatterns(Collection<String> searchValues) {
        return searchValues.stream()
                .flatMap(sv -> Stream.of(
                        "flow('" + sv + "'",
                        "flow(\"" + sv + "\"")
                )
                .collect(Collectors.toList());
    }

    /**
     * Produces 26 strings per value, covering 13 accessor names in both quote styles.
     */
    private static List<String> toDecisionTableCallPatterns(Collection<String> searchValues) {
        return searchValues.stream()
                .flatMap(sv -> Stream.of(
                        "get('" + sv + "'",
                        "get(\"" + sv + "\"",
                        "getstring('" + sv + "'",
                        "getstring(\"" + sv + "\"",
                        "getnumber('" + sv + "'",
                        "getnumber(\"" + sv + "\"",
                        "getdecimal('" + sv + "'",
                        "getdecimal(\"" + sv + "\"",
                        "getinteger('" + sv + "'",
                        "getinteger(\"" + sv + "\"",
                        "getdate('" + sv + "'",
                        "getdate(\"" + sv + "\"",
                        "getlocaldate('" + sv + "'",
                        "getlocaldate(\"" + sv + "\"",
                        "getlocaldatetime('" + sv + "'",
                        "getlocaldatetime(\"" + sv + "\"",
                        "getboolean('" + sv + "'",
                        "getboolean(\"" + sv + "\"",
                        "getvalue('" + sv + "'",
                        "getvalue(\"" + sv + "\"",
                        "getparamvalue('" + sv + "'",
                        "getparamvalue(\"" + sv + "\"",
                        "value('" + sv + "'",
                        "value(\"" + sv + "\"",
                        "getnum('" + sv + "'",
                        "getnum(\"" + sv + "\"")
                )
                .collect(Collectors.toList());
    }

    /**
     * Returns the value unchanged without a target; otherwise it adds a target-specific prefix, so
     * a FLOW target turns "main" into "$w main".
     */
    protected String withUsagesPrefix(String searchValue) {
        if (findUsagesTarget == null) {
            return searchValue;
        }
        return switch (findUsagesTarget) {
            case FUNCTION -> "$f " + searchValue;
            case FLOW -> "$w " + searchValue;
            case DECISION_TABLE -> "$p " + searchValue;
        };
    }
}
