/*
 * Serves the studio's reads and a few writes over parameters, functions and flows by delegating to
 * the evaluation service, the parameter cache, JPA repositories, the matrix DAO and the in-memory
 * search services. Definitions come either from the cache (getParameterDefinition) or straight
 * from the database (the FromDB methods). Matrix rows are counted, paged, read in batches or
 * truncated through the matrix DAO and the entry repository. Export methods run the same searches
 * with a single unbounded page, then stream or filter the result. Only truncateRows writes: it
 * runs in a full transaction and drops the cached index after the rows change.
 */
package io.oblevik.core.mp.api.service;

import io.oblevik.common.exception.OblevikException;
import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.ParameterLevelDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.worksession.MpElementType;
import io.oblevik.core.mp.dao.FunctionRepository;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.ParameterJdbcDao;
import io.oblevik.core.mp.dao.ParameterMatrixDao;
import io.oblevik.core.mp.dao.ParameterRepository;
import io.oblevik.core.mp.dao.filter.FunctionFilter;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.mp.dao.parameter.entry.ParameterEntryRepository;
import io.oblevik.core.mp.manager.ParamCacheManager;
import io.oblevik.core.mp.service.converter.FunctionConverter;
import io.oblevik.core.mp.service.converter.ParameterConverter;
import io.oblevik.core.mp.service.converter.ParameterEntryConverter;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.search.FunctionSearchService;
import io.oblevik.core.mp.service.search.ParamSearchService;
import io.oblevik.core.mp.smartparam.proxy.ParamService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The studio's entry to evaluation and to the stored definitions and matrices.
 */
@Service
@RequiredArgsConstructor
public class MpServiceImpl implements MpService {

    /** The in-memory searches page by offset, which an unpaged request does not have. */
    private static final Pageable ALL_IN_ONE_PAGE = PageRequest.of(0, Integer.MAX_VALUE);

    /**
     * Evaluates values; the three-argument get uses this instance, and the four-argument get lets
     * the caller supply another.
     */
    private final ParamService paramService;
    private final ParamCacheManager paramCacheManager;
    private final ParameterRepository parameterRepository;
    private final FunctionRepository functionRepository;
    private final ParameterMatrixDao matrixDao;
    private final ParameterJdbcDao parameterJdbcDao;
    private final ParameterEntryRepository entryRepository;
    private final ParamSearchService paramSearchService;
    private final FunctionSearchService functionSearchService;
    private final PerspectiveProvider perspectiveProvider;

    /**
     * Created here rather than injected, and used only by getParameterDefinitionFromDB; the entry
     * converter below is likewise used only by find.
     */
    private final ParameterConverter parameterConverter = new ParameterConverter();
    private final FunctionConverter functionConverter;
    private final ParameterEntryConverter entryConverter = new ParameterEntryConverter();

    @Override
    public ParamValue get(String code, String profileCode, ParamContext context) {
        return get(code, profileCode, context, paramService);
    }

    @Override
    public ParamValue get(String code, String profileCode, ParamContext context, ParamService paramService) {
        // The service takes the profile code last, after the context, unlike the order of this
        // method's arguments.
        return paramService.get(code, context, profileCode);
    }

    @Override
    public ParameterDto getParameterDefinition(int parameterId) {
        // Served from the parameter cache without a database query; getParameterDefinitionFromDB
        // is the version that reads the repository.
        return paramCacheManager.get(parameterId);
    }

    @Override
    @Transactional(readOnly = true)
    public ParameterDto getParameterDefinitionFromDB(int parameterId) {
        // An unknown id gives null rather than an exception.
        return parameterRepository.findById(parameterId).map(parameterConverter::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public FunctionDto getFunctionDefinitionFromDB(int functionId) {
        Function function = functionRepository.findOne(functionId);
        // findOne gives null for an unknown id, and that null is passed on instead of a converted
        // DTO.
        return function == null ? null : functionConverter.toDto(function);
    }

    @Override
    public int count(int parameterId, MatrixFilter filter) {
        // The like-search flag is read from the filter itself, so the DAO always gets the flag
        // that matches the filter it is given.
        return matrixDao.count(parameterId, filter, filter.isLikeSearch());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ParameterEntryDto> find(int parameterId, MatrixFilter filter, Pageable pageable) {
        // Every entity on the requested page is converted while the read-only transaction is still
        // open.
        return entryRepository.find(parameterId, filter, pageable).stream().map(entryConverter::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> findDistinctLevelValues(String code, String profileCode, String levelName) {
        // callers pass (parameter code, level code, profile code)
        ParameterDto parameter = perspectiveProvider.getParameter(code, levelName);
        // A missing parameter and a profile with no level number both end in an empty list, and
        // the matrix is not queried.
        Integer levelNo = parameter == null ? null : parameter.getLevelNo(profileCode);
        return levelNo == null ? Collections.emptyList() : matrixDao.findLevelValues(parameter.getId(), levelNo);
    }

    @Override
    public int countParameters(ParamFilter filter, String profileCode) {
        return paramSearchService.count(filter, profileCode);
    }

    @Override
    public List<ParameterDto> findParameters(ParamFilter filter, Pageable pageable, String profileCode) {
        return paramSearchService.find(filter, pageable, profileCode);
    }

    @Override
    public List<FunctionDto> findFunctions(FunctionFilter filter, Pageable pageable, String profileCode) {
        return functionSearchService.find(filter, pageable, profileCode);
    }

    @Override
    public int countFunctions(FunctionFilter filter, String profileCode) {
        return functionSearchService.count(filter, profileCode);
    }

    @Override
    public List<FunctionDto> findFlows(FunctionFilter filter, Pageable pageable, String profileCode) {
        // The caller's filter is changed in place to the FLOW type, so the same object still
        // selects flows if it is reused afterwards.
        filter.setMpElementType(MpElementType.FLOW);
        return functionSearchService.find(filter, pageable, profileCode);
    }

    @Override
    public int countFlows(FunctionFilter filter, String profileCode) {
        filter.setMpElementType(MpElementType.FLOW);
        return functionSearchService.count(filter, profileCode);
    }

    @Override
    @Transactional
    public void truncateRows(int parameterId, MatrixFilter filter) {
        // as MpCrudService2Impl's truncate: only a session copy is changed, then marked modified and re-indexed
        ParameterDto parameter = paramCacheManager.get(parameterId);
        // The head check comes before any row is touched, so a rejected call leaves the matrix
        // unchanged.
        if (parameter.isHead()) {
            throw new OblevikException(String.format("head parameter can not be modified, pid=%d", parameterId));
        }
        matrixDao.truncate(parameterId, filter);
        parameterJdbcDao.markParameterAsModified(parameterId);
        // The index is dropped after the rows and the modified flag change, so the cache does not
        // keep serving lookups built from the removed rows.
        paramCacheManager.invalidateIndex(parameter);
    }

    @Override
    @Transactional(readOnly = true)
    public void readRows(ParameterDto parameter, ParameterEntryTransformer transformer,
                         IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadAction) {
        // The trailing false is passed unchanged to the entry repository; each batch handed to
        // afterReadAction is reused afterwards, so the action must copy what it keeps.
        entryRepository.readRows(parameter, transformer, progressNotifier, afterReadAction, false);
    }

    @Override
    public List<String> getInputLevels(String code) {
        ParameterDto parameter = perspectiveProvider.getParameter(code);
        // No current parameter for the code gives an empty list; otherwise the input level codes
        // keep the definition's order.
        return parameter == null ? Collections.emptyList()
                : parameter.getInputLevels().stream().map(ParameterLevelDto::getCode).collect(Collectors.toList());
    }

    @Override
    public Stream<ParameterDto> getParamsToExport(ParamFilter filter, String code) {
        // One page of Integer.MAX_VALUE rows holds every match, and that whole list is then
        // streamed.
        return paramSearchService.find(filter, ALL_IN_ONE_PAGE, code).stream();
    }

    @Override
    public Stream<FunctionDto> getFunctionsToExport(FunctionFilter filter, String code) {
        return functionSearchService.find(filter, ALL_IN_ONE_PAGE, code).stream();
    }

    @Override
    public List<Integer> getMultiParamToExport(String multiParameterCode, String profileCode, String regionCode, ParamFilter filter) {
        // The code matches ignoring case and the region must be equal, with null matching only
        // null: for code "fee" and region null, a parameter "FEE" without a region is kept, but
        // "FEE" in region "R1" is not.
        return paramSearchService.find(filter, ALL_IN_ONE_PAGE, profileCode).stream()
                .filter(p -> multiParameterCode.equalsIgnoreCase(p.getCode()) && Objects.equals(regionCode, p.getRegionCode()))
                .map(ParameterDto::getId).collect(Collectors.toList());
    }

    @Override
    public List<Integer> getMultiFunctionToExport(String multiFunctionCode, String profileCode, String regionCode, FunctionFilter filter) {
        // The same matching as for parameters: code ignoring case, region equal with null matching
        // only null.
        return functionSearchService.find(filter, ALL_IN_ONE_PAGE, profileCode).stream()
                .filter(f -> multiFunctionCode.equalsIgnoreCase(f.getCode()) && Objects.equals(regionCode, f.getRegionCode()))
                .map(FunctionDto::getId).collect(Collectors.toList());
    }

    @Override
    public Integer findIdByCode(String code) {
        return parameterRepository.findIdByName(code);
    }

    @Override
    public Optional<Integer> findIdByCodeIgnoreRegion(String code) {
        // Unlike findIdByCode, which returns a nullable Integer, an absent id comes back here as
        // an empty Optional.
        return parameterRepository.findIdByNameIgnoreRegion(code);
    }

    @Override
    public ParameterDto getCurrentParameter(String paramCode) {
        return perspectiveProvider.getParameter(paramCode);
    }

    @Override
    public List<Integer> findChangedEntryIds(int leftParamId, int rightParamId) {
        return entryRepository.findChangedEntryIds(leftParamId, rightParamId);
    }
}
