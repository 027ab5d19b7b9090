/*
 * Turns a raw global search hit into the DTO shown to the user. resolveEntry dispatches on the
 * entry's category, and each resolver then branches on the matched element, casts the entry
 * payload to the type that element implies, and picks a display name and a found value. Every
 * successful path ends in createEntryDto, using the match count read from the entry's additional
 * info. Parameter matrix hits resolve their parameter through the parameter cache, domain elements
 * get their full path from the domain element service, and context attributes fetch their
 * containing type. Elements a category does not handle throw UnsupportedOperationException.
 */
package io.oblevik.core.mp.service.globalsearch;

import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.CONTEXT;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.DOMAIN;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.FLOW;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.FUNCTION;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.PARAMETER;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory.PARAMETER_MATRIX;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_CODE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_ELEMENT_TAG;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_CODE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.DOMAIN_LOCAL_ATTRIBUTE_VALUE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.PARAMETER_CODE;
import static io.oblevik.core.mp.search.global.configuration.GlobalSearchElement.PARAMETER_LEVEL_CODE;
import static io.oblevik.core.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey.MATCHED_CELL_VALUES;
import static io.oblevik.core.mp.search.global.entry.GlobalSearchEntry.AdditionalInfoKey.MATCHES_COUNT;

import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.search.global.GlobalSearchEntryDto;
import io.oblevik.core.mp.api.dto.search.global.GlobalSearchEntryDto.EntryNameWrapper;
import io.oblevik.core.mp.api.dto.sxtd.ContextAttributeDto;
import io.oblevik.core.mp.api.dto.sxtd.ContextTypeDto;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.service.domain.DomainElementService;
import io.oblevik.core.mp.service.globalsearch.util.GlobalSearchUtil;
import io.oblevik.core.mp.service.sxtd.ContextTypesDefinitionService;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.model.DomainAttribute;
import io.oblevik.runtime.model.Type;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class GlobalSearchEntryResolver {

    private final ParamCacheManager paramCacheManager;
    private final DomainElementService domainElementService;
    private final ContextTypesDefinitionService sandboxService;

    /**
     * This switch expression has no default, so it must cover every GlobalSearchCategory; a new
     * category fails compilation until a case is added here. searchPhrase is used only by the
     * function and flow resolvers, to cut body snippets.
     */
    public GlobalSearchEntryDto resolveEntry(GlobalSearchEntry entry, String searchPhrase) {
        return switch (entry.getCategory()) {
            case PARAMETER -> resolveParameterEntry(entry);
            case PARAMETER_MATRIX -> resolveParameterMatrixEntry(entry);
            case FUNCTION -> resolveFunctionEntry(entry, searchPhrase);
            case FLOW -> resolveFlowEntry(entry, searchPhrase);
            case DOMAIN -> resolveDomainEntry(entry);
            case CONTEXT -> resolveContextEntry(entry);
        };
    }

    private GlobalSearchEntryDto resolveParameterEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter entry:{}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        return switch (element) {
            // Code and description hits share one branch, and getFoundValueFromParameter chooses
            // which field becomes the found value.
            case PARAMETER_CODE, PARAMETER_DESCRIPTION -> {
                var parameter = (ParameterDto) entry.getEntry();

                yield createEntryDto(PARAMETER, element, new EntryNameWrapper(parameter.getName()), matchesCount,
                        getFoundValueFromParameter(parameter, element));
            }
            // For tag hits the found value comes from the entry's own searchValue, not from a
            // field of the parameter.
            case PARAMETER_TAG -> {
                var parameter = (ParameterDto) entry.getEntry();

                yield createEntryDto(PARAMETER, element, new EntryNameWrapper(parameter.getName()), matchesCount,
                        entry.getSearchValue());
            }
            case PARAMETER_LEVEL_CODE, PARAMETER_LEVEL_SOURCE -> {
                var parameterLevel = (ParameterLevelDto) entry.getEntry();

                // The payload here is the level, not its parameter, so the display name is taken
                // from the PARAMETER_CODE additional info instead.
                yield createEntryDto(PARAMETER, element,
                        new EntryNameWrapper(entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE)),
                        matchesCount, getFoundValueFromParameterLevel(parameterLevel, element));
            }
            default -> throw new UnsupportedOperationException(
                    getUnsupportedElementOperationMessage(PARAMETER, element));
        };
    }

    private String getFoundValueFromParameter(ParameterDto parameter, GlobalSearchElement element) {
        return element == PARAMETER_CODE ? parameter.getCode() : parameter.getDescription();
    }

    private String getFoundValueFromParameterLevel(ParameterLevelDto parameterLevel, GlobalSearchElement element) {
        if (element == PARAMETER_LEVEL_CODE) {
            return parameterLevel.getCode();
        }

        // Parameter level source can belong only to parameter level of type input level
        InputLevelDto inputLevel = (InputLevelDto) parameterLevel;

        // A level flagged as source level creator shows its level creator; otherwise its source is
        // shown.
        return inputLevel.isSourceLevelCreator() ? inputLevel.getLevelCreator() : inputLevel.getSource();
    }

    private GlobalSearchEntryDto resolveParameterMatrixEntry(GlobalSearchEntry entry) {
        log.trace("resolving parameter matrix entry:{}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        return switch (element) {
            case PARAMETER_MATRIX_CELL_VALUE -> {
                // In matrix entries the PARAMETER_CODE info is read as an Integer parameter id,
                // which is then resolved through the parameter cache.
                Integer parameterId = (Integer) entry.getAdditionalInfo(GlobalSearchEntry.AdditionalInfoKey.PARAMETER_CODE);

                // A missing id or an unknown parameter yields null instead of throwing, so
                // resolveEntry can return null for matrix entries.
                if (parameterId == null) {
                    log.error("received parameter level entry without parameter");
                    yield null;
                }

                ParameterDto parameter = paramCacheManager.get(parameterId);

                if (parameter == null) {
                    log.error("there is no parameter with id:{}", parameterId);
                    yield null;
                }

                // The name wrapper carries both the parameter name and its id. The found value is
                // the list of matched cell values joined into one string.
                yield createEntryDto(PARAMETER_MATRIX, element, new EntryNameWrapper(parameter.getName(), parameterId),
                        matchesCount, getMatchedCellValuesAsString(entry));
            }
            default -> throw new UnsupportedOperationException(
                    getUnsupportedElementOperationMessage(PARAMETER_MATRIX, element));
        };
    }

    /**
     * Matched cell values are joined with a comma and space: for example, ["10", "20"] becomes
     * "10, 20". A missing or empty list gives null.
     */
    private String getMatchedCellValuesAsString(GlobalSearchEntry entry) {
        @SuppressWarnings("unchecked")
        List<String> matchedCellValues = (List<String>) entry.getAdditionalInfo(MATCHED_CELL_VALUES);

        if (matchedCellValues != null && !matchedCellValues.isEmpty()) {
            return String.join(", ", matchedCellValues);
        } else {
            return null;
        }
    }

    private GlobalSearchEntryDto resolveFunctionEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving function entry:{}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        // The cast runs before the switch, so every FUNCTION entry needs a FunctionDto payload,
        // even one that ends in the unsupported branch.
        var function = (FunctionDto) entry.getEntry();

        return switch (element) {
            case FUNCTION_CODE -> createEntryDto(FUNCTION, element, new EntryNameWrapper(function.getName()),
                    matchesCount, function.getCode());
            case FUNCTION_TAG -> createEntryDto(FUNCTION, element, new EntryNameWrapper(function.getName()),
                    matchesCount, entry.getSearchValue());
            case FUNCTION_BODY -> createEntryDto(FUNCTION, element, new EntryNameWrapper(function.getName()),
                    matchesCount, getCutToSearchPhraseFunctionBody(function, searchPhrase));
            default -> throw new UnsupportedOperationException(
                    getUnsupportedElementOperationMessage(FUNCTION, element));
        };
    }

    private GlobalSearchEntryDto resolveFlowEntry(GlobalSearchEntry entry, String searchPhrase) {
        log.trace("resolving flow entry:{}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        // Flows are also FunctionDto. Their stored code carries a flow prefix, which is stripped
        // so the name and the found value both show the bare code.
        var flow = (FunctionDto) entry.getEntry();
        String flowCode = FlowPrefix.withoutPrefix(flow.getCode());

        return switch (element) {
            case FLOW_CODE -> createEntryDto(FLOW, element, new EntryNameWrapper(flowCode), matchesCount, flowCode);
            case FLOW_TAG -> createEntryDto(FLOW, element, new EntryNameWrapper(flowCode), matchesCount,
                    entry.getSearchValue());
            case FLOW_BODY -> createEntryDto(FLOW, element, new EntryNameWrapper(flowCode), matchesCount,
                    getCutToSearchPhraseFunctionBody(flow, searchPhrase));
            default -> throw new UnsupportedOperationException(
                    getUnsupportedElementOperationMessage(FLOW, element));
        };
    }

    /**
     * The found value is not the whole body: the body and the phrase go to
     * GlobalSearchUtil.cutMatchedPart with a fixed 130, and its result is used.
     */
    private String getCutToSearchPhraseFunctionBody(FunctionDto function, String searchPhrase) {
        return GlobalSearchUtil.cutMatchedPart(function.getImpl().body(), searchPhrase, 130);
    }

    private GlobalSearchEntryDto resolveDomainEntry(GlobalSearchEntry entry) {
        log.trace("resolving domain entry:{}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        // An if/else chain is used here because all four attribute elements share one branch,
        // which is decided by isHyperonDomainAttribute.
        if (isHyperonDomainAttribute(element)) {
            var domainAttribute = (DomainAttribute) entry.getEntry();

            // The display name pairs the attribute code with the path of its owning domain object,
            // and the value is the raw value with its type prefix.
            return createEntryDto(DOMAIN, element, new EntryNameWrapper(domainAttribute.getCode(),
                            domainAttribute.getDomainObject().getPath()), matchesCount,
                    getRawValueForDomainAttribute(domainAttribute));
        } else if (element == DOMAIN_ELEMENT_CODE) {
            var domainElement = (DomainElementBasicDto) entry.getEntry();
            // Element code and tag hits name the element by its full path from the domain element
            // service. Code hits show the element code, while tag hits show the entry's
            // searchValue.
            String fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);

            return createEntryDto(DOMAIN, element, new EntryNameWrapper(fullPathToElement), matchesCount,
                    domainElement.getCode());
        } else if (element == DOMAIN_ELEMENT_TAG) {
            var domainElement = (DomainElementBasicDto) entry.getEntry();
            String fullPathToElement = domainElementService.getFullPathToElement(domainElement.getId(), false);

            return createEntryDto(DOMAIN, element, new EntryNameWrapper(fullPathToElement), matchesCount,
                    entry.getSearchValue());
        } else {
            throw new UnsupportedOperationException(getUnsupportedElementOperationMessage(DOMAIN, element));
        }
    }

    /**
     * A null raw value stays null, so it never gets a bare prefix. For example, a FUNCTION-typed
     * attribute with raw value "calc" is shown as "$f calc".
     */
    private String getRawValueForDomainAttribute(DomainAttribute attribute) {
        String rawValue = attribute.getRawValue();

        if (rawValue == null) {
            return null;
        }

        return getPrefix(attribute) + rawValue;
    }

    private String getPrefix(DomainAttribute attribute) {
        Type rawType = attribute.getRawType();

        // A null raw type gets no prefix, and the same holds for any type the switch does not
        // list.
        if (rawType == null) {
            return "";
        }

        return switch (rawType) {
            case FUNCTION -> "$f ";
            case PARAMETER -> "$p ";
            case UTIL_FUNCTION -> "$u ";
            case FLOW -> "$w ";
            default -> "";
        };
    }

    /**
     * Matches global and local attribute hits, on both code and value.
     */
    private boolean isHyperonDomainAttribute(GlobalSearchElement element) {
        return element == DOMAIN_ATTRIBUTE_CODE || element == DOMAIN_LOCAL_ATTRIBUTE_CODE
               || element == DOMAIN_LOCAL_ATTRIBUTE_VALUE || element == DOMAIN_ATTRIBUTE_VALUE;
    }

    private GlobalSearchEntryDto resolveContextEntry(GlobalSearchEntry entry) {
        log.trace("resolving context entry: {}", entry);

        Integer matchesCount = getMatchesCount(entry);
        GlobalSearchElement element = entry.getElement();

        return switch (element) {
            case CONTEXT_TYPE_NAME -> {
                ContextTypeDto sandboxType = (ContextTypeDto) entry.getEntry();

                yield createEntryDto(CONTEXT, element, new EntryNameWrapper(sandboxType.getName()),
                        matchesCount, sandboxType.getName());
            }
            case CONTEXT_ATTRIBUTE_NAME -> {
                var sandboxAttribute = (ContextAttributeDto) entry.getEntry();
                // The attribute stores only its containing type's id, so the type is fetched to
                // put its name in the wrapper next to the attribute name.
                var type = sandboxService.getTypeById(sandboxAttribute.getContainingTypeId());

                yield createEntryDto(CONTEXT, element, new EntryNameWrapper(sandboxAttribute.getName(), type.getName()),
                        matchesCount, sandboxAttribute.getName());
            }
            default -> throw new UnsupportedOperationException(
                    getUnsupportedElementOperationMessage(CONTEXT, element));
        };
    }

    /**
     * This is the single construction point for all resolvers, so every resolved entry is
     * trace-logged here.
     */
    private GlobalSearchEntryDto createEntryDto(GlobalSearchCategory category, GlobalSearchElement element,
                                                EntryNameWrapper nameWrapper, int matchesCount, String value) {
        GlobalSearchEntryDto entryDto = new GlobalSearchEntryDto(category, element, nameWrapper, matchesCount, value);
        log.trace("resolved entry:{}", entryDto);

        return entryDto;
    }

    private String getUnsupportedElementOperationMessage(GlobalSearchCategory category, GlobalSearchElement element) {
        return "unsupported element:" + element + " for category:" + category;
    }

    /**
     * Every entry must carry MATCHES_COUNT, because the value is unboxed into createEntryDto's int
     * parameter.
     */
    private Integer getMatchesCount(GlobalSearchEntry entry) {
        return (Integer) entry.getAdditionalInfo(MATCHES_COUNT);
    }
}
