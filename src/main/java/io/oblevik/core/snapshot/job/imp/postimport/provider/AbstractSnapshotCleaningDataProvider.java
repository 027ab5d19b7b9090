/*
 * Template for finding the system elements of one snapshot element type that should be deleted
 * after an import. findElementsForRemoval first checks the configuration's remove-not-in-snapshot
 * switch for that type. It then takes the type's job result, turns each imported result into an
 * identifier through the subclass, and reads the name filter, contains-tags filter and profiles.
 * The subclass streams all current elements, and an element is kept only if it passes the name and
 * tag filters, is absent from the snapshot, and is global or in a configured profile.
 */
package io.oblevik.core.snapshot.job.imp.postimport.provider;

import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.configuration.exp.item.FilterUtils;
import io.oblevik.core.snapshot.configuration.exp.item.NameFilter;
import io.oblevik.core.snapshot.configuration.imp.ImportConfiguration;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.postimport.CleaningDataProvider;
import io.oblevik.core.snapshot.job.imp.result.ImportJobResult;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.function.FunctionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
abstract class AbstractSnapshotCleaningDataProvider<S extends ImportResult, T extends ImportJobResult<S>>
        implements CleaningDataProvider {

    @Override
    public List<Parameterisable> findElementsForRemoval(final ImportConfiguration importConfiguration, final SnapshotImportResult snapshotImportResult) {
        // With no configuration for the type, removal counts as disabled and an empty list is
        // returned.
        if (!canRemoveElements(importConfiguration, getSnapshotElement())) {
            log.debug("removal is not enabled in snapshot configuration");
            return Collections.emptyList();
        }
        return getElementsToRemove(importConfiguration, snapshotImportResult);
    }

    private List<Parameterisable> getElementsToRemove(final ImportConfiguration importConfiguration, final SnapshotImportResult snapshotImportResult) {
        final List<Parameterisable> elementToBeRemoved = new ArrayList<>();
        // If the import result has no job result for this type, the list stays empty. The cast
        // assumes that the job result stored under getSnapshotElement() is of type T.
        snapshotImportResult.findJobResult(getSnapshotElement())
                .map(result -> getElementsToRemove(importConfiguration, (T) result))
                .ifPresent(elementToBeRemoved::addAll);
        return elementToBeRemoved;
    }

    private List<Parameterisable> getElementsToRemove(final ImportConfiguration importConfiguration, final T result) {
        // Identifiers are kept in a set so the membership test below is a hash lookup, and results
        // that build equal identifiers collapse into one.
        final Set<ElementIdentifier> elementsInSnapshot = getElementsFromSnapshot(result);
        final NameFilter nameFilter = getNameFilter(importConfiguration, getSnapshotElement());
        final Set<TagDto> appliedTagsFilter = getTags(importConfiguration, getSnapshotElement());
        log.debug("Found name filter from configuration: {}", nameFilter);
        log.debug("Found contains tags filter from configuration: {}", appliedTagsFilter);
        final Set<String> profiles = getProfiles(importConfiguration, getSnapshotElement());
        log.debug("Found profiles from configuration: {}", profiles);
        return getElementToBeRemoved(profiles, nameFilter, appliedTagsFilter, elementsInSnapshot);
    }

    abstract SnapshotElement getSnapshotElement();

    /**
     * Must hand out a fresh stream on each get(), since a Java stream can be consumed only once;
     * it is called once per search.
     */
    abstract Supplier<Stream<? extends Parameterisable>> getSupplierOfElementsFromSystem();

    abstract ElementIdentifier buildElementIdFrom(S result);

    private boolean canRemoveElements(final ImportConfiguration importConfiguration, final SnapshotElement element) {
        return importConfiguration.findConfigurationFor(element)
                .map(FilterUtils::isRemoveNotInSnapshot)
                .orElse(false);
    }

    private Set<ElementIdentifier> getElementsFromSnapshot(final T functionJobResult) {
        return functionJobResult.getResults().stream()
                .map(this::buildElementIdFrom)
                .collect(Collectors.toSet());
    }

    /**
     * A missing configuration yields an empty profile set, and then only global elements pass the
     * profile check.
     */
    private Set<String> getProfiles(final ImportConfiguration configuration, final SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getProfiles)
                .orElse(Collections.emptySet());
    }

    /**
     * A missing configuration falls back to NameFilter.none().
     */
    private NameFilter getNameFilter(final ImportConfiguration configuration, final SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getNameFilter)
                .orElse(NameFilter.none());
    }

    private Set<TagDto> getTags(final ImportConfiguration configuration, final SnapshotElement element) {
        return configuration.findConfigurationFor(element)
                .map(FilterUtils::getContainsTagsFilterValues)
                .orElse(Collections.emptySet());
    }

    private List<Parameterisable> getElementToBeRemoved(final Set<String> profiles,
                                                        final NameFilter nameFilter,
                                                        final Set<TagDto> appliedTagsFilter,
                                                        final Set<ElementIdentifier> elementsInSnapshot) {
        final Predicate<Parameterisable> startsWithFilter = createStartsWithFilter(nameFilter);
        // The filters run in this order for each element, and the first one that fails drops it.
        return getSupplierOfElementsFromSystem().get()
                .filter(startsWithFilter)
                .filter(p -> containsTags(p, appliedTagsFilter))
                .filter(p -> elementWasNotInSnapshot(p, elementsInSnapshot))
                .filter(p -> isAssignedToProfileOrGlobal(profiles, p))
                .collect(Collectors.toList());
    }

    private boolean isAssignedToProfileOrGlobal(final Set<String> profiles, final Parameterisable fromSystem) {
        // An element with a null or empty profile code counts as global and always passes;
        // otherwise its profile must be configured. Example: with profiles {A}, an element in
        // profile B gives false, and one with an empty profile gives true.
        final boolean isAssignedToProfileOrGlobal = StringUtils.isEmpty(fromSystem.getProfileCode()) || profiles.contains(fromSystem.getProfileCode());
        log.trace("is element:{} assigned to profile or global? {}", fromSystem.getId(), isAssignedToProfileOrGlobal);
        return isAssignedToProfileOrGlobal;
    }

    private boolean elementWasNotInSnapshot(final Parameterisable elementFromSystem, final Set<ElementIdentifier> parametersInSnapshot) {
        // Compares ElementIdentifier.of for the system element against the identifiers built from
        // import results, so both paths must produce equal identifiers for an element to count as
        // present.
        final boolean notInSnapshot = !parametersInSnapshot.contains(ElementIdentifier.of(elementFromSystem));
        log.trace("was element:{} in snapshot? {}", elementFromSystem.getId(), !notInSnapshot);
        return notInSnapshot;
    }

    private static Predicate<Parameterisable> createStartsWithFilter(final NameFilter nameFilter) {
        return FilterUtils.createNameFilterPredicate(nameFilter, AbstractSnapshotCleaningDataProvider::getCode, true);
    }

    /**
     * For flow-type functions the flow prefix is stripped, so the name filter sees the code
     * without it. Every other element uses its code unchanged.
     */
    private static String getCode(final Parameterisable parameterisable) {
        return parameterisable instanceof final FunctionDto functionDto && FunctionType.FLOW.isEqualTo(functionDto.getType()) ?
                FlowPrefix.withoutPrefix(parameterisable.getCode()) :
                parameterisable.getCode();
    }

    private boolean containsTags(final Parameterisable parameterisable, final Set<TagDto> filter) {
        // A null or empty filter accepts everything. Otherwise one matching tag name is enough,
        // and the tag name <without-tags> matches elements with no categories. Example: the filter
        // {x, <without-tags>} rejects an element tagged only y and accepts one with no categories.
        return CollectionUtils.isEmpty(filter) ||
                filter.stream()
                        .map(TagDto::getName)
                        .anyMatch(boundary -> parameterisable.getCategoriesNames().contains(boundary) || (boundary.equals("<without-tags>") && parameterisable.getCategories().isEmpty()));
    }

}
