/*
 * Declares parameter-engine operations: value lookup by parameter and profile code, reading
 * parameter and function definitions, paged counting and searching of matrix rows, parameters,
 * functions and flows, truncating and reading rows, export queries and id lookups by code.
 */
package io.oblevik.core.mp.api.service;

import io.oblevik.core.domain.mp.ParameterEntryTransformer;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.ParameterEntryDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.dao.IAfterReadRowsAction;
import io.oblevik.core.mp.dao.filter.FunctionFilter;
import io.oblevik.core.mp.dao.filter.MatrixFilter;
import io.oblevik.core.mp.dao.filter.ParamFilter;
import io.oblevik.core.mp.smartparam.proxy.ParamService;
import io.oblevik.core.service.IntegerProgressListener;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.ParamValue;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.domain.Pageable;

public interface MpService {
    /**
     * Evaluates against the given ParamContext; the overload below also takes a ParamService.
     */
    ParamValue get(String code, String profileCode,  ParamContext context);

    ParamValue get(String code, String profileCode,  ParamContext context, ParamService paramService);

    ParameterDto getParameterDefinition(int parameterId);

    ParameterDto getParameterDefinitionFromDB(int parameterId);

    FunctionDto getFunctionDefinitionFromDB(int functionId);

    /**
     * count and find take the same parameter id and MatrixFilter, so a caller can size the
     * filtered rows and then fetch one page through a Spring Pageable.
     */
    int count(int parameterId, MatrixFilter filter);

    List<ParameterEntryDto> find(int parameterId, MatrixFilter filter, Pageable pageable);

    List<String> findDistinctLevelValues(String code, String profileCode, String levelName);

    /**
     * The parameter, function and flow searches follow the same pairing of a count with a paged
     * find, each scoped by a profile code.
     */
    int countParameters(ParamFilter filter, String profileCode);

    List<ParameterDto> findParameters(ParamFilter filter, Pageable pageable, String profileCode);

    List<FunctionDto> findFunctions(FunctionFilter filter, Pageable pageable, String profileCode);

    int countFunctions(FunctionFilter filter, String profileCode);

    List<FunctionDto> findFlows(FunctionFilter filter, Pageable pageable, String profileCode);

    int countFlows(FunctionFilter filter, String profileCode);

    void truncateRows(int parameterId, MatrixFilter filter);

    void readRows(ParameterDto parameter, ParameterEntryTransformer transformer, IntegerProgressListener.ProgressNotifier progressNotifier, IAfterReadRowsAction afterReadAction);

    List<String> getInputLevels(String code);

    /**
     * Export results are java.util.stream.Stream objects, which can be traversed only once.
     */
    Stream<ParameterDto> getParamsToExport(ParamFilter filter, String code);

    Stream<FunctionDto> getFunctionsToExport(FunctionFilter filter, String code);

    List<Integer> getMultiParamToExport(String multiParameterCode, String profileCode, String regionCode, ParamFilter filter);

    List<Integer> getMultiFunctionToExport(String multiFunctionCode, String profileCode, String regionCode, FunctionFilter filter);

    Integer findIdByCode(String code);

    Optional<Integer> findIdByCodeIgnoreRegion(String code);

    ParameterDto getCurrentParameter(String paramCode);

    List<Integer> findChangedEntryIds(int leftParamId, int rightParamId);

}
