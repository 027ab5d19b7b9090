/*
 * Keeps one JobSchedule per job name in a hash map and renders the whole set as a framed text
 * block. A lookup through get creates and registers an empty schedule for an unknown name, so a
 * caller that must not grow the map should test hasJob first. print walks the map's values in no
 * set order and asks each schedule for its windows, which come back sorted.
 */
package io.oblevik.core.mp.service.job.config;

import io.oblevik.core.mp.service.job.JobWindow;
import io.oblevik.runtime.engine.util.Separator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class JobsConfiguration {

	private final Map<String, JobSchedule> jobMap = new HashMap<>();

	public void add( JobSchedule schedule ) {
		// A second schedule with the same job name replaces the earlier one.
		jobMap.put( schedule.getJobName(), schedule );
	}

	public JobSchedule get( String jobName ) {
		JobSchedule schedule = jobMap.get( jobName );
		if ( schedule==null ) {
			schedule = new JobSchedule(jobName);
			add( schedule );
		}
		return schedule;
	}

	public boolean hasJob( String jobName ) {
		return jobMap.containsKey( jobName );
	}
	
	@Override
	public int hashCode() {
		return jobMap.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JobsConfiguration && jobMap.equals( ((JobsConfiguration)o).jobMap );
	}

	@Override
	public String toString() {
		return print();
	}
	
	public String print() {
		String hr = StringUtils.repeat('=', 40); 
		StringBuilder sb = new StringBuilder();
		line( sb, hr );
		line( sb, "jobs configuration:" );
		for ( JobSchedule schedule : jobMap.values() ) {
			line( sb );
			line( sb, "job name : ", schedule.getJobName() );
			for ( JobWindow window : schedule.getWindows() ) {
				line( sb, "  * ", window );
			}
		}
		line( sb, hr );
		return sb.toString();
	}
	
	private void line( StringBuilder sb, Object... texts ) {
		for ( Object obj : texts ) {
			sb.append( obj );
		}
		sb.append( Separator.DEFAULT.getValue() );
	}
}
