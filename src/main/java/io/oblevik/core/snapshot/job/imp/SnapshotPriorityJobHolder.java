/*
 * Holds a priority and its own copy of a job collection, and orders holders by ascending priority
 * so that a PriorityQueue releases 1 first.
 */
package io.oblevik.core.snapshot.job.imp;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class SnapshotPriorityJobHolder implements Comparable<SnapshotPriorityJobHolder>{

    private final int priority;

    private final Collection<ImportJob> jobs = new ArrayList<>();

    public SnapshotPriorityJobHolder(int priority, Collection<ImportJob> jobs) {
        this.priority = priority;
        this.jobs.addAll(jobs);
    }

    @Override
    public int compareTo(SnapshotPriorityJobHolder o) {
        // For example, priority 1 compared with 3 gives -2, so 1 sorts first.
        return priority - o.getPriority();
    }
}
