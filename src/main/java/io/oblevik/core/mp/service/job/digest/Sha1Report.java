/*
 * Collects per-parameter results of a digest check and turns them into totals and a text report.
 * Callers get a per-parameter report from getParamReport, which creates one per id on first
 * request and returns the same object afterwards. makeSummary recomputes the four totals from all
 * stored reports. summary and printSummary both call makeSummary first, so their numbers reflect
 * the reports at the moment of the call.
 */
package io.oblevik.core.mp.service.job.digest;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Sha1Report {

	private static final int STR_INITIAL_CAPACITY = 0x200; // 512
	private static final int STR_HR_LENGTH = 40;
	
	/**
	 * Keyed by parameter id and filled only through getParamReport.
	 */
	private final Map<Integer, Sha1ParamReport> paramReports = new HashMap<>();
	/**
	 * The four totals are meaningful only after makeSummary, which overwrites them on every call.
	 */
	private int correctParamsCount;
	private int correctEntriesCount;
	private int incorrectParamsCount;
	private int incorrectEntriesCount;

	/**
	 * Repeated calls with the same pid share one report. For example, two calls with pid 7 update
	 * the same object, so its counts accumulate.
	 */
	public Sha1ParamReport getParamReport(final int pid) {
		Sha1ParamReport r = paramReports.get(pid);
		if (r == null) {
			r = new Sha1ParamReport(pid);
			paramReports.put(pid, r);
		}
		return r;
	}

	/**
	 * The totals are fields, so they are zeroed first; without the reset, a second call would
	 * double every count. Entry counts are summed from every report, while each parameter adds to
	 * exactly one of the two parameter counts, depending only on isCorrect.
	 */
	public void makeSummary() {
		correctParamsCount = 0;
		correctEntriesCount = 0;
		incorrectParamsCount = 0;
		incorrectEntriesCount = 0;
		for (Sha1ParamReport pr : paramReports.values()) {
			correctEntriesCount += pr.getCorrectEntries();
			incorrectEntriesCount += pr.getIncorrectEntires();
			if (pr.isCorrect())
				correctParamsCount++;
			else
				incorrectParamsCount++;
		}
	}

	public String printSummary() {
		return printSummary(false, true);
	}

	public Summary summary() {
		makeSummary();
		return new Summary(correctParamsCount, correctEntriesCount, incorrectParamsCount, incorrectEntriesCount);
	}
	
	/**
	 * Gives the same text as printSummary(): the header, the counts and the list of incorrect
	 * parameters, without the list of correct ones.
	 */
	public String printRepairSummary() {
		return printSummary(false, true);
	}

	@Override
	public String toString() {
		return printSummary();
	}

	/**
	 * The flags choose which parameter lists follow the counts. For example, (false, true) prints
	 * the framed header, the four counts, a blank line, then only the incorrect list. The totals
	 * are refreshed before anything is written.
	 */
	public String printSummary(final boolean correct, final boolean incorrect) {
		makeSummary();
		String hr = StringUtils.repeat('=', STR_HR_LENGTH);
		StringBuilder sb = new StringBuilder(STR_INITIAL_CAPACITY);
		line(sb);
		line(sb, hr);
		line(sb, "sha1 check job report:", Separator.DEFAULT.getValue());
		line(sb, "  correct params  : ", correctParamsCount);
		line(sb, "incorrect params  : ", incorrectParamsCount);
		line(sb, "  correct entries : ", correctEntriesCount);
		line(sb, "incorrect entries : ", incorrectEntriesCount);
		line(sb);
		if (correct) {
			line(sb, Printer.print(filterParams(true), "correct parameters"));
		}
		if (incorrect) {
			line(sb, Printer.print(filterParams(false), "incorrect parameters"));
		}
		line(sb, hr);
		return sb.toString();
	}

	/**
	 * Correct reports are chosen by isCorrect and incorrect ones by isIncorrect. A report is
	 * listed here only when the matching method returns true.
	 */
	private Collection<Sha1ParamReport> filterParams(final boolean correct) {
		Collection<Sha1ParamReport> report = new ArrayList<>();
		for (Sha1ParamReport r : paramReports.values()) {
			if ((correct && r.isCorrect()) || (!correct && r.isIncorrect()))
				report.add(r);
		}
		return report;
	}

	/**
	 * Appends each value's string form and then one separator, so calling it with no values adds
	 * an empty line.
	 */
	private void line(final StringBuilder sb, Object... texts) {
		for (Object obj : texts) {
			sb.append(obj);
		}
		sb.append(Separator.DEFAULT.getValue()); // add new line
	}
	
	/**
	 * Immutable snapshot of the four totals, returned by summary().
	 */
	public static record Summary(int correctParamsCount, int correctEntriesCount, int incorrectParamsCount, int incorrectEntriesCount) {}
	
}
