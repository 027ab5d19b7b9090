/*
 * Manages the lifecycle of parameters and functions: making a temporary archived non-head copy of
 * a parameter, activating that copy under its final code inside a work session, publishing it as
 * head, and archiving or detaching entries. Head status is the main guard: cell, row, definition
 * and profile edits and deletes reject head objects, and detaching from head requires one. Row and
 * cell edits share one path: get the parameter DTO from ParamCacheManager, assert it is not head,
 * write through a DAO, bump the last-update mark over JDBC, then invalidate the cached index.
 * Several operations run inside a work session bound by WorkSessionBinder, either passed in or
 * fetched from WorkSessionService.
 */
package io.oblevik.core.mp.service;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.exception.MissingFunctionException;
import io.oblevik.core.mp.api.exception.MissingLevelException;
import io.oblevik.core.mp.api.exception.MissingParameterException;
import io.oblevik.core.mp.dao.FunctionRepository;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.dao.ParameterMatrixDao;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.dao.common.CommonDao;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.helper.ParameterSynchronizer;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerator;
import io.oblevik.core.mp.idgenerator.SequenceStyleGenerators;
import io.oblevik.core.mp.idgenerator.Sequences;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.manager.ParameterGroup;
import io.oblevik.core.mp.service.aimodelsource.AiModelSourceService;
import io.oblevik.core.mp.service.converter.ParameterConverter;
import io.oblevik.core.mp.service.converter.TagConverter;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.mp.service.helper.ParamSha1;
import io.oblevik.core.mp.service.job.digest.ParamSha1Service;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.worksession.WorkSessionBinder;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.core.utils.DateUtil;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.helper.MpHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("mpCrudService2")
@Slf4j
public class MpCrudService2Impl implements MpCrudService2, ApplicationContextAware {
    /**
     * Used in internalAddRows to bring each incoming row to the parameter's level count before it
     * becomes an entry.
     */
    private final MpHelper helper = new MpHelper();

    @Autowired
    private ParameterJdbcDao parameterJdbcDao;
    @Autowired
    private ParameterRepository parameterRepository;
    @Autowired
    private ParameterEntryRepository parameterEntryRepository;
    @Autowired
    private ParameterConverter parameterConverter;
    @Autowired
    private ParameterMatrixDao parameterMatrixDao;
    @Autowired
    private ParameterConverter paramConverter;
    @Autowired
    private ParameterSynchronizer parameterSynchronizer;
    @Autowired
    private AiModelSourceService aiModelSourceService;
    @Autowired
    private WorkSessionService workSessionService;
    @Autowired
    private FunctionRepository functionRepository;
    @Autowired
    private ParamCacheManager paramCacheManager;
    @Autowired
    private ParameterMatrixDao matrixDao;
    @Autowired
    private CommonDao commonDao;
    @Autowired
    private PerspectiveProvider perspectiveProvider;
    @Autowired
    private RegionVersionDao regionVersionDao;
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private WorkSessionBinder sessionBinder;
    @Autowired
    private DomainProfileService profileService;
    @Autowired
    private TagService tagService;
    @Autowired
    private ParamSha1Service sha1Service;
    private final TagConverter tagConverter = new TagConverter();

    /**
     * Resolved once in the constructor from the PARAMETER_ENTRY sequence; importEntries draws one
     * id from it per entry.
     */
    private final SequenceStyleGenerator paramEntrySequenceStyleGenerator;
    /**
     * Filled in by setApplicationContext; RegionService is fetched from it at call time in
     * setPreviousRegionVersionWithBoundedSession.
     */
    private ApplicationContext applicationContext;

    @Autowired
    public MpCrudService2Impl(SequenceStyleGenerators sequenceStyleGenerators) {
        this.paramEntrySequenceStyleGenerator = sequenceStyleGenerators.get(Sequences.PARAMETER_ENTRY);
    }

    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto param, String currentProfileCode) {
        // Delegates with region sync off and the default-tags flag false.
        return createTempParameter(param, false, currentProfileCode, false);
    }

    /**
     * Converts the DTO to a new entity and marks it non-head and archived. It names it with a temp
     * code, sets the profile and optionally the previous region version, saves it, converts it
     * back and copies any AI model source. A source code "rates" becomes
     * "_temp_<yyyyMMdd.HHmmss.SSS>_rates", so the copy does not take the source's name.
     */
    @Override
    @Transactional
    public ParameterDto createTempParameter(ParameterDto sourceParameter, boolean syncRegion, String currentProfileCode,
            final boolean setDefaultTags) {
        Parameter tempParameter = parameterConverter.toModel(sourceParameter);
        tempParameter.setHead(false);
        tempParameter.setArchive(true);
        tempParameter.setName(createTempCode(sourceParameter.getCode()));
        tempParameter.touch();

        // getReference gives a proxy keyed by the profile code without loading it; a blank or null
        // code keeps whatever profile the converter set.
        if (StringUtils.isNotBlank(currentProfileCode)) {
            tempParameter.setProfile(entityManager.getReference(DomainProfile.class, currentProfileCode));
        }

        // Runs after the profile is set because applyRegionVersion may replace that profile with
        // the region's own profile.
        if (syncRegion) {
            setPreviousRegionVersion(sourceParameter.getCode(), tempParameter, currentProfileCode);
        }

        // The saved entity is what gets converted, so the returned DTO reflects the persisted
        // state.
        tempParameter = parameterRepository.save(tempParameter);
        ParameterDto tempParameterDto = paramConverter.toDto(tempParameter);

        // Must follow the save: the source id finds the AI model source and the saved temp DTO
        // becomes its new owner.
        copyAiModelSource(sourceParameter, tempParameterDto);
        return tempParameterDto;
    }

    private void setPreviousRegionVersion(final String newParamCode, final Parameter paramJPA,
            final String currentProfileCode) {
        // The lookup runs as a lambda through executeWithBoundSession with flag false; the final
        // arguments are captured by the lambda.
        sessionBinder.executeWithBoundSession(false,
                () -> setPreviousRegionVersionWithBoundedSession(newParamCode, paramJPA, currentProfileCode));
    }

    private void setPreviousRegionVersionWithBoundedSession(final String newParamCode, final Parameter paramJPA,
            final String currentProfileCode) {
        //setup previous region version of new parameter
        ParameterDto existingParameter = perspectiveProvider.getParameter(newParamCode, currentProfileCode);
        if (existingParameter != null) {
            applyRegionVersion(paramJPA, existingParameter.getRegionVersion());
        }

        // Second step, which overrides the first when it applies: a match in any region with a
        // region set and a non-null profile code yields that region's version for the current
        // profile.
        existingParameter = perspectiveProvider.getParameterInAnyRegion(newParamCode, true, currentProfileCode);
        if (existingParameter != null && existingParameter.getRegion() != null && currentProfileCode != null) {
            RegionVersionDto version =
                    applicationContext.getBean(RegionService.class).findVersionForCurrentProfileBy(
                            existingParameter.getRegion().getCode(), currentProfileCode);
            applyRegionVersion(paramJPA, version);
        }
    }

    /**
     * A null version clears the region version but leaves the profile; otherwise the entity is
     * loaded by id and the profile is taken from its region, overriding any profile set earlier.
     */
    private void applyRegionVersion(final Parameter paramJPA, final RegionVersionDto rv) {
        if (rv == null) {
            paramJPA.setRegionVersion(null);
        } else {
            RegionVersion rvEntity = getRegionVersionById(rv);
            paramJPA.setRegionVersion(rvEntity);
            paramJPA.setProfile(rvEntity.getRegion().getProfile());
        }
    }

    private RegionVersion getRegionVersionById(RegionVersionDto rv) {
        // An id with no stored region version ends the call with IllegalStateException.
        return regionVersionDao.findById(rv.getId()).orElseThrow(() -> new IllegalStateException(""));
    }

    private void copyAiModelSource(ParameterDto srcParam, ParameterDto tempParameter) {
        // Only sources flagged as AI model sources are checked; the new DTO keeps file name,
        // upload date and model but points at the temp parameter, and an absent source changes
        // nothing.
        if (srcParam.isAiModelSource()) {
            aiModelSourceService.getAiModelSource(srcParam.getId())
                    .map(aiModelSource -> new AiModelSourceDto(tempParameter, aiModelSource.fileName(),
                            aiModelSource.uploadDate(), aiModelSource.model())).ifPresent(aiModelSourceService::updateAiModelSource);
        }
    }

    @Override
    public void importEntries(ParameterDto param, List<ParameterEntry> entries) {
        // Entries are given ids in place before the JDBC write, so callers such as internalAddRow
        // can read the ids afterwards.
        for (ParameterEntry entry : entries) {
            entry.setId(paramEntrySequenceStyleGenerator.next());
        }
        parameterJdbcDao.writeEntries(param, entries);
    }

    /**
     * Loads the parameter, archives whichever parameter the cache holds under the final code, then
     * unarchives and renames this one. It stores its SHA-1 through touch and registers it in the
     * work session together with the id of the current head, if any.
     */
    @Override
    @Transactional
    public ParameterDto activateParameter(int sid, int pid, String finalCode) {
        log.debug("activateParameter pid={}, code={}", pid, finalCode);
        Parameter parameter = loadParameter(pid);
        parameter.setWorkSessionId(sid);

        // The lookup is by final code, region version number and session; a hit is archived and
        // renamed first so the final code is free for this parameter.
        final ParameterDto currentParDto = paramCacheManager.get(finalCode, parameter.getRegionVersionNumber(), sid);
        if (currentParDto != null) {
            parameterRepository.findById(currentParDto.getId()).ifPresent(this::activateFoundParameter);
        }

        parameter.setArchive(false);
        parameter.setName(finalCode);

        // The digest comes from ParamSha1Service for this id and is recorded through touch.
        final ParamSha1 paramSha1 = sha1Service.getParamSha1(pid);
        parameter.touch(paramSha1.getSha1());

        // The group is looked up after the rename, so it is the group of the final code; a missing
        // head for this region version and profile gives a null id.
        final ParameterGroup parameterGroup = paramCacheManager.getGroup(parameter.getName());

        Integer id = parameterGroup.getHead(parameter.getRegionVersion(), parameter.getProfileCode())
                .map(ParameterDto::getId).orElse(null);

        workSessionService.addParameterIntoWorkSession(sid, parameter.getId(), parameter.getName(),
                parameter.getRegionVersionId(), id, parameter.getProfileCode());

        return parameterConverter.toDto(parameter);
    }

    private void activateFoundParameter(final Parameter currentParameter) {
        log.debug("deactivating current session parameter: {}", currentParameter);
        currentParameter.setArchive(true);
        currentParameter.setName(createArchCode(currentParameter.getName()));
        currentParameter.touch();
        // Flushes so the archive rename is written before this parameter takes the same name in
        // the same transaction.
        commonDao.flush();
    }

    @Override
    @Transactional
    public ParameterDto activateParameter(int pid, String finalCode) {
        // Uses the session id returned by openAndGetWorkSessionId, then follows the session-aware
        // overload.
        return activateParameter(workSessionService.openAndGetWorkSessionId(), pid, finalCode);
    }

    /**
     * Deleting only archives the parameter; a missing id raises MissingParameterException and a
     * head parameter is rejected.
     */
    @Override
    @Transactional
    public int deleteParameter(int pid) {
        log.debug("enter deleteParameter, pid={}", pid);
        Parameter p = loadParameter(pid);
        assertNotHead(p);
        p.archive();

        log.debug("leave deleteParameter");
        return pid;
    }

    @Override
    @Transactional
    public int deleteFunction(int fid) {
        log.debug("enter deleteFunction, fid={}", fid);
        // findOne signals a missing function with null, so the check raises
        // MissingFunctionException before any use.
        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MissingFunctionException(fid);
        }
        assertNotHead(f);
        f.archive();
        log.debug("leave deleteFunction");
        return fid;
    }

    @Override
    @Transactional
    public int detachParameterFromHead(int pid) {
        log.debug("enter detachParameterFromHead, pid={}", pid);
        Parameter p = loadParameter(pid);
        assertHead(p);

        p.setHead(false);
        p.touch();
        log.debug("leave detachParameterFromHead, pid={}", pid);
        return pid;
    }

    @Override
    @Transactional
    public int detachFunctionFromHead(int fid) {
        log.debug("enter detachFunctionFromHead, fid={}", fid);
        Function f = functionRepository.findOne(fid);
        if (f == null) {
            throw new MissingFunctionException(fid);
        }
        assertHead(f);
        f.setHead(false);
        f.touch();
        log.debug("leave detachFunctionFromHead, fid={}", fid);
        return fid;
    }

    /**
     * The timestamp goes before the original code, e.g. original "rates" and time T give
     * "_temp_T_rates".
     */
    private String createTempCode(String originalCode, String timeStr) {
        return String.format("_temp_%s_%s", timeStr, originalCode);
    }

    private String createTempCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createTempCode(originalCode, timeStr);
    }

    private String createArchCode(String originalCode, String timeStr) {
        return String.format("_arch_%s_%s", timeStr, originalCode);
    }

    private String createArchCode(String originalCode) {
        String timeStr = dateToString(new Date());
        return createArchCode(originalCode, timeStr);
    }

    /**
     * Pooled formatter with millisecond precision, 19 characters; two calls in the same
     * millisecond produce the same temp or archive code.
     */
    private String dateToString(Date date) {
        return SimpleDateFormatPool.get("yyyyMMdd.HHmmss.SSS").format(date);
    }

    private void assertNotHead(ParameterDto param) {
        assertNotHead(param.isHead(), param.getId());
    }

    private void assertNotHead(Parameter param) {
        assertNotHead(param.isHead(), param.getId());
    }

    /**
     * Shared guard for the parameter deletes, edits and profile change; the message carries the
     * pid.
     */
    private void assertNotHead(boolean head, int pid) {
        if (head) {
            throw new OblevikException(String.format("head parameter can not be modified, pid=%d", pid));
        }
    }

    private void assertNotHead(Function f) {
        if (f.isHead()) {
            throw new OblevikException(String.format("head function can not be modified, fid=%d", f.getId()));
        }
    }

    private void assertHead(Parameter param) {
        if (!param.isHead()) {
            throw new OblevikException("expected head parameter but found nonhead: " + param);
        }
    }

    private void assertHead(Function f) {
        if (!f.isHead()) {
            throw new OblevikException("expected head function but found nonhead: " + f);
        }
    }

    @Override
    public void copyRows(ParameterDto srcParam, ParameterDto destParam, ParameterEntryTransformer transformer,
            IntegerProgressListener copyProgressListener) {
        // The total for progress reporting comes from counting source rows with an empty
        // MatrixFilter and flag true; the copying itself is done by the JDBC DAO.
        final int totalRows = parameterMatrixDao.count(srcParam.getMatrixId(), new MatrixFilter(), true);
        final IntegerProgressListener.ProgressNotifier progressNotifier =
                new IntegerProgressListener.ProgressNotifier(copyProgressListener, totalRows);

        parameterJdbcDao.copyRows(srcParam, destParam, transformer, progressNotifier);
    }

    @Override
    @Transactional
    public Parameter updateParameterDefinition(ParameterDto param) {
        log.debug("enter updateParameterDefinition, param={}", param);

        Parameter curr = loadParameter(param.getId());
        assertNotHead(curr);
        Parameter next = paramConverter.toModel(param);

        parameterSynchronizer.sync(curr, next);
        sha1Service.getParamSha1(curr.getId());
        curr.touch();
        return curr;
    }

    private Parameter loadParameter(int pid) {
        return parameterRepository.findById(pid).orElseThrow(() -> new MissingParameterException(pid));
    }

    @Override
    @Transactional
    @LogExecutionTime
    public void publishParameter(final int pid) {
        log.debug("enter publishParameter, pid={}", pid);

        // A missing id only logs a warning; no exception reaches the caller.
        parameterRepository.findById(pid)
                .ifPresentOrElse(this::publishParameterAndChangeHeadStatusOfPreviousOne,
                        () -> log.warn("there is no parameter with id:{} to publish", pid));
    }

    private void publishParameterAndChangeHeadStatusOfPreviousOne(Parameter param) {
        if (log.isDebugEnabled()) {
            log.debug("session parameter: {}", print(param));
        }

        publishParameter(param);
    }

    /**
     * Earlier heads are detached and flushed before this parameter gets the head flag, then its
     * SHA-1 is recorded through touch.
     */
    private void publishParameter(Parameter parameter) {
        log.debug("publishing parameter:{}", parameter.getId());

        findPreviousHeadParameterAndDetachIt(parameter);

        parameter.setHead(true);

        final ParamSha1 paramSha1 = sha1Service.getParamSha1(parameter.getId());
        parameter.touch(paramSha1.getSha1());
    }

    private void findPreviousHeadParameterAndDetachIt(Parameter next) {
        // With no region version, null region code and version number are passed to
        // findPreviousHeads.
        final RegionVersion version = next.getRegionVersion();
        String regionCode = version != null ? version.getRegionCode() : null;
        String versionNumber = version != null ? version.getNumber() : null;

        // The group is found by name and the new parameter's own id is passed in, and each earlier
        // head returned is reloaded from the repository and demoted.
        paramCacheManager.getGroup(next.getName()).findPreviousHeads(next.getId(), regionCode, versionNumber)
                .forEach(this::changeHeadStatusOnPreviousParameter);
    }

    private void changeHeadStatusOnPreviousParameter(final ParameterDto param) {
        log.debug("found prev head in cache: {}", param);

        parameterRepository.findById(param.getId()).ifPresent(this::changeHeadStatusInPreviousParam);
    }

    private void changeHeadStatusInPreviousParam(final Parameter par) {
        if (log.isDebugEnabled()) {
            log.debug("found head parameter: {}", print(par));
        }

        disableHeadParam(par);
    }

    /**
     * Flushes after each demotion so every head change is written at once rather than at commit.
     */
    private void disableHeadParam(final Parameter param) {
        param.setHead(false);
        param.touch();
        commonDao.flush();
    }

    /**
     * Debug-only string, e.g. "Parameter#7[rates, lastupdate=…, sid=3, nocache, head]"; flags
     * appear only when set, except nocache, which appears when not cacheable.
     */
    private String print(Parameter p) {
        StringBuilder sb = new StringBuilder();
        sb.append("Parameter#").append(p.getId());
        sb.append('[').append(p.getName());
        sb.append(", lastupdate=").append(DateUtil.printTimestamp(p.getLastUpdate()));
        sb.append(", sid=").append(p.getWorkSessionId());

        if (p.isNullable()) {
            sb.append(", nullable");
        }
        if (p.isDictionary()) {
            sb.append(", dictionary");
        }
        if (!p.isCacheable()) {
            sb.append(", nocache");
        }
        if (p.isArchive()) {
            sb.append(", archive");
        }
        if (p.isHead()) {
            sb.append(", head");
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public void updateCell(int pid, int paramEntryId, Integer levelNo, String levelCode, String value) {
        log.debug("enter updateCell, pid/peid={}/{}, level={}/{}, value={}", pid, paramEntryId, levelCode, levelNo,
                value);

        sessionBinder.executeWithBoundSession(false, () -> internalUpdateCell(pid, paramEntryId, levelNo, levelCode, value));
    }

    @Override
    public ParameterEntry findEntry(final int pid, final int paramEntryId) {
        return matrixDao.findAndCheckEntry(pid, paramEntryId);
    }

    /**
     * An explicit level number wins; the level code is resolved only when the number is null, and
     * failing both raises MissingLevelException. The cache index is invalidated after the write.
     */
    private void internalUpdateCell(int pid, int paramEntryId, Integer levelNumber, String levelCode, String value) {
        ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);
        Integer levelNo = levelNumber;
        if (levelNo == null) {
            levelNo = param.findLevelNo(levelCode);
        }
        if (levelNo == null) {
            throw new MissingLevelException(pid, levelCode);
        }
        matrixDao.updateCell(pid, paramEntryId, levelNo, value, param);
        paramCacheManager.invalidateIndex(param);
    }

    @Override
    @Transactional
    public int addRow(ParameterEntryDto entity) {
        // The entity's id is the parameter id, not an entry id.
        int pid = entity.getId();
        if (log.isDebugEnabled()) {
            log.debug("enter addRow, pid={}, values={}", pid, Arrays.toString(entity.getRow()));
        }

        return internalAddRow(entity);
    }

    @Override
    @Transactional
    public void addRows(int paramId, List<String[]> rows) {
        // Fetches the work session with flag false and delegates to the session-aware overload.
        addRows(workSessionService.getWorkSession(false), paramId, rows);
    }

    @Override
    @Transactional
    public void addRows(final WorkSession workSession, int paramId, List<String[]> rows) {
        log.debug("enter addRows, pid={}", paramId);
        sessionBinder.executeWithBoundSession(workSession, () -> internalAddRows(paramId, rows));
    }

    /**
     * Skips session binding, for callers that already run inside a bound session.
     */
    @Override
    @Transactional
    public void addRowsWithBoundSession(int pid, List<String[]> rows) {
        log.debug("enter addRowsWithBoundSession, pid={}, count={}", pid, rows.size());
        internalAddRows(pid, rows);
    }

    @Override
    @Transactional
    public void truncateRows(int paramId) {
        truncateRows(workSessionService.getWorkSession(false), paramId);
    }

    @Override
    @Transactional
    public void truncateRows(final WorkSession workSession, int paramId) {
        log.debug("enter truncateRows, pid={}", paramId);

        sessionBinder.executeWithBoundSession(workSession, () -> internalTruncateRows(paramId));
    }

    /**
     * Order is assert non-head, truncate the matrix, bump last update, then invalidate the cached
     * index.
     */
    private void internalTruncateRows(int paramId) {
        final ParameterDto param = paramCacheManager.get(paramId);
        assertNotHead(param);

        matrixDao.truncate(paramId);
        touch(paramId);
        paramCacheManager.invalidateIndex(param);
    }

    /**
     * Wraps one row in a list, reuses the bulk path, and returns the id importEntries gave that
     * single entry.
     */
    private int internalAddRow(ParameterEntryDto entity) {
        List<String[]> rows = new LinkedList<>();
        rows.add(entity.getLevels());

        List<ParameterEntry> entries = internalAddRows(entity.getId(), rows);

        return entries.get(0).getId();
    }

    /**
     * Each row is passed through ensureLength with the parameter's level count, e.g. three levels
     * and a one-cell row give a row sized for three levels. Entries then get ids and are written,
     * last update is bumped and the index invalidated. Returns the entries with their ids.
     */
    private List<ParameterEntry> internalAddRows(int pid, List<String[]> rows) {
        final ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);

        int levelCount = param.getLevelCount();
        List<ParameterEntry> entries = new ArrayList<>(rows.size());
        for (String[] row : rows) {
            String[] cells = helper.ensureLength(row, levelCount);
            entries.add(new ParameterEntry(cells));
        }

        importEntries(param, entries);
        touch(pid);

        paramCacheManager.invalidateIndex(param);
        return entries;
    }

    @Override
    @Transactional
    public void deleteRow(int pid, int paramEntryId) {
        log.debug("deleteRow addRow, pid/peid={}/{}", pid, paramEntryId);
        internalDeleteRow(pid, paramEntryId);
    }

    @Override
    public void deleteRows(int pid, List<Integer> paramEntryIds) {
        log.debug("deleteRow addRow, pid/peids={}/{}", pid, paramEntryIds);
        internalDeleteRows(pid, paramEntryIds);
    }

    @Override
    public Optional<Function> findFunctionByNameCaseInsensitive(String name, RegionVersion regionVersion) {
        return functionRepository.findNameCaseInsensitive(name, regionVersion);
    }

    /**
     * Single delete goes through matrixDao with the parameter id, then bumps last update and
     * invalidates the index.
     */
    private void internalDeleteRow(int pid, int paramEntryId) {
        final ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);
        matrixDao.deleteRow(pid, paramEntryId);
        touch(pid);
        paramCacheManager.invalidateIndex(param);
    }

    /**
     * Bulk delete goes by entry ids through ParameterEntryRepository; last update and index are
     * handled as for a single row.
     */
    private void internalDeleteRows(int pid, List<Integer> paramEntryIds) {
        final ParameterDto param = paramCacheManager.get(pid);
        assertNotHead(param);
        parameterEntryRepository.delete(paramEntryIds);
        touch(pid);
        paramCacheManager.invalidateIndex(param);
    }

    /**
     * markParameterAsModified reports whether a row was updated; false only skips the debug log.
     */
    private void touch(int pid) {
        boolean updated = parameterJdbcDao.markParameterAsModified(pid);
        if (updated) {
            log.debug("lastupdate touched for pid: {}", pid);
        }
    }

    /*
        -----------------------------
        P R O F I L E    C H A N G E
        -----------------------------
     */

    @Override
    @Transactional
    public void changeParameterProfile(final int parameterId, final String newProfileCode) {
        // A null new code clears the profile. The cache gets the fresh DTO with its index
        // invalidated, and the work session element for this parameter gets the new profile code.
        Parameter parameter = loadParameter(parameterId);
        assertNotHead(parameter);

        parameter.setProfile(newProfileCode != null ? entityManager.getReference(DomainProfile.class, newProfileCode) : null);
        parameter.touch();
        ParameterDto dto = paramConverter.toDto(parameter);

        paramCacheManager.putAndInvalidateIndex(dto);
        workSessionService.updateWorkSessionElementProfileCode(parameterId, MpElementType.PARAMETER, newProfileCode);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
