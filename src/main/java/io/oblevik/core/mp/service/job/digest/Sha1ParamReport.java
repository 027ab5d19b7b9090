/*
 * Per-parameter tally of entries whose stored sha1 did or did not match the regenerated one. A
 * parameter counts as correct only while no incorrect entry was recorded, so a report with no
 * entries at all is correct.
 */
package io.oblevik.core.mp.service.job.digest;

public class Sha1ParamReport {
	
	private final int pid;
	
	private int correctEntries;
	private int incorrectEntires;
	
	public Sha1ParamReport( int pid ) {
		this.pid = pid;
	}
	
	public void foundCorrect() {
		correctEntries++;
	}

	public void foundIncorrect() {
		incorrectEntires++;
	}

	public int getCorrectEntries() { return correctEntries; }
	public int getIncorrectEntires() { return incorrectEntires; }
	
	public boolean isCorrect() {
		return incorrectEntires==0;
	}
	
	public boolean isIncorrect() {
		return !isCorrect();
	}

	public int getPid() { return pid; }
	
	
	@Override
	public String toString() {
		return "Sha1ParamReport[pid=" + pid + ", correct=" + correctEntries + ", incorrect=" + incorrectEntires + "]";
	}

}
