/*
 * Finds where elements chosen for removal are still used, by running one global search and passing
 * its hits to an analyzer. searchUsagesOf builds a search configuration that holds the element
 * codes, with flow prefixes stripped. It adds a per-category element filter for functions, flows
 * and parameters, plus a domain filter built from the reader's profiles. It then runs the search
 * with a fresh collecting listener and blocks until the search completes. The collected entries,
 * the original elements and the reader go to GlobalSearchResultsAnalyzer, whose verdict is
 * returned as the search result.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.common.utils.configuration.BasicConfigurationContainer;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.search.global.GlobalSearcher;
import io.oblevik.core.mp.search.global.configuration.FullGlobalSearchConfigurationFactory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchConfiguration;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElementFilterConfigurationItem;
import io.oblevik.core.mp.search.global.configuration.ProfileFilterConfigurationItem;
import io.oblevik.core.mp.search.global.entry.GlobalSearchEntry;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.flow.FlowPrefix;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Service
@Slf4j
class SnapshotGlobalSearcherImpl implements SnapshotGlobalSearcher {
    private final GlobalSearcher globalSearcher;
    private final GlobalSearchResultsAnalyzer searchResultsAnalyzer;
    private final WorkSessionService workSessionService;

    /**
     * The reader supplies both the profile scope and the matrix flag for the search, and is passed
     * on so the analyzer can consult it too.
     */
    public SnapshotSearchResult searchUsagesOf(List<Parameterisable> elementsForRemoval, SnapshotImportConfigurationReader reader, String currentProfileCode)
            throws ExecutionException, InterruptedException {
        List<GlobalSearchEntry> foundEntries = searchForDependentEntries(elementsForRemoval, reader.getProfiles(), reader.canSearchWithinMatrix(), currentProfileCode);
        SnapshotSearchResult result = searchResultsAnalyzer.verify(elementsForRemoval, foundEntries, reader);
        if (log.isTraceEnabled()) {
            log.trace("found usages:{}", result);
        }
        return result;
    }

    /**
     * A new listener per call keeps entries from different searches apart. getFoundEntries throws
     * IllegalStateException if any category reported an error.
     */
    private List<GlobalSearchEntry> searchForDependentEntries(List<Parameterisable> elementsForRemoval, Set<String> profiles, boolean canSearchWithinMatrix, String currentProfileCode)
            throws ExecutionException, InterruptedException {
        GlobalSearchConfiguration searchConfig = buildGlobalConfigSearch(elementsForRemoval, profiles, canSearchWithinMatrix);
        SnapshotImportGlobalSearcherListener listener = new SnapshotImportGlobalSearcherListener();
        searchWith(searchConfig, listener, currentProfileCode);
        List<GlobalSearchEntry> foundEntries = listener.getFoundEntries();
        if (log.isTraceEnabled()) {
            log.trace("found entries:{}", foundEntries);
        }
        return foundEntries;
    }

    /**
     * The id is a random int and is not kept after the call. Calling get() makes the search
     * synchronous for the caller; it rethrows a search failure as ExecutionException and an
     * interrupt as InterruptedException.
     */
    private void searchWith(GlobalSearchConfiguration searchConfig, SnapshotImportGlobalSearcherListener listener, String currentProfileCode)
            throws ExecutionException, InterruptedException {
        int globalSearchID = RandomUtils.nextInt();
        globalSearcher.search(globalSearchID, searchConfig, listener, currentProfileCode).get();
    }

    private GlobalSearchConfiguration buildGlobalConfigSearch(Collection<Parameterisable> elementsForRemoval, Set<String> profiles, boolean canSearchWithinMatrix) {
        WorkSession currentWorkSession = workSessionService.getWorkSession(false);
        // Starts from the full configuration built from the set of codes and the matrix flag. The
        // category filters are then layered on top of it.
        GlobalSearchConfiguration searchConfig = FullGlobalSearchConfigurationFactory.buildFullConfig(getCodes(elementsForRemoval), canSearchWithinMatrix, false, currentWorkSession);
        // Each category receives only the elements of its own kind. A category with no matching
        // elements still gets a filter, holding an empty set.
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.FUNCTION, this::isFunction);
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.FLOW, this::isFlow);
        buildConfigFor(searchConfig, elementsForRemoval, GlobalSearchCategory.PARAMETER, parameterisable -> parameterisable instanceof ParameterDto);
        // The domain filter restricts the search to the configured profiles. When the import has
        // no DOMAIN configuration, the profile set is empty.
        searchConfig.addExtraFilterToConfiguration(GlobalSearchCategory.DOMAIN, buildDomainConfig(profiles));
        log.debug("created search config:{}", searchConfig);
        return searchConfig;
    }

    private BasicConfigurationContainer<GlobalSearchCategory> buildDomainConfig(Set<String> profiles) {
        BasicConfigurationContainer<GlobalSearchCategory> domainConfig = new BasicConfigurationContainer<>();
        domainConfig.addSingleConfigurationItem(new ProfileFilterConfigurationItem(profiles));
        return domainConfig;
    }

    private void buildConfigFor(GlobalSearchConfiguration searchConfig, Collection<Parameterisable> elementsForRemoval, GlobalSearchCategory category, Predicate<Parameterisable> properType) {
        BasicConfigurationContainer<GlobalSearchCategory> basicConfig = new BasicConfigurationContainer<>();
        basicConfig.addSingleConfigurationItem(new GlobalSearchElementFilterConfigurationItem(getElements(elementsForRemoval, properType)));
        searchConfig.addExtraFilterToConfiguration(category, basicConfig);
    }

    /**
     * Collecting to a set drops duplicates by the elements' equals.
     */
    private Set<Parameterisable> getElements(Collection<Parameterisable> elementsForRemoval, Predicate<Parameterisable> properType) {
        return elementsForRemoval.stream().filter(properType).collect(Collectors.toSet());
    }

    /**
     * Collecting to a set merges equal codes. For example, a function and a parameter that share
     * one code give a single search code.
     */
    private Set<String> getCodes(Collection<Parameterisable> elementsForRemoval) {
        return elementsForRemoval.stream().map(this::getCode).collect(Collectors.toSet());
    }

    /**
     * Only flows have their prefix removed before searching. Functions and parameters keep their
     * code unchanged.
     */
    private String getCode(Parameterisable element) {
        if (isFlow(element)) {
            return FlowPrefix.withoutPrefix(element.getCode());
        } else {
            return element.getCode();
        }
    }

    private boolean isFunction(Parameterisable parameterisable) {
        return isOfType(parameterisable, MpElementType.FUNCTION);
    }

    private boolean isFlow(Parameterisable element) {
        return isOfType(element, MpElementType.FLOW);
    }

    /**
     * A non-FunctionDto is never a function or a flow. The kind is read from getMpElementType, not
     * from the function type.
     */
    private boolean isOfType(Parameterisable parameterisable, MpElementType type) {
        return parameterisable instanceof FunctionDto functionDto && type.equals(functionDto.getMpElementType());
    }
}
