/*
 * Runs the DOMAIN category of a global search over domain attributes and domain elements, and
 * pushes each hit as a GlobalSearchEntry through the inherited sendFoundEntry. search() runs up to
 * four independent passes, each only when the category configuration contains its search element:
 * attribute values, attribute codes, element codes and element tags. The attribute passes load
 * attributes from the search facade, filtered by the profile set from getProfiles and by the
 * current profile code. The element passes load elements by profile code alone. Attribute-value
 * search switches to exact usage matching by runtime Type when a find-usages target is set.
 */
package io.oblevik.core.mp.search.global.job;

import com.google.common.collect.ImmutableList;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.search.global.GlobalSearchFacade;
import io.oblevik.core.mp.search.global.configuration.FindUsagesTarget;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.configuration.ProfileFilterConfigurationItem;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry.GlobalSearchEntryBuilder;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.context.SecurityContext;

@Slf4j
public class DomainSearchJob extends GlobalSearchJob {

    /**
     * Profile code passed to every facade lookup of attributes and elements in this job.
     */
    private final String currentProfileCode;

    public DomainSearchJob(
            final SearchJobArgumentsDto argumentsDto,
            final GlobalSearchFacade globalSearchFacade,
            final Queue<GlobalSearchEntry> messageQueue,
            final SecurityContext securityContext,
            final String currentProfileCode
    ) {
        super(argumentsDto, globalSearchFacade, messageQueue, securityContext);
        this.currentProfileCode = currentProfileCode;
    }

    /**
     * Counts every tag whose name satisfies tagMatches, so two tags with the same matching name
     * add 2.
     */
    private int getNumberOfTagsMatched(String searchValue, DomainElementBasicDto domain) {
        return (int) domain.getTags().stream()
                .map(TagDto::getName)
                .filter(category -> tagMatches(category, searchValue))
                .count();
    }

    /**
     * Joins the matching tag names with ", " after dropping duplicates. For matching tags A, B, A
     * this gives "A, B", while getNumberOfTagsMatched gives 3 for the same element.
     */
    private String getMatchedTagNames(final String searchValue, final DomainElementBasicDto domain){
        return domain.getTags().stream()
                .map(TagDto::getName)
                .filter(name -> tagMatches(name, searchValue))
                .distinct()
                .collect(Collectors.joining(", "));
    }

    @Override
    void search(final Collection<String> searchValues) {
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE)) {
            searchInDomainAttributes(searchValues, currentProfileCode);
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE)) {
            searchInDomainAttributesCodes(searchValues, currentProfileCode);
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ELEMENT_CODE)) {
            searchInDomainElements(searchValues);
        }
        if (categoryConfiguration.containsSearchElement(GlobalSearchElement.DOMAIN_ELEMENT_TAG)) {
            searchInDomainElementTags(searchValues);
        }
    }

    /**
     * Loads the attributes once and then scans them for every search value. Each search value
     * produces its own entries, and the stop-on-first-match limit applies per value.
     */
    private void searchInDomainAttributes(final Collection<String> searchValues, final String currentProfileCode) {
        final Set<String> profiles = getProfiles();

        final Collection<DomainAttribute> attributes = searchFacade.getAllDomainAttributes(profiles, currentProfileCode);

        // A null type means no find-usages target is set, so plain substring counting is used
        // instead of exact name matching.
        final Type targetType = toAttributeType(findUsagesTarget);
        if (targetType != null) {
            searchValues.forEach((searchValue) -> searchForExactTypeUsageInDomainAttributes(searchValue, attributes, targetType));
        } else {
            searchValues.forEach((searchValue) -> searchForValueInDomainAttributes(searchValue, attributes));
        }
    }

    /**
     * Maps the find-usages target to the raw attribute Type it is stored as; decision tables are
     * matched as PARAMETER attributes. A null target yields null, which selects plain value
     * search.
     */
    private static Type toAttributeType(final FindUsagesTarget target) {
        if (target == null) {
            return null;
        }
        return switch (target) {
            case FUNCTION -> Type.FUNCTION;
            case DECISION_TABLE -> Type.PARAMETER;
            case FLOW -> Type.FLOW;
        };
    }

    private void searchForExactTypeUsageInDomainAttributes(
            final String searchValue,
            final Collection<DomainAttribute> attributes,
            final Type expectedType
    ) {
        log.debug("searching in domain attributes for {} usage matching:{}", expectedType, searchValue);
        // The limit caps the stream at one reported attribute per search value when
        // stopOnFirstMatch is set; otherwise every matching attribute is sent.
        attributes.stream()
                .filter(attr -> matchesExactTypeUsage(attr, searchValue, expectedType))
                .limit(stopOnFirstMatch ? 1L : Long.MAX_VALUE)
                .forEach(attr -> sendFoundEntry(buildAttributeEntry(attr, searchValue)));
        log.debug("searching in domain attributes for {} usage matching:{} ended", expectedType, searchValue);
    }

    /**
     * An attribute matches only when its raw type equals the expected type and it has a raw value;
     * the name extracted from that value must then equal the search value, ignoring case.
     */
    private static boolean matchesExactTypeUsage(
            final DomainAttribute attr,
            final String searchValue,
            final Type expectedType
    ) {
        if (attr.getRawType() != expectedType || attr.getRawValue() == null) {
            return false;
        }
        // Functions and flows are cut at the first '(' or '[', parameters only at '[', and any
        // other type compares the whole raw value.
        String name = switch (expectedType) {
            case FUNCTION, FLOW -> extractFunctionName(attr.getRawValue());
            case PARAMETER -> extractParameterName(attr.getRawValue());
            default -> attr.getRawValue();
        };
        return name.equalsIgnoreCase(searchValue);
    }

    /**
     * Scans for whichever of '(' or '[' comes first and keeps the trimmed text before it. For "
     * calcPrice (a)[x] " this returns "calcPrice". A value starting with a bracket yields an empty
     * name.
     */
    private static String extractFunctionName(final String rawValue) {
        final String trimmed = rawValue.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            final char ch = trimmed.charAt(i);
            if (ch == '(' || ch == '[') {
                return trimmed.substring(0, i).trim();
            }
        }
        return trimmed;
    }

    /**
     * Keeps the trimmed text before the first '['. For example, "rate[level] " becomes "rate"; a
     * value without '[' is returned trimmed.
     */
    private static String extractParameterName(final String rawValue) {
        final String trimmed = rawValue.trim();
        final int openingBracket = trimmed.indexOf('[');
        if (openingBracket < 0) {
            return trimmed;
        }
        return trimmed.substring(0, openingBracket).trim();
    }

    /**
     * Exact usage hits always record a match count of 1, since one attribute value names at most
     * one target.
     */
    private GlobalSearchEntry buildAttributeEntry(final DomainAttribute attr, final String searchValue) {
        return createAttributeEntryBuilder(attr, 1, searchValue)
                .element(isLocalAttribute(attr) ? GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE : GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE)
                .build();
    }

    /**
     * Same attribute source as the value search, but matches are counted in attribute codes rather
     * than raw values.
     */
    private void searchInDomainAttributesCodes(final Collection<String> searchValues, final String currentProfileCode) {
        final Set<String> profiles = getProfiles();

        final Collection<DomainAttribute> attributes = searchFacade.getAllDomainAttributes(profiles, currentProfileCode);

        searchValues.forEach((searchValue) -> searchForValueInDomainAttributesCodes(searchValue, attributes));
    }

    private void searchForValueInDomainAttributes(final String searchValue, final Collection<DomainAttribute> attributes) {
        log.debug("searching in domain attributes for value matching:{}", searchValue);
        for (DomainAttribute attribute : attributes) {
            // The number of occurrences becomes MATCHES_COUNT in the entry; attributes with zero
            // matches are skipped.
            final int matches = countMatches(attribute.getRawValue(), searchValue);
            if (matches <= 0) {
                continue;
            }
            final GlobalSearchEntry entry = createAttributeEntryBuilder(attribute, matches, searchValue)
                    .element(isLocalAttribute(attribute) ? GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE : GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE)
                    .build();
            sendFoundEntry(entry);
            // Breaks only the loop for the current search value, so later values are still
            // searched.
            if (stopOnFirstMatch) {
                log.info("break on first match for searchValue: {}", searchValue);
                break;
            }
        }
        log.debug("searching in domain attributes for value matching:{} ended", searchValue);
    }

    private void searchForValueInDomainAttributesCodes(final String searchValue, final Collection<DomainAttribute> attributes) {
        log.debug("searching in domain attributes codes for value matching:{}", searchValue);
        final Collection<DomainAttribute> foundAttributes = findAttributesCodesBySearchValue(searchValue, attributes);
        sendFoundEntries(searchValue, foundAttributes);
        log.debug("searching in domain attributes codes for value matching:{} ended", searchValue);
    }

    /**
     * With stopOnFirstMatch, returns at most the first attribute whose code matches, or an empty
     * list. Otherwise it returns every matching attribute in iteration order.
     */
    private List<DomainAttribute> findAttributesCodesBySearchValue(
            final String searchValue,
            final Collection<DomainAttribute> attributes
    ) {
        if (stopOnFirstMatch) {
            final DomainAttribute first = attributes.stream()
                    .filter((attribute) -> countMatches(attribute.getCode(), searchValue) > 0)
                    .findFirst().orElse(null);
            if (first != null) {
                log.info("break on first match for searchValue: {}", searchValue);
                return ImmutableList.of(first);
            } else {
                return Collections.emptyList();
            }
        } else {
            return attributes.stream()
                    .filter((attribute) -> countMatches(attribute.getCode(), searchValue) > 0)
                    .collect(Collectors.toList());
        }
    }

    private void sendFoundEntries(final String searchValue, final Collection<DomainAttribute> attributes) {
        // The match count is computed again here because findAttributesCodesBySearchValue keeps
        // only the attributes, not their counts.
        attributes.stream()
                .map((attribute) -> createAttributeEntryBuilder(attribute, countMatches(attribute.getCode(), searchValue), searchValue)
                        .element(isLocalAttribute(attribute) ? GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_CODE : GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE)
                        .build()
                ).forEach(this::sendFoundEntry);
    }

    /**
     * Every element whose code contains the search value is reported with its occurrence count;
     * this loop does not consult stopOnFirstMatch.
     */
    private void searchInDomainElements(final Collection<String> searchValues) {
        final Collection<DomainElementBasicDto> elements = searchFacade.getAllDomainElements(currentProfileCode);

        searchValues.forEach((searchValue) -> {
            log.debug("searching in domain elements for codes matching:{}", searchValue);
            for (DomainElementBasicDto element : elements) {
                final int matches = countMatches(element.getCode(), searchValue);
                if (matches > 0) {
                    final GlobalSearchEntry entry = createElementEntryBuilder(element, matches)
                            .element(GlobalSearchElement.DOMAIN_ELEMENT_CODE)
                            .build();
                    sendFoundEntry(entry);
                }
            }
            log.debug("searching in domain elements for codes matching:{} ended", searchValue);
        });
    }

    /**
     * An element is reported once per search value when at least one of its tags matches; the
     * entry's count is the number of matching tags.
     */
    private void searchInDomainElementTags(final Collection<String> searchValues) {
        final Collection<DomainElementBasicDto> elements = searchFacade.getAllDomainElements(currentProfileCode);

        searchValues.forEach((searchValue) -> {
            log.debug("searching in domain element tags for codes matching:{}", searchValue);
            for (DomainElementBasicDto element : elements) {
                if (containsTag(searchValue, element)) {
                    // The entry's search value is replaced by the matched tag names, so the
                    // displayed value shows which tags hit rather than the typed query.
                    final GlobalSearchEntry entry = createElementEntryBuilder(element, getNumberOfTagsMatched(searchValue, element))
                            .element(GlobalSearchElement.DOMAIN_ELEMENT_TAG)
                            .searchValue(getMatchedTagNames(searchValue, element))
                            .build();
                    sendFoundEntry(entry);
                }
            }
            log.debug("searching in domain element tags for codes matching:{} ended", searchValue);
        });
    }

    private boolean containsTag(final String searchValue, final DomainElementBasicDto element) {
        return element.getTags().stream().anyMatch(tag -> tagMatches(tag.getName(), searchValue));
    }

    /**
     * Returns an empty set when there are no extra filters, no profile filter item, or a profile
     * filter that does not apply to the DOMAIN category.
     */
    private Set<String> getProfiles() {
        if (extraFilters == null) {
            return Collections.emptySet();
        }

        return extraFilters.getConfigurationItem(ProfileFilterConfigurationItem.class)
                .filter((c) -> c.applicableTo(GlobalSearchCategory.DOMAIN))
                .map(ProfileFilterConfigurationItem::getProfiles)
                .orElse(Collections.emptySet());
    }

    /**
     * Fills the fields shared by attribute entries, including the search value and MATCHES_COUNT;
     * callers must still set the element to choose the local or non-local variant.
     */
    private GlobalSearchEntryBuilder createAttributeEntryBuilder(
            final DomainAttribute attribute,
            final int matchesCount,
            String searchValue
    ) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.DOMAIN)
                .entry(attribute)
                .searchValue(searchValue)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    /**
     * Unlike the attribute builder, this sets no search value; the tag pass adds one itself.
     */
    private GlobalSearchEntryBuilder createElementEntryBuilder(final DomainElementBasicDto domainElement, final int matchesCount) {
        return GlobalSearchEntry.builder()
                .globalSearchJobId(globalSearchJobId)
                .category(GlobalSearchCategory.DOMAIN)
                .entry(domainElement)
                .additionalInfo(GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT, matchesCount);
    }

    /**
     * Asks the attribute's owning domain object whether this code is local to it; the answer
     * selects the LOCAL element variants.
     */
    private boolean isLocalAttribute(final DomainAttribute attribute) {
        return attribute.getDomainObject().isLocalAttr(attribute.getCode());
    }

    @Override
    public GlobalSearchCategory getCategory() {
        return GlobalSearchCategory.DOMAIN;
    }
}
