/*
 * Carries the state of one domain import: the definition, its configuration, a DomainImportStatus,
 * and lists of types, collections and attributes queued for deletion. Accessors over the
 * definition stay usable when a section is absent, returning an empty list or null instead.
 * Instances are created only through of().
 */
package io.oblevik.core.imports.domain;

import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.objects.DomainTypeAttribute;
import io.oblevik.core.domain.objects.DomainTypeCollection;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.imports.domain.xml.DomainImportStatus;
import io.oblevik.core.imports.xml.domain.DomainDefinition;
import io.oblevik.core.imports.xml.domain.DomainElement;
import io.oblevik.core.imports.xml.domain.DomainElements;
import io.oblevik.core.imports.xml.domain.DomainTypes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DomainImportContext {

    @Getter
    @NonNull
    private final DomainDefinition domainDefinition;

    @Getter
    @NonNull
    private final ImportConfiguration importConfiguration;

    /**
     * Stays 0 until the importer sets it from the validation count, and is used as the total in
     * notifyNextElement.
     */
    @Setter
    private int elementsNumber;

    @Getter
    private final DomainImportStatus domainImportStatus = new DomainImportStatus();

    /**
     * Deletion lists only grow; the addAll methods append without removing duplicates.
     */
    @Getter
    private final List<DomainType> domainTypesToDelete = new LinkedList<>();

    @Getter
    private final List<DomainTypeCollection> domainTypeCollectionsToDelete = new LinkedList<>();

    @Getter
    private final List<DomainTypeAttribute> domainTypeAttributesToDelete = new LinkedList<>();


    public static DomainImportContext of(@NonNull DomainDefinition domainDefinition,
                                         @NonNull ImportConfiguration importConfiguration) {
        return new DomainImportContext(domainDefinition, importConfiguration);
    }

    @NonNull
    public String getProfileCode() {
        return importConfiguration.getProfileCode();
    }

    /**
     * Does nothing when the configuration has no progress listener.
     */
    public void notifyNextElement(String elementCode) {
        ProgressListener progressListener = importConfiguration.getProgressListener();
        if(progressListener != null) {
            progressListener.nextFile(elementCode, elementsNumber);
        }
    }

    public void addAllDomainTypesToDelete(Collection<DomainType> domainTypes) {
        domainTypesToDelete.addAll(domainTypes);
    }

    public void addAllDomainTypeCollectionsToDelete(Collection<DomainTypeCollection> domainTypeCollections) {
        domainTypeCollectionsToDelete.addAll(domainTypeCollections);
    }

    public void addAllDomainTypeAttributesToDelete(Collection<DomainTypeAttribute> domainTypeAttributes) {
        domainTypeAttributesToDelete.addAll(domainTypeAttributes);
    }

    /**
     * Returns the code of the first type flagged as root, or null when there is no types section
     * or no root type.
     */
    @Nullable
    public String getRootTypeCode() {
        DomainTypes domainTypes = domainDefinition.getDomainTypes();
        if (Objects.isNull(domainTypes)) {
            return null;
        }
        return domainTypes.getDomainType().stream()
                .filter(io.oblevik.core.imports.xml.domain.DomainType::isRootType)
                .findFirst()
                .map(io.oblevik.core.imports.xml.domain.DomainType::getCode)
                .orElse(null);
    }

    /**
     * Returns an empty list when the definition has no elements section.
     */
    public List<DomainElement> getDomainElements() {
        DomainElements domainElements = domainDefinition.getDomainElements();
        if (Objects.isNull(domainElements)){
            return Collections.emptyList();
        }
        return domainElements.getDomainElement();
    }

    public List<io.oblevik.core.imports.xml.domain.DomainType> getDomainTypes() {
        DomainTypes domainTypes = domainDefinition.getDomainTypes();
        if (Objects.isNull(domainTypes)) {
            return Collections.emptyList();
        }
        return domainTypes.getDomainType();
    }
}
