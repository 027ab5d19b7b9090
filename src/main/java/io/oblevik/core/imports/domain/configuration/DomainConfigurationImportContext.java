/*
 * Holds the state for reconciling one collection of stored DTOs against matching XML entries.
 * Stored items are indexed by collection code and element code, and each XML item is tagged with
 * its collection code, so both sides produce equal keys. Importers read both inputs, append the
 * items to keep through add or addAll, and set the difference flag. deleteAllElements empties the
 * stored map and marks a difference only when the map had entries.
 */
package io.oblevik.core.imports.domain.configuration;

import io.oblevik.core.imports.xml.domain.Reference;
import io.oblevik.core.mp.api.dto.domain.AbstractCommonDto;
import io.oblevik.core.mp.api.dto.domain.DomainElementBasicDto;
import io.oblevik.core.mp.api.dto.domain.DomainReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

@Getter
class DomainConfigurationImportContext<T extends AbstractCommonDto, U> {

    private final List<XmlElementWrapper<U>> xmlElements;

    private final Map<ElementKeyWrapper, T> elements;

    private final List<T> elementsAfterImport = new ArrayList<>();

    @Setter
    private boolean isDifference;

    /**
     * Builds the stored map first, then wraps the XML; both use collectionTypeCode as the fallback
     * collection for items that carry none.
     */
    DomainConfigurationImportContext(String collectionTypeCode, List<T> currentElements, List<U> xmlElements) {
        this.elements = toMap(collectionTypeCode, currentElements);
        this.xmlElements = getXmlElements(collectionTypeCode, xmlElements);
    }

    /**
     * XML Reference entries keep their own collection code while all others take
     * collectionTypeCode, which mirrors getElementKey so lookups match; Stream.toList yields an
     * unmodifiable list.
     */
    private static <U> List<XmlElementWrapper<U>> getXmlElements(String collectionTypeCode, List<U> xmlElements) {
        return xmlElements.stream()
            .map(element -> {
                if (element instanceof Reference) {
                    Reference reference = (Reference) element;
                    return new XmlElementWrapper<>(reference.getCollectionCode(), element);
                }
                return new XmlElementWrapper<>(collectionTypeCode, element);
            })
            .toList();
    }

    /**
     * References and basic elements key on their own collection code, for example a reference in
     * collection A with code x keys as (A, x) even when collectionTypeCode is B; any other DTO
     * falls back to collectionTypeCode.
     */
    private static <T extends AbstractCommonDto> ElementKeyWrapper getElementKey(String collectionTypeCode, T element) {
        if (element instanceof DomainReferenceDto) {
            DomainReferenceDto dto = (DomainReferenceDto) element;
            return new ElementKeyWrapper(dto.getCollectionCode(), dto.getCode());
        } else if (element instanceof DomainElementBasicDto) {
            DomainElementBasicDto dto = (DomainElementBasicDto) element;
            return new ElementKeyWrapper(dto.getCollectionCode(), dto.getCode());
        }
        return new ElementKeyWrapper(collectionTypeCode, element.getCode());
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so two stored items with
     * the same collection and code make construction fail.
     */
    private Map<ElementKeyWrapper, T> toMap(String collectionTypeCode, List<T> currentElements) {
        return currentElements.stream()
            .collect(Collectors.toMap(element -> getElementKey(collectionTypeCode, element), Function.identity()));
    }

    void addAll(Collection<T> elements) {
        elementsAfterImport.addAll(elements);
    }

    void add(T element) {
        elementsAfterImport.add(element);
    }

    /**
     * True when no XML entries exist (null or empty, per CollectionUtils) but stored items do.
     */
    boolean isXmlEmptyAndElementsNot() {
        return CollectionUtils.isEmpty(xmlElements) && !elements.isEmpty();
    }

    boolean isXmlEmpty() {
        return CollectionUtils.isEmpty(xmlElements);
    }

    int getElementsSize() {
        return elements.size();
    }

    /**
     * The flag is set before clearing, because clearing first would make the emptiness check
     * always true; elementsAfterImport is left as it was.
     */
    void deleteAllElements() {
        if (!elements.isEmpty()) {
            setDifference(true);
        }
        elements.clear();
    }

    /**
     * Records give value equality, so keys built afresh by importers find the entries in the
     * stored map.
     */
    public record ElementKeyWrapper(String collectionTypeCode, String elementCode) {

    }

    public record XmlElementWrapper<U>(String collectionTypeCode, U xmlElement) {

    }
}
