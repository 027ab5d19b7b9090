/*
 * Searches parameters in the perspective provider's in-memory parameter view. Each parameter is
 * tested by a predicate built from the profile match, the ParamFilter, an optional
 * published-session check and a session-change check. count and find share findAll, and find sorts
 * the result before getPage slices it. findAllByVersion filters a given region version's view with
 * only the filter and the publication check, then orders by name. findAllSlaves picks the slaves
 * of one master out of the profile's view.
 */
package io.oblevik.core.mp.service.search;

import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.dao.SessionHelper;
import io.oblevik.core.mp.dao.dto.SimpleSessionFilter;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.mp.service.parameter.ParameterOrderSorter;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Search implementation retrieving params from the in-memory views of the perspective provider.
 */
@Component
@AllArgsConstructor
public class ParamSearchServiceImpl extends AbstractInMemorySearch implements ParamSearchService {

    /**
     * These fields are not final, so setPerspectiveProvider can replace the view source after
     * construction; the Lombok constructor still fills both fields.
     */
    private PerspectiveProvider perspectiveProvider;
    private SessionHelper sessionHelper;

    @Override
    @LogExecutionTime
    public int count(ParamFilter filter, String profileCode) {
        // Filters the whole view only to count it, so the count matches what find pages over for
        // the same filter.
        List<ParameterDto> all = findAll(filter, profileCode);
        log.debug("leave count, cnt={}, filter={}", all.size(), filter);
        return all.size();
    }

    @Override
    @LogExecutionTime
    public List<ParameterDto> find(ParamFilter filter, Pageable page, String profileCode) {
        List<ParameterDto> all = findAll(filter, profileCode);

        Sort orders = page.getSort();
        if (orders.isUnsorted()) {
            // Unsorted pages fall back to the filter's parameter code comparator; otherwise
            // ParameterOrderSorter applies the requested orders before slicing.
            all.sort(filter.getParameterCodeComparator());
        } else {
            new ParameterOrderSorter(orders).sort(all);
        }
        List<ParameterDto> parametersPage = getPage(all, page);
        log.debug("leave find, size={}, filter={}", parametersPage.size(), filter);
        return parametersPage;
    }

    @Override
    @LogExecutionTime
    public List<ParameterDto> findAllByVersion(String profileCode, String regionCode, String version, ParamFilter filter) {
        List<ParameterDto> all = perspectiveProvider.getParameterViewByGivenProfileCode(regionCode, version, profileCode);
        List<ParameterDto> filtered = getSnapshotFiltered(filter, all);
        // Orders by name with a plain compareTo, so a parameter with a null name throws
        // NullPointerException here.
        filtered.sort(new ParameterByCodeComparator());
        log.debug("leave find, size={}, filter={}", filtered.size(), filter);
        return filtered;
    }

    @LogExecutionTime
    @Override
    public List<ParameterDto> findAllSlaves(String masterName, String profileCode) {
        List<ParameterDto> viewParameters = perspectiveProvider.getParameterView(profileCode);
        // A parameter qualifies only if it is flagged slave and its master name equals masterName
        // exactly. masterName must be non-null, because equals is called on it.
        List<ParameterDto> slaves = viewParameters
                .stream()
                .filter(parameterDto -> parameterDto.isSlave() && masterName.equals(parameterDto.getMasterName()))
                .collect(Collectors.toList());
        log.debug("leave findAllSlaves, size={}", slaves.size());
        return slaves;
    }

    private List<ParameterDto> findAll(ParamFilter filter, String profileCode) {
        // The published keys are fetched once per call; null skips the publication check for every
        // parameter.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return perspectiveProvider.getParameterView(profileCode, param -> matchesProfile(param, profileCode) && filter.accept(param) &&
                filterWithPublicationFilter(publishedItems, param) && filterWithSessionChangeFilter(filter, param));
    }

    private boolean matchesProfile(ParameterDto param, String profileCode) {
        // without a profile only profile-less params match; otherwise profile-less ones match as well
        if (profileCode == null) {
            return param.getProfileCode() == null;
        }
        return param.getProfileCode() == null || profileCode.equals(param.getProfileCode());
    }

    private List<ParameterDto> getSnapshotFiltered(ParamFilter filter, List<ParameterDto> parameterDtoList) {
        // Same once-per-call lookup as findAll; here neither the profile nor the session-change
        // check applies.
        Set<String> publishedItems = filter.isSessionControlled() ? getPublishedSessionElements(filter) : null;
        return parameterDtoList
                .stream()
                .filter(parameterDto -> filter.accept(parameterDto) && filterWithPublicationFilter(publishedItems, parameterDto))
                .collect(Collectors.toList());
    }

    private Set<String> getPublishedSessionElements(ParamFilter filter) {
        // The element type is always PARAMETER, whereas the function search takes it from its
        // filter.
        return sessionHelper.findPublishedSessionElements(new SimpleSessionFilter(MpElementType.PARAMETER)
                .withDateFrom(filter.getLastUpdateFrom())
                .withDateTo(filter.getLastUpdateTo())
                .withPlusUsers(filter.getPlusLowercasedUserNames())
                .withMinusUsers(filter.getMinusLowercasedUserNames()));
    }

    private boolean filterWithPublicationFilter(Set<String> publishedItems, ParameterDto parameterDto) {
        // A null set admits every parameter; an empty set admits none.
        return publishedItems == null || publishedItems.contains(SessionHelper.key(parameterDto));
    }

    private boolean filterWithSessionChangeFilter(ParamFilter filter, ParameterDto parameterDto) {
        // When only session changes are requested, head parameters are excluded.
        return !filter.isOnlySessionChanged() || !parameterDto.isHead();
    }

    /**
     * Replaces the view source that all later searches read.
     */
    public void setPerspectiveProvider(PerspectiveProvider perspectiveProvider) {
        this.perspectiveProvider = perspectiveProvider;
    }

    /**
     * Compares names with String.compareTo, so the order is case-sensitive. Example: "Zeta" sorts
     * before "alpha", because 'Z' (90) is less than 'a' (97).
     */
    private static final class ParameterByCodeComparator implements Comparator<ParameterDto> {

        @Override
        public int compare(ParameterDto o1, ParameterDto o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
