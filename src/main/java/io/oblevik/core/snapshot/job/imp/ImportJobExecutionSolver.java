/*
 * Collects import jobs into lists keyed by a fixed priority that depends on the snapshot element
 * type. Tags get 1, profiles 2, functions, flows, params and domains 3, and tests and test
 * packages 4. addJob fills the per-priority lists, which getJobs and getMaxJobsCount both read.
 * Each getJobs call builds a new queue of holders from the current lists, and the queue releases
 * lower numbers first.
 */
package io.oblevik.core.snapshot.job.imp;

import io.oblevik.core.snapshot.SnapshotElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

public class ImportJobExecutionSolver {

    private static final Map<SnapshotElement, Integer> elementToPriorityMapping = new EnumMap<>(SnapshotElement.class);

    static {
        elementToPriorityMapping.put(SnapshotElement.TAG, 1);
        elementToPriorityMapping.put(SnapshotElement.PROFILE, 2);
        elementToPriorityMapping.put(SnapshotElement.FUNCTION, 3);
        elementToPriorityMapping.put(SnapshotElement.FLOW, 3);
        elementToPriorityMapping.put(SnapshotElement.PARAM, 3);
        elementToPriorityMapping.put(SnapshotElement.DOMAIN, 3);
        elementToPriorityMapping.put(SnapshotElement.TEST, 4);
        elementToPriorityMapping.put(SnapshotElement.TEST_PACKAGE, 4);
    }

    private final Map<Integer, Collection<ImportJob>> priorityToJobMapping;

    public ImportJobExecutionSolver() {
        this.priorityToJobMapping = new HashMap<>();
    }

    public void addJob(SnapshotElement element, ImportJob job) {
        Integer jobPriority = elementToPriorityMapping.get(element);
        // Jobs whose elements share a priority go into one list; for example, a FLOW job and a
        // PARAM job both land under 3.
        Collection<ImportJob> importJobs = priorityToJobMapping.computeIfAbsent(jobPriority, k -> new ArrayList<>());
        importJobs.add(job);
    }

    public Queue<SnapshotPriorityJobHolder> getJobs() {
        return createPriorityQueue();
    }

    private Queue<SnapshotPriorityJobHolder> createPriorityQueue() {
        Queue<SnapshotPriorityJobHolder> queue = new PriorityQueue<>();
        for (Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
            queue.add(new SnapshotPriorityJobHolder(entry.getKey(), entry.getValue()));
        }
        return queue;
    }

    /**
     * Returns the size of the largest priority group; for example, groups of 1, 4 and 2 jobs give
     * 4, and no jobs at all give 0.
     */
    public int getMaxJobsCount() {
        int count = 0;
        for(Map.Entry<Integer, Collection<ImportJob>> entry : priorityToJobMapping.entrySet()) {
            count = Math.max(count, entry.getValue().size());
        }
        return count;
    }
}
