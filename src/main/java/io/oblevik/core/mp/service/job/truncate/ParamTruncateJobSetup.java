/*
 * Holds the state of one truncate cycle, shared by ParamTruncateService and ParamTruncateJob: the
 * fixed inputs (cycle time, open session ids, link owner ids, rules) and the lists the cycle fills
 * and drains. The service fills the candidate, archive and truncate lists during analysis and
 * selection. The removal loops then read the head of a truncate queue, remove its data, and move
 * it to the matching truncated list through the mark methods. The report methods render these
 * lists for logging.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.service.job.config.ParamTruncateRule;
import io.oblevik.core.mp.service.job.config.ParamTruncateRules;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Setup data bean for {@link ParamTruncateService} and
 * {@link ParamTruncateJob}. Collects all data for and from the truncate cycle.
 * 
 */
class ParamTruncateJobSetup {

    private final Date sysdate;
    private final Set<Integer> openSessions;
    private final Set<Integer> linkOwners;
    private final ParamTruncateRules rules;

    private final List<ParameterDto> toCandidate = new ArrayList<>();
    private final List<ParameterDto> toArchive = new ArrayList<>();
    /**
     * Used as a queue: the head is the parameter being processed and is removed only by the mark
     * methods, so repeated calls work on the same parameter until it is marked.
     */
    private final LinkedList<ParameterDto> toTruncate = new LinkedList<>();
    /**
     * Holds the external-storage subset of the parameters queued in toTruncate, so one parameter
     * can sit in both queues.
     */
    private final LinkedList<ParameterDto> toTruncateExt = new LinkedList<>();

    private final List<ParameterDto> truncated = new ArrayList<>();
    private final List<ParameterDto> truncatedExt = new ArrayList<>();

    ParamTruncateJobSetup(Date sysdate, Set<Integer> openSessions, Set<Integer> linkOwners, ParamTruncateRules rules) {
        super();
        this.sysdate = sysdate;
        this.openSessions = openSessions;
        this.linkOwners = linkOwners;
        this.rules = rules;
    }

    /**
     * Leaves rules null, so getRule must not be called on a setup built this way; both id sets are
     * empty and immutable.
     */
    ParamTruncateJobSetup(Date sysdate) {
        this(sysdate, Set.of(), Set.of(), null);
    }

    Set<Integer> getOpenSessions() {
        return openSessions;
    }

    Set<Integer> getLinkOwners() {
        return linkOwners;
    }

    Date getSysdate() {
        return sysdate;
    }

    ParamTruncateRule getRule(String paramCode) {
        return rules.getRule(paramCode);
    }

    void toCandidate(Collection<ParameterDto> params) {
        toCandidate.addAll(params);
    }

    void toArchive(Collection<ParameterDto> params) {
        toArchive.addAll(params);
    }

    void toTruncate(Collection<ParameterDto> params) {
        toTruncate.addAll(params);
    }

    void toTruncateExt(Collection<ParameterDto> params) {
        toTruncateExt.addAll(params);
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this setup.
     */
    List<ParameterDto> getToArchive() {
        return toArchive;
    }

    private List<ParameterDto> getToTruncate() {
        return toTruncate;
    }

    List<ParameterDto> getToTruncateExt() {
        return toTruncateExt;
    }

    boolean hasToArchive() {
        return !getToArchive().isEmpty();
    }

    boolean hasToTruncate() {
        return !getToTruncate().isEmpty();
    }

    boolean hasToTruncateExt() {
        return !getToTruncateExt().isEmpty();
    }

    /**
     * Returns null on an empty queue, whereas the mark methods call removeFirst, which throws
     * NoSuchElementException on an empty queue.
     */
    ParameterDto currentParamToTruncate() {
        return hasToTruncate() ? toTruncate.getFirst() : null;
    }

    ParameterDto currentParamToTruncateExt() {
        return hasToTruncateExt() ? toTruncateExt.getFirst() : null;
    }

    /**
     * Call only after the current head's data is removed; it moves exactly that parameter to the
     * done list.
     */
    void markCurrentParamExtTruncated() {
        truncatedExt.add(toTruncateExt.removeFirst());
    }

    void markCurrentParamTruncated() {
        truncated.add(toTruncate.removeFirst());
    }

    // ----------------------------------------------------------------------------
    // REPORTING
    // ----------------------------------------------------------------------------

    String getSetupReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        line(sb, "truncate job - setup report:", Separator.DEFAULT.getValue());
        line(sb, "sysdate        : ", DateUtil.printTimestamp(sysdate));
        line(sb, "open sessions  : ", openSessions);
        line(sb, "truncate rules : ", rules);
        line(sb, hr);
        return sb.toString();
    }

    /**
     * Candidates are all parameters any rule matched; the archive list is the subset whose rule
     * asks for archiving.
     */
    String getAnylyzeReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        line(sb, "truncate job - analyze report:", Separator.DEFAULT.getValue());
        line(sb, "found total " + toCandidate.size() + " candidates:" + Printer.print(toCandidate, "candidates"));
        line(sb, "found total " + toArchive.size() + " to archive:" + Printer.print(toArchive, "to archive"));

        line(sb, hr);
        return sb.toString();
    }

    String getWorkReport() {
        String hr = StringUtils.repeat('=', 40);
        StringBuilder sb = new StringBuilder(512);
        line(sb, hr);
        line(sb, "truncate job - work report:", Separator.DEFAULT.getValue());
        // This section prints the toArchive list as collected during analysis.
        line(sb, Printer.print(toArchive, "archived params"));
        line(sb, Printer.print(truncatedExt, "truncated params ES"));
        line(sb, Printer.print(truncated, "truncated params"));
        line(sb, hr);
        return sb.toString();
    }

    /**
     * Appends every argument in order and ends with the default separator; headers pass the
     * separator as a second argument, which leaves an empty line after them.
     */
    private void line(StringBuilder sb, Object... texts) {
        for (Object obj : texts)
            sb.append(obj);
        sb.append(Separator.DEFAULT.getValue());
    }

}
