/*
 * Chooses which parameters of a group should be archived. findParamsToArchive groups the
 * parameters by region version id, treating null as 0, and runs selectToRemove on each group.
 * selectToRemove drops untouchable parameters (heads, those in open sessions, and link owners),
 * sorts the rest newest first, and keeps the first minTail. After that, a parameter is chosen when
 * its rank exceeds maxTail or its last update is before threshold. threshold is fixed at
 * construction, either from a millisecond interval or from the rule's interval.
 */
package io.oblevik.core.mp.service.job.truncate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.service.job.config.ParamTruncateRule;
import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ParamTruncateHelper {

    private final ParameterGroup group;
    private final int minTail;
    private final int maxTail;
    private final Set<Integer> openSessions;
    private final Set<Integer> linkOwners;

    private final Date threshold;

    public ParamTruncateHelper(
            final ParameterGroup group,
            final Date sysdate,
            final int minTail,
            final int maxTail,
            final long maxIntervalMillis,
            final Set<Integer> openSessions,
            final Set<Integer> linkOwners) {
        this.group = group;
        this.minTail = minTail;
        this.maxTail = maxTail;
        this.openSessions = openSessions;
        this.linkOwners = linkOwners;
        // For example, a sysdate of 10:00 with maxIntervalMillis 3600000 gives a threshold of
        // 09:00.
        threshold = new Date(sysdate.getTime() - maxIntervalMillis);
    }

    public ParamTruncateHelper(
            final ParameterGroup group,
            final Date sysdate,
            final int minTail,
            final int maxTail,
            final long maxIntervalMillis,
            final Set<Integer> openSessions) {
        // No parameter is treated as a link owner with this constructor.
        this(group, sysdate, minTail, maxTail, maxIntervalMillis, openSessions, Set.of());
    }

    public ParamTruncateHelper(
            final ParameterGroup group,
            final Date sysdate,
            final ParamTruncateRule rule,
            final Set<Integer> openSessions,
            final Set<Integer> linkOwners) {
        this.group = group;
        this.openSessions = openSessions;
        this.linkOwners = linkOwners;
        minTail = rule.getMinTail();
        maxTail = rule.getMaxTail();
        threshold = rule.getMaxInterval().before(sysdate);
    }

    public List<ParameterDto> findParamsToArchive() {
        final List<ParameterDto> list = new LinkedList<>();
        final Multimap<Integer, ParameterDto> multimap = HashMultimap.create();
        for (final ParameterDto p : group.getAll()) {
            // Parameters without a region version share key 0.
            final int rvid = (p.getRegionVersionId() != null) ? p.getRegionVersionId() : 0;
            multimap.put(rvid, p);
        }
        for (final int rvid : multimap.keySet()) {
            final Collection<ParameterDto> rvParams = multimap.get(rvid);
            // Copied into a plain list so that selection works on its own list rather than on the
            // multimap's view.
            final List<ParameterDto> toRemove = selectToRemove(new ArrayList<>(rvParams));
            list.addAll(toRemove);
        }
        return list;
    }

    public List<ParameterDto> selectToRemove(final List<ParameterDto> rvParams) {
        final List<ParameterDto> result = new LinkedList<>();
        assertAllHaveTheSameVersion(rvParams);
        final List<ParameterDto> candidates = rejectUntouchable(rvParams);
        // When there are minTail candidates or fewer, nothing is selected, because shouldRemove
        // could never pass its first test.
        if (candidates.size() > minTail) {
            sortCandidates(candidates);
            int position = 0;
            for (final ParameterDto p : candidates) {
                position++;
                if (shouldRemove(p, position)) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /**
     * Ranks are 1-based over the newest-first list. For example, with minTail 2, maxTail 5 and
     * seven candidates, ranks 1–2 are kept, ranks 3–5 are chosen only if older than threshold, and
     * ranks 6–7 are always chosen.
     */
    private boolean shouldRemove(final ParameterDto p, final int position) {
        return position > minTail && (position > maxTail || p.getLastUpdate().before(threshold));

    }

    private void assertAllHaveTheSameVersion(final List<ParameterDto> params) {
        if (params.isEmpty()) {
            return;
        }
        // The first parameter's version is the reference. Comparing with Objects.equals treats two
        // nulls as equal, but a null does not equal 0.
        final Integer rvid = params.get(0).getRegionVersionId();
        for (final ParameterDto p : params) {
            if (!Objects.equals(p.getRegionVersionId(), rvid)) {
                throw new OblevikIllegalStateException(
                        "assertion failed: all params in truncate job have to belong to the same version");
            }
        }
    }

    private List<ParameterDto> rejectUntouchable(final Collection<ParameterDto> params) {
        final List<ParameterDto> candidates = new ArrayList<>();
        for (final ParameterDto p : params) {
            // A parameter is a candidate only if it is not a head, its session is not open and it
            // owns no links.
            if (!p.isHead() && !openSessions.contains(p.getSessionId()) && !isLinkOwner(p)) {
                candidates.add(p);
            }
        }
        return candidates;
    }

    private boolean isLinkOwner(final ParameterDto p) {
        return linkOwners.contains(p.getId());
    }

    private void sortCandidates(final List<ParameterDto> candidates) {
        // Comparing p2 with p1 sorts in descending order, so rank 1 is the most recently updated
        // parameter.
        candidates.sort((p1, p2) -> p2.getLastUpdate().compareTo(p1.getLastUpdate()));
    }

}
