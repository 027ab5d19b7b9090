/*
 * Decides, for each post-import removal candidate, whether it may be deleted, given the global
 * search entries and the import configuration. Candidates the user cannot write are recorded as
 * lacking rights, with a message naming the missing rights. Otherwise the first search entry
 * matching the candidate's code decides its fate. With a match, the candidate is force-listed for
 * removal if the configuration allows forced deletion of its kind, or else recorded with a message
 * naming the dependent element; with no match it is listed for removal under its kind. The private
 * ForceCheckedSnapshotSearchResult holds the force flags and fills one SnapshotSearchResult.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import com.google.common.collect.ImmutableMap;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.tag.TagAuthFacade;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.job.imp.postimport.SnapshotSearchResult.ParametrisedSnapshotElement;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class GlobalSearchResultsAnalyzer {

    /**
     * Joins two name parts into a finder code, e.g. domain path "Customer" and attribute code
     * "discount" give "Customer: discount".
     */
    private final static String FINDER_CODE = "%s: %s";

    private final ParameterManager parameterManager;

    private final FunctionManager functionManager;

    private final TagAuthFacade tagAuthFacade;

    /**
     * Builds a fresh accumulator from the reader's force flags, classifies every candidate in list
     * order and returns the accumulated result; an empty candidate list returns the untouched new
     * result. foundEntries is scanned once per candidate, so the cost grows with candidates times
     * entries.
     */
    public SnapshotSearchResult verify(final List<Parameterisable> elementsForRemoval,
                                       final List<GlobalSearchEntry> foundEntries,
                                       final SnapshotImportConfigurationReader reader) {

        final ForceCheckedSnapshotSearchResult result = new ForceCheckedSnapshotSearchResult(reader);

        elementsForRemoval.forEach(elementIdentifier -> addToResult(foundEntries, result, elementIdentifier));

        return result.unwrap();
    }

    /**
     * Rights come first: an element without write access is recorded with its rights message and
     * the method returns, so it is neither matched against search entries nor listed for removal
     * here.
     */
    private void addToResult(final List<GlobalSearchEntry> foundEntries, final ForceCheckedSnapshotSearchResult result,
                             final Parameterisable elementIdentifier) {
        log.debug("analyzing element:{}", elementIdentifier);
        if (hasNoWriteAccess(elementIdentifier)) {
            final Set<String> missingRights = getMissingRights(elementIdentifier);
            log.debug("user is missing rights:{} to remove element:{}", missingRights, elementIdentifier);
            result.addWithoutRights(elementIdentifier, buildNoRightsMessage(elementIdentifier, missingRights));
            return;
        }
        // A present value means some search entry references the candidate, so it is removed only
        // when forced deletion applies.
        final Optional<UnifiedDto> mappedId = findMappedId(foundEntries, elementIdentifier);
        if (mappedId.isPresent()) {
            addElementWithCheck(result, elementIdentifier, mappedId.get());
        } else {
            addElement(result, elementIdentifier);
        }
    }

    /**
     * Only ParameterDto and FunctionDto candidates (flows included, as they are FunctionDto) are
     * rights-checked; any other Parameterisable is treated as writable.
     */
    private boolean hasNoWriteAccess(final Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto) {
            final ParameterDto parameterDto = (ParameterDto) elementIdentifier;
            return !parameterManager.hasWriteAccess(parameterDto);
        } else if (elementIdentifier instanceof FunctionDto) {
            final FunctionDto functionDto = (FunctionDto) elementIdentifier;
            return !functionManager.isWriteAccess(functionDto);
        }
        return false;
    }

    /**
     * Asks TagAuthFacade for the rights missing to modify the element; reached only after
     * hasNoWriteAccess reported true, and gives an empty set for other element kinds.
     */
    private Set<String> getMissingRights(final Parameterisable elementIdentifier) {
        if (elementIdentifier instanceof ParameterDto) {
            final ParameterDto parameterDto = (ParameterDto) elementIdentifier;
            return tagAuthFacade.getUserMissingRightsToModifyParameter(parameterDto);
        } else if (elementIdentifier instanceof FunctionDto) {
            final FunctionDto functionDto = (FunctionDto) elementIdentifier;
            return tagAuthFacade.getUserMissingRightsToModifyFunction(functionDto);
        }
        return Collections.emptySet();
    }

    /**
     * Picks the message key by kind: flows (FunctionType.FLOW) and other functions have their own
     * keys, and everything that is not a FunctionDto falls into the parameter message. The rights
     * set is rendered with Arrays.toString, e.g. rights A and B give "[A, B]".
     */
    private static String buildNoRightsMessage(final Parameterisable elementIdentifier,
                                               final Set<String> missingRights) {
        final String missingRightsAsString = Arrays.toString(missingRights.toArray());
        if (elementIdentifier instanceof FunctionDto) {
            final FunctionDto functionDto = (FunctionDto) elementIdentifier;
            if (FunctionType.FLOW.isEqualTo(functionDto.getType())) {
                return message("snapshot.import.global.searcher.noRights.flow", elementIdentifier.getCode(),
                        missingRightsAsString);
            } else {
                return message("snapshot.import.global.searcher.noRights.function", elementIdentifier.getCode(),
                        missingRightsAsString);
            }
        } else {
            return message("snapshot.import.global.searcher.noRights.parameter", elementIdentifier.getCode(),
                    missingRightsAsString);
        }
    }

    private void addElement(final ForceCheckedSnapshotSearchResult result, final Parameterisable elementIdentifier) {
        log.debug("mapped it not found");
        result.addElement(elementIdentifier);
    }

    private void addElementWithCheck(final ForceCheckedSnapshotSearchResult result,
                                     final Parameterisable elementIdentifier, final UnifiedDto mappedId) {
        log.debug("found mapped id:{}", mappedId);
        result.addElementWithCheck(elementIdentifier, mappedId);
    }

    /**
     * Linear scan that returns on the first entry matching the candidate; later matches are
     * ignored, so the dependency message names only that first referencing element.
     */
    private Optional<UnifiedDto> findMappedId(final List<GlobalSearchEntry> foundEntries,
                                              final Parameterisable elementIdentifier) {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < foundEntries.size(); i++) {
            final GlobalSearchEntry foundEntry = foundEntries.get(i);
            if (areEqual(elementIdentifier, foundEntry)) {
                final String finderCode = getFinderCode(foundEntry);
                log.debug("finder code for found entry:{}", finderCode);
                return Optional.of(new UnifiedDto(finderCode, foundEntry.getCategory()));
            }
        }

        log.debug("no search entry matches element identifier:{}", elementIdentifier.getId());
        return Optional.empty();
    }

    /**
     * Derives a readable name of the referencing element for the dependency message, depending on
     * the type of object the search entry wraps.
     */
    private String getFinderCode(final GlobalSearchEntry foundEntry) {
        final Object entry = foundEntry.getEntry();

        if (entry instanceof Parameterisable) {
            return getCode((Parameterisable) entry);
        } else if (entry instanceof DomainAttribute) {
            final DomainAttribute attribute = (DomainAttribute) entry;
            return String.format(FINDER_CODE, attribute.getDomainObject().getPath(), attribute.getCode());
        } else if (entry instanceof InputLevelDto) {
            final InputLevelDto inputLevelDto = (InputLevelDto) entry;
            // Input levels are named after their owning parameter, read from the entry's
            // PARAMETER_CODE additional info; if that info is absent, String.valueOf yields the
            // text "null".
            final String associatedParameterCode =
                    String.valueOf(foundEntry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE));
            return String.format(FINDER_CODE, associatedParameterCode, inputLevelDto.getCode());
        } else if (entry instanceof ParameterEntryDto) {
            final ParameterEntryDto parameterEntryDto = (ParameterEntryDto) entry;
            // Parameter entries carry only a parameter id, so the parameter is fetched again to
            // obtain its code.
            return parameterManager.getFreshParameter(parameterEntryDto.getParameterId()).getCode();
        }
        // Any other entry type gives no finder code, and the null is carried into the UnifiedDto
        // and its message.
        return null;
    }

    /**
     * An entry matches when its search value equals the candidate's code ignoring case, e.g.
     * "price" matches "PRICE", and, for domain attribute entries, the attribute type also fits the
     * candidate kind.
     */
    private static boolean areEqual(final Parameterisable elementIdentifier, final GlobalSearchEntry foundEntry) {
        final boolean areEqual = StringUtils.equalsIgnoreCase(foundEntry.getSearchValue(),
                getCode(elementIdentifier)) && isDomainAttributeAndTypesAreEquals(foundEntry, elementIdentifier);
        log.trace("is found search entry and element identifier:{} equal? {}", elementIdentifier.getId(), areEqual);
        return areEqual;
    }

    /**
     * Flow codes are compared after FlowPrefix.withoutPrefix strips their flow prefix; other codes
     * are used as they are.
     */
    private static String getCode(final Parameterisable elementIdentifier) {
        if (isFlow(elementIdentifier)) {
            return FlowPrefix.withoutPrefix(elementIdentifier.getCode());
        }
        return elementIdentifier.getCode();
    }

    private static boolean isFlow(final Parameterisable elementIdentifier) {
        return (elementIdentifier instanceof FunctionDto)
                && MpElementType.FLOW.equals(((FunctionDto) elementIdentifier).getMpElementType());
    }

    /**
     * Entries that are not domain attribute values pass unconditionally. For a domain attribute
     * the raw attribute type must fit the candidate: PARAMETER needs a ParameterDto, FUNCTION or
     * FLOW needs a FunctionDto. E.g. a FUNCTION-typed attribute whose value equals a parameter's
     * code does not count as a usage of that parameter.
     */
    private static boolean isDomainAttributeAndTypesAreEquals(final GlobalSearchEntry foundEntry,
                                                              final Parameterisable elementIdentifier) {
        if (isDomainAttribute(foundEntry)) {
            final DomainAttribute domainAttribute = (DomainAttribute) foundEntry.getEntry();
            log.trace("analyzing domain attribute:{}", domainAttribute.getCode());

            final Type rawType = domainAttribute.getAttribute().getRawType();
            final boolean areTypesEqual = isTypeIsParameter(elementIdentifier, rawType)
                    || isTypeIsFunction(elementIdentifier, rawType) || isTypeIsFlow(elementIdentifier, rawType);
            log.trace("is type parameter or function? {}", areTypesEqual);
            return areTypesEqual;
        }
        return true;
    }

    /**
     * Requires both the DOMAIN_ATTRIBUTE_VALUE element and a DomainAttribute payload, so the cast
     * in the caller cannot fail.
     */
    private static boolean isDomainAttribute(final GlobalSearchEntry foundEntry) {
        return foundEntry.getElement() == GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE
                && foundEntry.getEntry() instanceof DomainAttribute;
    }

    private static boolean isTypeIsFunction(final Parameterisable elementIdentifier, final Type rawType) {
        return (rawType == Type.FUNCTION && elementIdentifier instanceof FunctionDto);
    }

    private static boolean isTypeIsFlow(final Parameterisable elementIdentifier, final Type rawType) {
        return (rawType == Type.FLOW && elementIdentifier instanceof FunctionDto);
    }

    private static boolean isTypeIsParameter(final Parameterisable elementIdentifier, final Type rawType) {
        return (rawType == Type.PARAMETER && elementIdentifier instanceof ParameterDto);
    }

    /**
     * Pairs the finder code of the referencing element with its search category; the category
     * selects the dependency message.
     */
    @lombok.Value
    private static class UnifiedDto {

        String finderCode;

        GlobalSearchCategory category;

    }

    /**
     * Accumulator that applies the configuration's force flags while filling a
     * SnapshotSearchResult; each verify call creates its own instance.
     */
    private static class ForceCheckedSnapshotSearchResult {

        /**
         * Dependency message builder per category of the referencing element; five categories are
         * mapped, and any other category ends in an empty message in buildDependencyMessage.
         */
        final private static Map<GlobalSearchCategory, Function<UnifiedDto, String>> AVAILABLE_MESSAGES =
                ImmutableMap.of(
                        GlobalSearchCategory.PARAMETER, dto -> message(
                                "snapshot.import.global.searcher.dependent.parameter",
                                dto.getFinderCode()),
                        GlobalSearchCategory.PARAMETER_MATRIX, dto -> message(
                                "snapshot.import.global.searcher.dependent.parameter.matrix",
                                dto.getFinderCode()),
                        GlobalSearchCategory.FUNCTION, dto -> message(
                                "snapshot.import.global.searcher.dependent.function",
                                dto.getFinderCode()),
                        GlobalSearchCategory.FLOW, dto ->
                                Messages.message("snapshot.import.global.searcher.dependent.flow",
                                        dto.getFinderCode()),
                        GlobalSearchCategory.DOMAIN, dto -> message(
                                "snapshot.import.global.searcher.dependent.domain",
                                dto.getFinderCode())
                );

        final private boolean functionForce;

        final private boolean flowForce;

        final private boolean paramForce;

        final private SnapshotSearchResult snapshotSearchResult = new SnapshotSearchResult();

        /**
         * The three force flags are read once from the reader, so every candidate in one verify
         * call is judged under the same configuration.
         */
        private ForceCheckedSnapshotSearchResult(final SnapshotImportConfigurationReader reader) {
            this.functionForce = reader.canForceDeleteFunction();
            this.paramForce = reader.canForceDeleteParameter();
            this.flowForce = reader.canForceDeleteFlow();
        }

        private void addWithoutRights(final Parameterisable elementIdentifier, final String message) {
            snapshotSearchResult.addElementWithoutRights(elementIdentifier, message);
        }

        /**
         * Reached only for candidates some entry references. If forced deletion is enabled for the
         * candidate's kind (non-flow function, flow or parameter), it is listed for removal with a
         * forced-deletion message; otherwise only a dependency message is recorded and it stays
         * off the removal lists. A candidate of any other type always gets the dependency message.
         */
        private void addElementWithCheck(final Parameterisable elementIdentifier, final UnifiedDto dependencyName) {
            if (functionForce && (elementIdentifier instanceof FunctionDto)
                    && !FunctionType.FLOW.isEqualTo(((FunctionDto) elementIdentifier).getType())) {
                addFunction(ParametrisedSnapshotElement.withMessage(
                        elementIdentifier, Messages.message("snapshot.import.global.searcher.forced.deletion")));
                return;
            } else if (flowForce && (elementIdentifier instanceof FunctionDto)
                    && FunctionType.FLOW.isEqualTo(((FunctionDto) elementIdentifier).getType())) {
                addFlow(ParametrisedSnapshotElement.withMessage(
                        elementIdentifier, Messages.message("snapshot.import.global.searcher.forced.deletion")));
                return;
            } else if (paramForce && (elementIdentifier instanceof ParameterDto)) {
                addParameter(ParametrisedSnapshotElement.withMessage(
                        elementIdentifier, Messages.message("snapshot.import.global.searcher.forced.deletion")));
                return;
            }
            final String conflictMessage = buildDependencyMessage(dependencyName);
            snapshotSearchResult.addDependedElementsMessages(elementIdentifier, conflictMessage);
        }

        /**
         * Unreferenced candidates are listed by kind; a Parameterisable that is neither
         * FunctionDto nor ParameterDto matches no branch and is not added anywhere.
         */
        private void addElement(final Parameterisable elementIdentifier) {
            if ((elementIdentifier instanceof FunctionDto)
                    && !FunctionType.FLOW.isEqualTo(((FunctionDto) elementIdentifier).getType())) {
                addFunction(ParametrisedSnapshotElement.of(elementIdentifier));
            } else if ((elementIdentifier instanceof FunctionDto)
                    && FunctionType.FLOW.isEqualTo(((FunctionDto) elementIdentifier).getType())) {
                addFlow(ParametrisedSnapshotElement.of(elementIdentifier));
            } else if ((elementIdentifier instanceof ParameterDto)) {
                addParameter(ParametrisedSnapshotElement.of(elementIdentifier));
            }
        }

        /**
         * The three add methods differ only in the SnapshotElement bucket, which
         * DefaultSnapshotCleaner later reads per kind to collect ids.
         */
        private void addFunction(final ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding function:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FUNCTION, parametrisedSnapshotElement);
        }

        private void addFlow(final ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding flow:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.FLOW, parametrisedSnapshotElement);
        }

        private void addParameter(final ParametrisedSnapshotElement parametrisedSnapshotElement) {
            log.debug("adding parameter:{} to search result", parametrisedSnapshotElement.getElement().getId());
            snapshotSearchResult.addElementToBeRemovedFor(SnapshotElement.PARAM, parametrisedSnapshotElement);
        }

        /**
         * Looks up the message builder for the category; an unmapped category logs an error and
         * yields an empty string instead of throwing.
         */
        private String buildDependencyMessage(final UnifiedDto dto) {
            final Function<UnifiedDto, String> mappingMessage = AVAILABLE_MESSAGES.get(dto.category);
            if (mappingMessage == null) {
                log.error("There is missing message for {}", dto);
                return "";
            }

            final String dependencyMessage = mappingMessage.apply(dto);
            log.trace("created depended elements message:{}", dependencyMessage);
            return dependencyMessage;
        }

        /**
         * Returns the accumulated result object itself rather than a copy.
         */
        private SnapshotSearchResult unwrap() {
            return snapshotSearchResult;
        }

    }

}
