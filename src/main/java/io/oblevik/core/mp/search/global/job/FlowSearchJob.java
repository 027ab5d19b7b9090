/*
 * Runs the FLOW category of a global search over the flows returned by the search facade and sends
 * each hit through the inherited sendFoundEntry. search() loads the flows once and then runs, as
 * enabled by the category configuration, a code pass, a body pass and a tag pass. The body pass
 * either counts plain text occurrences in the lower-cased body or, when a find-usages target is
 * set, parses the raw body into nodes and actions. In that mode it counts actions of the target
 * type naming one of the values plus call patterns inside expression actions. Entries carry the
 * flow, the element type and MATCHES_COUNT.
 */
package io.oblevik.core.mp.search.global.job;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry.GlobalSearchEntryBuilder;
import io.oblevik.runtime.flow.ActionType;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.dto.ActionDto;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;
import io.oblevik.runtime.flow.dto.NodeDto;
import io.oblevik.runtime.helper.StrUtil;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;

@Slf4j
public class FlowSearchJob extends GlobalSearchJob {

    /**
     * Profile code forwarded to the facade when loading flows.
     */
    private final String profileCode;

    public FlowSearchJob(
            final SearchJobArgumentsDto argumentsDto,
            final GlobalSearchFacade globalSearchFacade,
            final Queue<GlobalSearchEntry> messageQueue,
            final SecurityContext securityContext,
            final String profileCode
    ) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.profileCode = profileCode;
    }

    /**
     * Counts every matching category name, duplicates included, while getMatchedTagNames lists
     * each distinct name once.
     */
    private int getNumberOfTagsMatched(String searchValue, FunctionDto flow) {
        return (int) flow.getCategories().stream()
                .map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue))
                .count();
    }

    private String getMatchedTagNames(final String searchValue, final FunctionDto flow){
        return flow.getCategories().stream()
                .map(TagDto::getName)
                .filter(name -> tagMatches(name, searchValue))
                .distinct()
                .collect(Collectors.joining(", "));
    }

    @Override
    void search(final Collection<String> searchValues) {
        final Collection<FunctionDto> flows = getFlows();

        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_CODE)) {
            searchInFlowCodes(searchValues, flows);
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_BODY)) {
            searchInFlowBody(searchValues, flows);
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.FLOW_TAG)) {
            searchInFlowTags(searchValues, flows);
        }
    }

    private void searchInFlowCodes(final Collection<String> searchValues, final Collection<FunctionDto> flows) {
        searchValues.forEach((searchValue) -> flows.forEach((flowDto) -> {
                // The flow prefix is stripped before matching, so text that occurs only in the
                // prefix never counts as a code match.
                final String code = FlowPrefix.withoutPrefix(flowDto.getCode());

                int matches = countMatches(code, searchValue);
                if (matches > 0) {
                    GlobalSearchEntry entry = createFlowSearchEntryBuilder(flowDto, matches, GlobalSearchElement.FLOW_CODE)
                            .build();
                    sendFoundEntry(entry);
                }
        }));
    }

    private void searchInFlowTags(final Collection<String> searchValues, final Collection<FunctionDto> flows) {
        searchValues.forEach((searchValue) -> flows.forEach((flowDto) -> {
            if (containsTag(searchValue, flowDto)) {
                final GlobalSearchEntry entry = createFlowSearchEntryBuilder(flowDto, getNumberOfTagsMatched(searchValue, flowDto), GlobalSearchElement.FLOW_TAG)
                        .searchValue(getMatchedTagNames(searchValue, flowDto))
                        .build();
                sendFoundEntry(entry);
            }
        }));
    }

    private boolean containsTag(final String searchValue, final FunctionDto flowDto) {
        return flowDto.getCategories().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
    }

    /**
     * Without a target, each search value is searched separately as text. With a target, all
     * values are checked together and each flow yields at most one entry.
     */
    private void searchInFlowBody(final Collection<String> searchValues, final Collection<FunctionDto> flows) {
        if (findUsagesTarget == null) {
            searchValues.forEach((searchValue) -> searchForValueInFlowBodies(searchValue, flows));
            return;
        }
        // valueOf needs an ActionType constant with exactly the target's name and throws
        // IllegalArgumentException otherwise.
        final ActionType targetActionType = ActionType.valueOf(findUsagesTarget.name());
        final List<String> patterns = toCallPatterns(searchValues);
        flows.forEach((flow) -> searchInFlowNodesForTargetUsages(searchValues, patterns, flow, targetActionType));
    }

    private void searchInFlowNodesForTargetUsages(
            final Collection<String> names,
            final List<String> patterns,
            final FunctionDto flowDto,
            final ActionType targetActionType
    ) {
        final String rawBody = getRawFlowBody(flowDto);
        if (rawBody == null) {
            return;
        }
        // The raw body is parsed, not the lower-cased one, so the converter sees the original
        // text.
        final FlowDto flow = FlowDtoConverter.convertToDto(rawBody);
        final int matchesCount = countUsagesInNodes(flow.getNodes(), names, patterns, targetActionType);
        if (foundSomething(matchesCount)) {
            sendFlowBodyEntry(flowDto, matchesCount, names);
        }
    }

    /**
     * Flattens the actions of all nodes. With stopOnFirstMatch it returns the count of the first
     * action that matches, otherwise the sum: for action counts 0, 2, 1 this gives 2 and 3
     * respectively.
     */
    private int countUsagesInNodes(
            final List<NodeDto> nodes,
            final Collection<String> names,
            final List<String> patterns,
            final ActionType targetActionType
    ) {
        final java.util.stream.Stream<ActionDto> actions = nodes.stream().flatMap((node) -> node.getActions().stream());
        if (stopOnFirstMatch) {
            return actions.mapToInt((action) -> countActionMatches(action, names, patterns, targetActionType))
                    .filter((matches) -> matches > 0)
                    .findFirst().orElse(0);
        } else {
            return actions.mapToInt((action) -> countActionMatches(action, names, patterns, targetActionType)).sum();
        }
    }

    /**
     * An action of the target type contributes 1 when its lower-cased name without a '[' selector
     * is among the names. An expression action contributes the call-pattern occurrences. Any other
     * action, or one with no value, contributes 0.
     */
    private int countActionMatches(
            final ActionDto action,
            final Collection<String> exactNames,
            final List<String> patterns,
            final ActionType targetActionType
    ) {
        final String value = action.getValue();
        if (value == null) {
            return 0;
        }
        if (action.getType() == targetActionType) {
            // Collection.contains compares exactly, so only names that are already lower-case in
            // the collection can match here.
            return exactNames.contains(withoutOutputLevelSelector(value).toLowerCase()) ? 1 : 0;
        }
        if (action.getType() == ActionType.EXPRESSION) {
            return countCallPatternsInExpression(value.toLowerCase(), patterns);
        }
        return 0;
    }

    /**
     * Drops the '[' selector and trims. For example, "rates[premium]" becomes "rates"; a value
     * without '[' is returned unchanged, untrimmed.
     */
    private String withoutOutputLevelSelector(final String value) {
        final int openingBracket = value.indexOf('[');
        return openingBracket < 0 ? value : value.substring(0, openingBracket).trim();
    }

    /**
     * StringUtils.countMatches counts non-overlapping occurrences; for instance, a pattern "f("
     * occurs twice in "f(x) + f(y)". The totals for all patterns are added.
     */
    private int countCallPatternsInExpression(final String lowercasedExpression, final List<String> callPatterns) {
        return callPatterns.stream().mapToInt((pattern) -> org.apache.commons.lang3.StringUtils.countMatches(lowercasedExpression, pattern)).sum();
    }

    /**
     * Only the first name in the collection's iteration order is shown as the search value, or ""
     * when there are none, even though the count may cover several names.
     */
    private void sendFlowBodyEntry(final FunctionDto flowDto, final int matchesCount, final Collection<String> functionNames) {
        final String displayValue = functionNames.stream().findFirst().orElse("");
        final GlobalSearchEntry entry = createFlowSearchEntryBuilder(flowDto, matchesCount, GlobalSearchElement.FLOW_BODY)
                .searchValue(displayValue)
                .build();
        sendFoundEntry(entry);
    }

    private void searchForValueInFlowBodies(final String searchValue, final Collection<FunctionDto> flows) {
        log.debug("searching in flow's body for:{}", searchValue);
        for (FunctionDto flowDto : flows) {
            // The body is null when the flow has no implementation, and that null is handed to
            // countMatches as is.
            final String body = getLowerCasedFlowBody(flowDto);
            final int matchesCount = countMatches(body, searchValue);
            if (foundSomething(matchesCount)) {
                final GlobalSearchEntry entry = createFlowSearchEntryBuilder(flowDto, matchesCount, GlobalSearchElement.FLOW_BODY)
                        .searchValue(searchValue)
                        .build();
                sendFoundEntry(entry);
                // Stops scanning flows for this search value only; the next value starts again
                // from the first flow.
                if (stopOnFirstMatch) {
                    log.info("Break on first match for searchValue: {}", searchValue);
                    break;
                }
            }
        }
    }

    /**
     * Without extra filters every flow from the facade is kept; otherwise flows rejected by
     * isThisElementNotFiltered are dropped.
     */
    private Collection<FunctionDto> getFlows() {
        if (extraFilters == null) {
            return searchFacade.getAllFlows(considerAllPossiblePerspectives, profileCode);
        } else {
            return searchFacade.getAllFlows(considerAllPossiblePerspectives, profileCode)
                    .stream()
                    .filter(this::isThisElementNotFiltered)
                    .collect(Collectors.toList());
        }
    }

    private String getLowerCasedFlowBody(final FunctionDto flow) {
        final FunctionImplDto impl = flow.getImpl();
        return impl == null ? null : StrUtil.lowercase(impl.getBody());
    }

    private String getRawFlowBody(final FunctionDto flow) {
        final FunctionImplDto impl = flow.getImpl();
        return impl == null ? null : impl.getBody();
    }

    private boolean foundSomething(final int matchesCount) {
        return matchesCount > 0;
    }

    /**
     * Sets no search value, so code entries carry none, while the tag and body passes add one
     * afterwards.
     */
    private GlobalSearchEntryBuilder createFlowSearchEntryBuilder(final FunctionDto flow, final int matchesCount,final GlobalSearchElement element) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.FLOW)
                .element(element)
                .entry(flow)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.FLOW;
    }
}
