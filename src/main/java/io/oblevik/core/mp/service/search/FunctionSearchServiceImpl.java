/*
 * Answers function searches from the perspective provider's in-memory function view, using the
 * filter as a predicate over each element. count and find both go through findAll, so a count
 * agrees with the pages find returns for the same filter; find then sorts the list and slices it
 * with getPage. When the filter is session controlled, the published session element keys are
 * fetched first, and a candidate passes only if its key is in that set. findAllByVersion works on
 * the view of a given region version and applies only the filter and the publication check.
 */
package io.oblevik.core.mp.service.search;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.SessionHelper;
import io.oblevik.core.mp.dao.dto.SimpleSessionFilter;
import io.oblevik.core.mp.dao.filter.FunctionFilter;
import io.oblevik.core.mp.service.parameter.FunctionOrderSorter;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class FunctionSearchServiceImpl extends AbstractInMemorySearch implements FunctionSearchService {

    private final PerspectiveProvider perspectiveProvider;
    private final SessionHelper sessionHelper;

    @Override
    public int count(FunctionFilter filter, String profileCode) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter, profileCode);
        log.debug("leave count, cnt={}, time={}, filter={}", all.size(), (System.currentTimeMillis() - t), filter);
        return all.size();
    }

    @Override
    public List<FunctionDto> find(FunctionFilter filter, Pageable page, String profileCode) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = findAll(filter, profileCode);

        // With no sort requested, the filter's comparator decides the order; otherwise
        // FunctionOrderSorter applies the page's orders. Sorting the full list before slicing
        // keeps consecutive pages in one consistent order.
        Sort orders = page.getSort();
        if (orders.isUnsorted()) {
            all.sort(filter.getComparator());
        } else {
            new FunctionOrderSorter(orders).sort(all);
        }
        List<FunctionDto> result = getPage(all, page);
        log.debug("leave find, size={}, time={}, filter={}", result.size(), (System.currentTimeMillis() - t), filter);
        return result;
    }

    @Override
    public List<FunctionDto> findAllByVersion(String profileCode, String regionCode, String version, FunctionFilter filter) {
        long t = System.currentTimeMillis();
        List<FunctionDto> all = perspectiveProvider.getFunctionViewByGivenProfileCode(regionCode, version, profileCode);
        List<FunctionDto> filtered = getSnapshotFiltered(filter, all);
        // The result is always ordered by name, whatever comparator the filter carries.
        filtered.sort(Comparator.comparing(FunctionDto::getName));
        log.debug("leave find, size={}, time={}, filter={}", filtered.size(), (System.currentTimeMillis() - t), filter);
        return filtered;
    }

    private List<FunctionDto> findAll(FunctionFilter filter, String profileCode) {
        // The published keys are looked up once per call and shared by every candidate; null means
        // no publication check at all.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        // functions and flows share the view; the filter's element type keeps one of them
        return perspectiveProvider.getFunctionView(profileCode, dto -> matchesProfile(dto, profileCode) && filter.accept(dto)
                && dto.getMpElementType() == filter.getMpElementType() && filterWithPublicationFilter(publishedItems, dto) && filterWithSessionChangeFilter(filter, dto));
    }

    private boolean matchesProfile(FunctionDto dto, String profileCode) {
        // without a profile only profile-less functions match; otherwise profile-less ones match as well
        if (profileCode == null) {
            return dto.getProfileCode() == null;
        }
        return dto.getProfileCode() == null || profileCode.equals(dto.getProfileCode());
    }

    private List<FunctionDto> getSnapshotFiltered(FunctionFilter filter, List<FunctionDto> functionDtoList) {
        // Same once-per-call lookup as findAll, but there are no profile, element type or
        // session-change checks here.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return functionDtoList.stream()
                .filter(functionDto -> filter.accept(functionDto) && filterWithPublicationFilter(publishedItems, functionDto))
                .collect(Collectors.toList());
    }

    /**
     * The session query uses the filter's element type, its last-update date range, and its
     * included and excluded lowercased user names.
     */
    private Set<String> getPublishedSessionElements(FunctionFilter filter) {
        return sessionHelper.findPublishedSessionElements(new SimpleSessionFilter(filter.getMpElementType())
                .withDateFrom(filter.getLastUpdateFrom())
                .withDateTo(filter.getLastUpdateTo())
                .withPlusUsers(filter.getPlusLowercasedUserNames())
                .withMinusUsers(filter.getMinusLowercasedUserNames()));
    }

    /**
     * A null set lets every element through. An empty set rejects all, because no key can be found
     * in it.
     */
    private boolean filterWithPublicationFilter(Set<String> publishedItems, FunctionDto functionDto) {
        return publishedItems == null || publishedItems.contains(SessionHelper.key(functionDto));
    }

    /**
     * When only session changes are wanted, head elements are dropped; otherwise every element
     * passes.
     */
    private boolean filterWithSessionChangeFilter(FunctionFilter filter, FunctionDto functionDto) {
        return !filter.isOnlySessionChanged() || !functionDto.isHead();
    }

}
