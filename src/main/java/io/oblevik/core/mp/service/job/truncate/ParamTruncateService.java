/*
 * Carries out each step of a truncate cycle on a shared ParamTruncateJobSetup. analyze captures
 * the cycle time, open work session ids, link owners and rules, then checks every code group
 * against its rule to collect archive candidates. archive hands those candidates to ParamArchiver.
 * findToTruncate asks ParamRemover for removable parameters and queues them, plus the subset with
 * external storage. The job then calls the two truncate methods repeatedly, each handling the head
 * of its queue.
 */
package io.oblevik.core.mp.service.job.truncate;

import io.oblevik.core.domain.mp.worksession.WorkSessionJPA;
import io.oblevik.core.domain.mp.worksession.WorkSessionStatus;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.dao.WorkSessionDao;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.service.job.config.ParamTruncateRule;
import io.oblevik.core.mp.service.job.config.ParamTruncateRules;
import io.oblevik.core.system.SystemFacade;
import io.oblevik.runtime.engine.util.Printer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to execute the truncate logic. Analyzes candidates, archives if
 * required and removes old data from MP base, in batches. Loops over all
 * {@link ParameterGroup paramGroups} and executes
 * {@link ParamTruncateHelper#findParamsToArchive() detection logic} for specific
 * {@link ParamTruncateRule rules}.
 * 
 */
@Slf4j
@Service
public class ParamTruncateService {

    /**
     * Maximum entries removed per call; a removal count below it means the parameter has no
     * entries left.
     */
    private static final int DELETE_BATCH_SIZE = 300;

    @Autowired
    private ParamCacheManager paramCacheManager;

    @Autowired
    private WorkSessionDao workSessionDao;

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;

    @Autowired
    private SystemFacade facade;

    /**
     * Lombok adds a setter, so the remover can be replaced after injection.
     */
    @Setter
    @Autowired
    private ParamRemover remover;

    @Autowired
    private ParamArchiver archiver;

    ParamTruncateJobSetup analyze() {
        // Taken once, so every group in this cycle and the later removal search use the same
        // cut-off time.
        Date sysdate = new Date();
        Set<Integer> open = getOpenSessionIds();
        Set<Integer> linkOwners = parameterJdbcDao.getLinkOwners();
        ParamTruncateRules rules = facade.getParamTruncateConfiguration();
        ParamTruncateJobSetup setup = new ParamTruncateJobSetup(sysdate, open, linkOwners, rules);
        log.info("preparing to analyze with setup: \n{}", setup.getSetupReport());

        List<ParameterGroup> groups = getAllGroups();
        log.info("found {} code groups", groups.size());
        for (ParameterGroup group : groups)
            checkParameterGroup(group, setup);
        log.info("leave analyze - setup report: \n{}", setup.getAnylyzeReport());
        return setup;
    }

    void archive(ParamTruncateJobSetup setup) {
        if (setup.hasToArchive())
            archiver.archive(setup);
    }

    void findToTruncate(ParamTruncateJobSetup setup) {
        // The removal list comes from ParamRemover and is not derived from the archive candidates
        // found in analyze.
        List<ParameterDto> toRemove = remover.findToRemove(setup.getSysdate());
        log.info("found {} params to remove", toRemove.size());
        setup.toTruncate(toRemove);

        List<ParameterDto> toTruncateExt = filterToRemoveExt(toRemove);
        log.info("found {} params with external values to remove", toTruncateExt.size());
        setup.toTruncateExt(toTruncateExt);
    }

    private List<ParameterDto> filterToRemoveExt(List<ParameterDto> toRemove) {
        List<ParameterDto> list = new ArrayList<>();
        for (ParameterDto parameterDto : toRemove)
            if (parameterDto.hasExternalStorage())
                list.add(parameterDto);
        return list;
    }

    /**
     * Requires a non-empty truncate queue, since the head is dereferenced. With 650 entries, calls
     * remove 300, 300, then 50; the third count is below 300, so the parameter is dequeued and
     * removeEmptyParam deletes it. With exactly 600 entries, a third call removes 0 and finishes
     * the same way.
     */
    void truncateNextBatch(ParamTruncateJobSetup setup) {
        int batchSize = DELETE_BATCH_SIZE;
        ParameterDto p = setup.currentParamToTruncate();
        int pid = p.getId();
        int cnt = remover.removeEntries(pid, DELETE_BATCH_SIZE);
        log.debug("removed {} entries from pid={}", cnt, pid);
        if (cnt < batchSize) {
            setup.markCurrentParamTruncated();
            remover.removeEmptyParam(pid);
        }
    }

    void truncateParametersExternalStorageValues(ParamTruncateJobSetup setup) {
        ParameterDto param = setup.currentParamToTruncateExt();
        // Each parameter gets a single removeExternalEntries call and is marked done afterwards,
        // whatever that call removed.
        if (param != null) {
            remover.removeExternalEntries(param, DELETE_BATCH_SIZE);
            setup.markCurrentParamExtTruncated();
        }
    }

    private void checkParameterGroup(ParameterGroup group, ParamTruncateJobSetup setup) {
        String code = group.getCode();
        Date sysdate = setup.getSysdate();
        Set<Integer> openSessions = setup.getOpenSessions();
        Set<Integer> linkOwners = setup.getLinkOwners();
        ParamTruncateRule rule = setup.getRule(code);

        // Groups without a rule are skipped and add nothing to the setup.
        if (rule == null) {
            log.trace("no rule found for: {}", code);
            return;
        }
        log.trace("checking {} with rule:  {}", code, rule);

        ParamTruncateHelper helper = new ParamTruncateHelper(group, sysdate, rule, openSessions, linkOwners);
        List<ParameterDto> candidates = helper.findParamsToArchive();

        if (!candidates.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace("archiving group: {}", group);
                log.trace("{}", Printer.print(candidates, "params qualified to archive"));
            }
            // Every match is recorded as a candidate for reporting; only rules with archiving
            // enabled also queue it for the archiver.
            setup.toCandidate(candidates);
            if (rule.isArchive())
                setup.toArchive(candidates);
        }
    }

    private List<ParameterGroup> getAllGroups() {
        List<ParameterGroup> groups = paramCacheManager.getCodeGroups();
        // Sorts the list returned by the cache manager in place, by code ignoring case, so groups
        // are checked in a stable order.
        groups.sort((o1, o2) -> o1.getCode().compareToIgnoreCase(o2.getCode()));
        return groups;
    }

    private Set<Integer> getOpenSessionIds() {
        List<WorkSessionJPA> open = workSessionDao.getWorkSessions(WorkSessionStatus.OPEN);
        Set<Integer> set = new HashSet<>();
        // The set keeps each session id once even if the DAO returns duplicates.
        for (WorkSessionJPA ws : open)
            set.add(ws.getId());
        return set;
    }

}
