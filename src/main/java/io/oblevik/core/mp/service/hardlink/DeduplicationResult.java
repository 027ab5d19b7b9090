/*
 * Accumulates the outcome of one deduplication run: a status, the merged groups, and totals summed
 * from each group's counters.
 */
package io.oblevik.core.mp.service.hardlink;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class DeduplicationResult {	

	private final List<DeduplicationGroup> groups = new ArrayList<>();
	private final JobStatus status;
	
	public int parametersLinked;
	public int entriesDeduplicated;
	
	public DeduplicationResult(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * The no-argument form marks a run that actually merged groups.
	 */
	public DeduplicationResult() {
		this(JobStatus.PROCESSED);
	}
	
	/**
	 * Call this after the group's merge, so its counters already hold the links made.
	 */
	public void groupDeduplicated(DeduplicationGroup group) {
		groups.add(group);
		parametersLinked += group.getNumberOfParamsDeduplicated();
		entriesDeduplicated += group.getNumberOfEntriesDeduplicated();
	}
	
    public static DeduplicationResult failed() {
    	return new DeduplicationResult(JobStatus.FAILED);
    }
    
    public static DeduplicationResult skipped() {
    	return new DeduplicationResult(JobStatus.SKIPPED);
    }
    
    public static DeduplicationResult aborted() {
    	return new DeduplicationResult(JobStatus.ABORTED);
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("DeduplicationResult[");
        buf.append("status:").append(status);
        
        // Only a processed run reports counts; the other statuses never add groups.
        if (status == JobStatus.PROCESSED) {
	        buf.append(", linked params: ").append(parametersLinked);
	        buf.append(", entries deduplicated: ").append(entriesDeduplicated);
        }
        
        buf.append(']');
        return buf.toString();
    }

}
