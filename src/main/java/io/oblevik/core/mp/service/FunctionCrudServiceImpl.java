/*
 * Manages functions through work sessions: edits happen on non-head session copies, and publishing
 * promotes a copy to head. createOrUpdateFunction finds the session element for the function's
 * type, code and region version, then either persists a new session function and registers it in
 * the session as CREATE or UPDATE, or syncs the function the element already points at.
 * publishFunction clears the head flag on earlier heads, found through the function cache group,
 * before setting it on the published function. changeFunctionProfile reuses createOrUpdateFunction
 * and then refreshes the cache and the session element. WorkSessionService is fetched from the
 * ApplicationContext in setUp, so it is null until that init callback has run.
 */
package io.oblevik.core.mp.service;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.domain.DomainProfileDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.api.dto.worksession.MpOperation;
import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.api.dto.worksession.WorkSessionElement;
import io.oblevik.core.mp.dao.FunctionRepository;
import io.oblevik.core.mp.dao.common.CommonDao;
import io.oblevik.core.mp.manager.FunctionCacheManager;
import io.oblevik.core.mp.service.converter.FunctionConverter;
import io.oblevik.core.mp.service.converter.TagConverter;
import io.oblevik.core.mp.service.domain.DomainProfileService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.core.mp.service.worksession.WorkSessionService;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class FunctionCrudServiceImpl implements FunctionCrudService, ApplicationContextAware {

    /**
     * Set by the container through setApplicationContext and read only in setUp.
     */
    private ApplicationContext applicationContext;

    private WorkSessionService workSessionService;

    private final FunctionCacheManager functionCacheManager;
    private final FunctionRepository functionRepository;
    private final CommonDao commonDao;
    private final FunctionConverter functionConverter;
    private final DomainProfileService profileService;
    private final TagService tagService;

    /**
     * Created directly rather than injected, so it is not a Spring bean.
     */
    private final TagConverter tagConverter = new TagConverter();

    /**
     * Container-managed EntityManager, used here only to get DomainProfile references by code.
     */
    @PersistenceContext
    private EntityManager entityManager;


    @PostConstruct
    public void setUp() {
        this.workSessionService = applicationContext.getBean(WorkSessionService.class);
    }

    @Override
    @Transactional
    public void publishFunction(int fid) {
        log.debug("enter publishFunction, fid={}", fid);

        Function next = functionRepository.findOne(fid);
        log.debug("sess function: {}", next);

        // Publishing is allowed only for session (non-head) functions.
        if (next.isHead()) {
            throw new OblevikRuntimeException("Trying to publish function which already has HEAD flag...");
        }

        // Previous heads are cleared and flushed first, and only then is the head flag set on the
        // new function, all in the same transaction.
        findPreviousHeadFunctionAndDetachIt(next);
        next.setHead(true);
        next.touch();
    }

    /**
     * Region code and version number are null when the function has no RegionVersion. The cache
     * group for the function's name is asked for previous heads matching the function id, region
     * code and version number.
     */
    private void findPreviousHeadFunctionAndDetachIt(Function next) {
        RegionVersion version = next.getRegionVersion();
        String regionCode = version != null ? version.getRegionCode() : null;
        String versionNumber = version != null ? version.getNumber() : null;

        functionCacheManager.getGroup(next.getName())
                .findPreviousHeads(next.getId(), regionCode, versionNumber)
                .forEach(this::removeHeadStatusFromPreviousFunction);
    }

    private void removeHeadStatusFromPreviousFunction(FunctionDto fun) {
        log.debug("found prev head in cache: {}", fun);

        // The cached DTO is only used for its id; the entity is reloaded, and a cached head that
        // no longer exists in the repository is skipped.
        Function prev = functionRepository.findOne(fun.getId());
        log.debug("head function: {}", prev);

        if (prev != null) {
            prev.setHead(false);
            prev.touch();

            // Flushes after each cleared head so the update is written before the new head flag is
            // set.
            commonDao.flush();
        }
    }

    @Override
    @Transactional
    public FunctionDto createOrUpdateFunction(FunctionDto dto, String originalProfileCode, boolean setDefaultTags) {

        log.debug("enter createOrUpdateFunction, f={}", dto);

        String code = dto.getCode();
        WorkSession session = workSessionService.getWorkSession(true);
        log.debug("found session: {}", session);

        // The element is matched by element type, code and region version id.
        WorkSessionElement element = session.findElement(dto.getMpElementType(), code, dto.getRegionVersionId());
        log.debug("found session element: {}", element);

        Function f;

        // An element marked DELETE is treated like no element, so a new session function is
        // created rather than reviving the deleted one.
        if (element == null || element.getOperation() == MpOperation.DELETE) {
            f = createSessionFunction(dto, code, session, originalProfileCode, setDefaultTags);
        } else {
            f = updateSessionFunction(dto, element);
        }

        // Forces the pending insert or update to the database inside the transaction before the
        // DTO is built.
        commonDao.flush();
        log.debug("leave createOrUpdateFunction: {}", f);

        return functionConverter.toDto(f);
    }

    /**
     * Only the FLOW function type maps to MpElementType.FLOW; every other type maps to FUNCTION.
     */
    private MpElementType getType(String type) {
        return FunctionType.FLOW.isEqualTo(type) ? MpElementType.FLOW : MpElementType.FUNCTION;
    }

    private Function updateSessionFunction(FunctionDto dto, WorkSessionElement element) {
        log.debug("updating session function...");

        Function f = functionRepository.findOne(element.getElementId());
        log.debug("loaded session function: {}", f);

        functionConverter.sync(f, dto);
        // A blank profile code clears the profile. getReference returns a reference by code
        // without loading the DomainProfile.
        f.setProfile(StringUtils.isNotBlank(dto.getProfileCode()) ? entityManager.getReference(DomainProfile.class, dto.getProfileCode()) : null);
        log.debug("function modified to: {}", f);

        return f;
    }

    /**
     * The new function belongs to the session and is never head. A default tag is added only when
     * setDefaultTags is true, the DTO has a non-blank profile code, that profile is found and has
     * a non-blank default tag, and the tag service finds that tag.
     */
    private Function createSessionFunction(FunctionDto dto, String code, WorkSession session, String originalProfileCode, boolean setDefaultTags) {
        log.debug("creating session function...");
        Function function = functionConverter.toModel(dto);
        function.setWorkSessionId(session.getId());
        function.setHead(false);
        if(StringUtils.isNotBlank(dto.getProfileCode())) {
            function.setProfile(entityManager.getReference(DomainProfile.class, dto.getProfileCode()));
        } else {
            function.setProfile(null);
        }

        if (setDefaultTags && StringUtils.isNotBlank(dto.getProfileCode())) {
            DomainProfileDto domainProfileDto = profileService.findByCode(dto.getProfileCode());
            if (domainProfileDto != null && StringUtils.isNotBlank(domainProfileDto.getDefaultTag())) {
                addDefaultTag(function, domainProfileDto);
            }
        }

        // Persisted before the session entry is created, because that entry records the function's
        // id.
        functionRepository.persist(function);

        checkIsInHeadAndCreateEntryInSession(dto, code, function, originalProfileCode);

        return function;
    }

    private void addDefaultTag(Function function, DomainProfileDto domainProfileDto) {
        Optional<TagDto> tagDto = tagService.get(domainProfileDto.getDefaultTag());

        // If the tag service finds no tag under the profile's default tag name, the function is
        // left untagged.
        tagDto.ifPresent(defaultTagDto -> addDefaultTagToFunction(function, defaultTagDto));
    }

    private void addDefaultTagToFunction(Function function, TagDto defaultTagDto) {
        log.debug("adding default tag: {} to function: {}", defaultTagDto.getName(), function.getName());
        Set<Tag> categories = function.getCategories();
        // Adds to the function's own category set in place, so the tag is saved with the function.
        categories.add(tagConverter.toSimpleModel(defaultTagDto));
    }

    /**
     * Looks for the head by code, region and the original profile code, not the new one. When
     * changing a profile from "A" to "B", an existing head under "A" makes the entry an UPDATE
     * that carries the head's id; with no head it becomes a CREATE with a null head id.
     */
    private void checkIsInHeadAndCreateEntryInSession(FunctionDto dto, String code, Function f, String originalProfileCode) {
        Integer headFunctionId = functionCacheManager.getGroup(code)
                .getHead(dto.getRegionCode(), dto.getRegionVersionNumber(), originalProfileCode)
                .map(FunctionDto::getId)
                .orElse(null);

        boolean existsInHead = headFunctionId != null;
        log.debug("function exists in head: {}", existsInHead);

        MpOperation operation = existsInHead ? MpOperation.UPDATE : MpOperation.CREATE;
        workSessionService.addToWorkSession(getType(f.getType()), operation, code, f.getId(), f.getRegionVersionId(), headFunctionId, originalProfileCode);
    }

    @Override
    public boolean isDuplicate(String newCode, Integer workSessionId) {
        long functionCounter;

        // With no session id, only active functions are counted; otherwise the count also includes
        // that session, and any count above zero means duplicate.
        if (Objects.isNull(workSessionId)) {
            functionCounter = functionRepository.countActiveByCode(newCode);
        } else {
            functionCounter = functionRepository.countActiveByCodeIncludingSession(newCode, workSessionId);
        }

        return functionCounter > 0;
    }

    @Override
    @Transactional
    public void changeFunctionProfile(int functionId, String newProfileCode) {
        Function function = functionRepository.findOne(functionId);
        if (function == null) {
            throw new OblevikRuntimeException("Function not found: " + functionId);
        }
        // Works on a DTO copy so the current profile code can be kept as originalProfileCode
        // before it is replaced.
        FunctionDto dto = functionConverter.toDto(function);
        String originalProfileCode = dto.getProfileCode();
        dto.setProfileCode(newProfileCode);
        // Called directly on this object, so it joins this method's transaction. Default tags are
        // switched off, so the new profile's default tag is not added.
        FunctionDto created = createOrUpdateFunction(dto, originalProfileCode, false);
        functionCacheManager.put(created);
        // The element is located by the id of the created or updated function and by the type of
        // the originally loaded one.
        workSessionService.updateWorkSessionElementProfileCode(created.getId(), getType(function.getType()), newProfileCode);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
