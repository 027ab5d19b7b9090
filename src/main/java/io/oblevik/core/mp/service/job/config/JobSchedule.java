package io.oblevik.core.mp.service.job.config;

import io.oblevik.core.mp.service.job.JobWindow;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Generated;

public class JobSchedule {

	private final String jobName;
	private final List<JobWindow> windows;
	
	private boolean sorted;
	
	public JobSchedule( String jobName ) {
		this( jobName, new ArrayList<JobWindow>() );
	}

	private JobSchedule( String jobName, List<JobWindow> windows ) {
		this.jobName = jobName;
		this.windows = windows;
	}

	public void addJobWindow( JobWindow w ) {
		windows.add( w );
		sorted = false;
	}
	
	public void addAll( Collection<JobWindow> coll ) {
		windows.addAll( coll );
		sorted = false;
	}
	
	public List<JobWindow> getWindows() {
		if ( sorted==false ) {
			sort();
		}
		return windows;
	}
	
	public boolean contains( Date date ) {
		for ( JobWindow window : getWindows() ) {
			if ( window.contains(date) ) {
				return true;
			}
		}
		return false;
	}
	
	private void sort() {
		windows.sort( (o1, o2)->{
			int daydiff = o1.getDay().getValue() - o2.getDay().getValue();
			return daydiff!=0 ? daydiff : (int) ( o1.getOffsetFromMillis() - o2.getOffsetFromMillis() );
		});
		sorted = true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder( "JobSchedule[" );
		sb.append( " jobName=" ).append( jobName );
		for ( JobWindow window : getWindows() ) {
			line( sb, Separator.DEFAULT.getValue(), window );
		}
		line( sb, Separator.DEFAULT.getValue(), "]" );
		return sb.toString();
	}
	
	private void line( StringBuilder sb, Object... texts ) {
		for ( Object obj : texts ) {
			sb.append( obj );
		}
		sb.append( Separator.DEFAULT.getValue() );
	}

	@Override
	public int hashCode() {
		return jobName.hashCode() * 31 + getWindows().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if ( this==o ) return true;
		if ( !(o instanceof JobSchedule) ) return false;
		JobSchedule that = (JobSchedule) o;
		return Objects.equals( jobName, that.jobName ) && 
				Objects.equals( getWindows(), that.getWindows() );
	}
	
	// GETTERS
	
	@Generated public String getJobName() { return jobName; }
}
