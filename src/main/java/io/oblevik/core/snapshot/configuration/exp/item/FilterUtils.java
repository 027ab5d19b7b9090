/*
 * Reads typed items from an element's configuration and turns an absent item into a neutral
 * default: false for flags, empty sets for value filters, and a no-op name filter. It also builds
 * predicates that match an item's code against a NameFilter's values. The caller supplies the
 * function that extracts the code, and the actual matching is delegated to the filter's type.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class FilterUtils {

    /**
     * Throwing here blocks instantiation even through reflection, so the class serves only as a
     * holder of static helpers.
     */
    private FilterUtils() {
        throw new IllegalStateException();
    }
    
    public static boolean isSessionExport(final ElementConfiguration elementConfiguration){
		// The item is looked up by its class as an Optional. A missing FromSessionFilter means the
		// export is not treated as coming from a session.
		return elementConfiguration.getConfigurationItem(FromSessionFilter.class)
									.map(FromSessionFilter::isExportFromSession).orElse(false);

    }

    public static NameFilter getNameFilter(final ElementConfiguration elementConfiguration){
        // When no StartWithCodeFilter is configured, NameFilter.none() is returned, so callers
        // always get a non-null filter.
        return elementConfiguration.getConfigurationItem(StartWithCodeFilter.class)
                .map(StartWithCodeFilter::getNameFilter)
                .orElse(NameFilter.none());

    }

    public static <T> Predicate<T> createNameFilterPredicate(NameFilter nameFilter, Function<T, String> codeExtractor,
                                                             Function<T, Set<String>> valuesSelector, boolean ignoreCase){
        // A null filter, or one with no values, accepts every item without consulting its type.
        // Without this check, an include-by-prefix type, which relies on anyMatch, would reject
        // every item when its value set is empty.
        if(nameFilter == null || nameFilter.getValues().isEmpty()){
            return item -> true;
        }
        // The type is read once when the predicate is built, not each time an item is tested.
        var type = nameFilter.getType();
        // The code and the value set are both computed per item, so each item can supply its own
        // values. For example, with INCLUDE_BEGINS_WITH, code "PAY_01" and values {"PAY"}, the
        // item passes.
        return item -> type.matches(codeExtractor.apply(item), valuesSelector.apply(item), ignoreCase);
    }

    public static <T> Predicate<T> createNameFilterPredicate(NameFilter nameFilter, Function<T, String> codeExtractor,
                                                             boolean ignoreCase){
        // A null nameFilter still yields an accept-all predicate, because the delegate returns
        // before the selector lambda, which dereferences the filter, can ever run.
        return createNameFilterPredicate(nameFilter, codeExtractor, item -> nameFilter.getValues(), ignoreCase);
    }

    public static Set<String> getHasTypeFilterValues(final ElementConfiguration elementConfiguration) {
        // Returns an empty immutable set when the item is absent. Otherwise it returns the item's
        // own set, not a copy.
        return elementConfiguration.getConfigurationItem(HasTypeFunctionFilter.class)
                .map(HasTypeFunctionFilter::getTypes).orElse(Collections.emptySet());
    }

    public static boolean isRemoveNotInSnapshot(ElementConfiguration elementConfiguration){
        // If no delete item is configured, nothing is removed.
        return elementConfiguration.getConfigurationItem(CanDeleteElementsConfigurationItem.class)
                .map(CanDeleteElementsConfigurationItem::isShouldDelete)
                .orElse(false);
    }

    public static boolean isForceDelete(ElementConfiguration elementConfiguration){
        // If no force item is configured, deletion is not forced.
        return elementConfiguration.getConfigurationItem(CanForceDeleteElementConfigurationItem.class)
                .map(CanForceDeleteElementConfigurationItem::isForce)
                .orElse(false);
    }

    public static boolean isOverrideImport(ElementConfiguration elementConfiguration){
        // If no override item is configured, existing entries are kept rather than overridden.
        return elementConfiguration.getConfigurationItem(CanOverrideImportConfigurationItem.class)
                .map(CanOverrideImportConfigurationItem::isOverrideIfExists)
                .orElse(false);
    }

    public static Set<String> getProfiles(final ElementConfiguration elementConfiguration){
        // Both possible results are read-only, either the filter's unmodifiable view or
        // Collections.emptySet(), so callers can never modify what they receive.
        return elementConfiguration.getConfigurationItem(ProfileFilter.class)
                .map(ProfileFilter::getProfilesToExport)
                .orElse(Collections.emptySet());
    }

    public static boolean isSearchWithinMatrix(ElementConfiguration elementConfiguration){
        // If no search-within item is configured, the result defaults to false.
        return elementConfiguration.getConfigurationItem(CanSearchWithinParametersMatrixConfigurationItem.class)
                .map(CanSearchWithinParametersMatrixConfigurationItem::isSearchWithin)
                .orElse(false);
    }

    public static Set<TagDto> getContainsTagsFilterValues(final ElementConfiguration elementConfiguration) {
        // Returns the ContainsTagsFilter's own set, or an empty immutable set when the filter is
        // not configured.
        return elementConfiguration.getConfigurationItem(ContainsTagsFilter.class)
                .map(ContainsTagsFilter::getTags).orElse(Collections.emptySet());
    }

}
