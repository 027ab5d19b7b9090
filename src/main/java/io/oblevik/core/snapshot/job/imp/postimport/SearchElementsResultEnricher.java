/*
 * Turns the outcome of a global usage search, run after a snapshot import, into removal entries
 * inside the import result. enrichResult updates the function, parameter and flow job results in
 * place, and only those already present in the result. Each job gets entries from three sources,
 * all with the REMOVAL action: elements blocked by other usages become WARNING, elements queued
 * for removal for that job's type become OK, and elements the user has no rights for become ERROR.
 * Each job's status is recalculated after its entries are added, and the whole result's status is
 * recalculated after all three jobs.
 */
package io.oblevik.core.snapshot.job.imp.postimport;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.Parameterisable;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;
import io.oblevik.core.snapshot.SnapshotElement;
import io.oblevik.core.snapshot.imp.SnapshotImportResult;
import io.oblevik.core.snapshot.job.imp.result.FlowJobResult;
import io.oblevik.core.snapshot.job.imp.result.FunctionJobResult;
import io.oblevik.core.snapshot.job.imp.result.ParameterJobResult;
import io.oblevik.runtime.function.FunctionType;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class SearchElementsResultEnricher implements ResultEnricher<SnapshotSearchResult> {

    /**
     * Both mappers build an identifier from the same four values: code, profile code, region code
     * and region version number. Only the identifier type differs.
     */
    private static final Function<Parameterisable, ParameterIdentifier> PARAMETER_MAPPER =
            parameterisable -> new ParameterIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());
    private static final Function<Parameterisable, FunctionIdentifier> FUNCTION_MAPPER =
            parameterisable -> new FunctionIdentifier(parameterisable.getCode(), parameterisable.getProfileCode(), parameterisable.getRegionCode(), parameterisable.getRegionVersionNumber());

    /**
     * Mutates result in place and returns nothing. The job results are the same objects, so the
     * map keeps its entries.
     */
    public void enrichResult(SnapshotImportResult result, SnapshotSearchResult elementsForEnrichment) {
        log.debug("enriching result with found elements from global search");
        // Returns early only when all three collections are empty. The overall to-be-removed list
        // is checked here, but each job later reads only its own slice through
        // getElementsToBeRemovedFor.
        if (CollectionUtils.isEmpty(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages()) && CollectionUtils.isEmpty(elementsForEnrichment.getElementsToBeRemoved())
            && CollectionUtils.isEmpty(elementsForEnrichment.getElementsWithoutRightsWithMessages())) {
            log.debug("nothing to enrich");
            return;
        }
        // computeIfPresent skips a job type that has no entry, so a snapshot without functions
        // gains no function job. The cast assumes that the value under each key has that job's
        // result class.
        result.getJobResults().computeIfPresent(SnapshotElement.FUNCTION, (key, value) -> enrichFunctionResult(elementsForEnrichment, (FunctionJobResult) value));
        result.getJobResults().computeIfPresent(SnapshotElement.PARAM, (key, value) -> enrichParameterResult(elementsForEnrichment, (ParameterJobResult) value));
        result.getJobResults().computeIfPresent(SnapshotElement.FLOW, (key, value) -> enrichFlowResult(elementsForEnrichment, (FlowJobResult) value));
        // Must run after the three job updates. The overall status is derived from the job
        // statuses just recalculated inside each enrich method.
        result.recalculateStatusAfterCleaningElements();
        log.debug("enriching result with found elements from global search");
    }

    /**
     * Adds the blocked entries first, then the queued entries, then the no-rights entries, keeping
     * only ParameterDto keys from the map sources. The lists come from Collectors.toList and are
     * extended with addAll before being handed to the job.
     */
    private ParameterJobResult enrichParameterResult(SnapshotSearchResult elementsForEnrichment, ParameterJobResult value) {
        List<ParameterImportResult> parameterImportResults = buildDependentParametersResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
        parameterImportResults.addAll(buildDependentParametersResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.PARAM)));
        parameterImportResults.addAll(buildNoRightsParametersResult(elementsForEnrichment.getElementsWithoutRightsWithMessages()));
        value.addImportResults(parameterImportResults);
        value.recalculateOverallJobStatus();
        return value;
    }

    /**
     * Blocked entries are filtered only by FunctionDto and not by flow type, so the same blocked
     * function also appears in the flow job. No-rights entries are split, with flow set to false
     * here.
     */
    private FunctionJobResult enrichFunctionResult(SnapshotSearchResult elementsForEnrichment, FunctionJobResult value) {
        List<FunctionImportResult> functionImportResults = buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
        functionImportResults.addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FUNCTION)));
        functionImportResults.addAll(buildNoRightsFunctionsResult(elementsForEnrichment.getElementsWithoutRightsWithMessages(), false));
        value.addImportResults(functionImportResults);
        value.recalculateOverallJobStatus();
        return value;
    }

    /**
     * Mirrors the function job, but takes the FLOW slice of queued elements and only no-rights
     * functions whose type is FLOW.
     */
    private FlowJobResult enrichFlowResult(SnapshotSearchResult elementsForEnrichment, FlowJobResult value) {
        List<FunctionImportResult> flowImportResults = buildDependentFunctionsResult(elementsForEnrichment.getElementsThatCantBeRemovedWithMessages());
        flowImportResults.addAll(buildDependentFunctionsResult(elementsForEnrichment.getElementsToBeRemovedFor(SnapshotElement.FLOW)));
        flowImportResults.addAll(buildNoRightsFunctionsResult(elementsForEnrichment.getElementsWithoutRightsWithMessages(), true));
        value.addImportResults(flowImportResults);
        value.recalculateOverallJobStatus();
        return value;
    }

    /**
     * Maps queued elements, which carry their own message, into OK removal entries. An empty list
     * yields an empty list.
     */
    private List<FunctionImportResult> buildDependentFunctionsResult(List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
    }

    private List<ParameterImportResult> buildDependentParametersResult(List<SnapshotSearchResult.ParametrisedSnapshotElement> elementsToBeRemoved) {
        return elementsToBeRemoved.stream().map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
    }

    /**
     * The map mixes parameters and functions, so the instanceof filter keeps only parameters. For
     * example, a map with one ParameterDto and one FunctionDto gives one entry here.
     */
    private List<ParameterImportResult> buildDependentParametersResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet().stream().filter(e -> e.getKey() instanceof ParameterDto).map(this::mapSearchEntryToParameterImportResult).collect(Collectors.toList());
    }

    private List<FunctionImportResult> buildDependentFunctionsResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet().stream().filter(e -> e.getKey() instanceof FunctionDto).map(this::mapSearchEntryToFunctionImportResult).collect(Collectors.toList());
    }

    private List<ParameterImportResult> buildNoRightsParametersResult(Map<Parameterisable, String> elementsWithMessages) {
        return elementsWithMessages.entrySet().stream().filter(e -> e.getKey() instanceof ParameterDto).map(this::mapNoRightsEntryToParameterImportResult).collect(Collectors.toList());
    }

    /**
     * An entry passes only if its key is a FunctionDto and its flow status equals the flag. With
     * flow set to true, a plain function is dropped and a flow is kept.
     */
    private List<FunctionImportResult> buildNoRightsFunctionsResult(Map<Parameterisable, String> elementsWithMessages, boolean flow) {
        return elementsWithMessages.entrySet().stream().filter(e -> {
            Object key = e.getKey();
            return  (key instanceof FunctionDto functionDto && isFlow(functionDto) == flow);
        }).map(this::mapNoRightsEntryToFunctionImportResult).collect(Collectors.toList());
    }

    /**
     * Flow status comes from the function's type compared against FunctionType.FLOW.
     */
    private boolean isFlow(FunctionDto functionDto) {
        return FunctionType.FLOW.isEqualTo(functionDto.getType());
    }

    /**
     * Status is OK, and the path is the element's own code.
     */
    private ParameterImportResult mapSearchEntryToParameterImportResult(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
        Parameterisable element = parametrisedSnapshotElement.getElement();
        ParameterIdentifier pId = PARAMETER_MAPPER.apply(element);
        return new ParameterImportResult(GeneralImportStatus.OK, pId, parametrisedSnapshotElement.getMessage(), element.getCode(), ImportResult.ImportAction.REMOVAL);
    }

    /**
     * Status is WARNING, and the map value is used as the message. The path is the parameter code
     * read back from the identifier, which equals the key's code.
     */
    private ParameterImportResult mapSearchEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
        ParameterIdentifier pId = PARAMETER_MAPPER.apply(entry.getKey());
        return new ParameterImportResult(GeneralImportStatus.WARNING, pId, entry.getValue(), pId.getParameterCode(),ImportResult.ImportAction.REMOVAL);
    }

    /**
     * Status is OK, and the path is set afterwards through withPath to the element's code.
     */
    private FunctionImportResult mapSearchEntryToFunctionImportResult(SnapshotSearchResult.ParametrisedSnapshotElement parametrisedSnapshotElement) {
        Parameterisable element = parametrisedSnapshotElement.getElement();
        FunctionIdentifier fId = FUNCTION_MAPPER.apply(element);
        return new FunctionImportResult(GeneralImportStatus.OK, ImportResult.ImportAction.REMOVAL, fId, parametrisedSnapshotElement.getMessage()).withPath(element.getCode());
    }

    /**
     * Status is WARNING for a function still in use. The path is the function code taken from the
     * identifier.
     */
    private FunctionImportResult mapSearchEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
        FunctionIdentifier fId = FUNCTION_MAPPER.apply(entry.getKey());
        return new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.REMOVAL, fId, entry.getValue()).withPath(fId.getFunctionCode());
    }

    /**
     * Status is ERROR for a parameter the user lacks rights to remove. Apart from the status, the
     * entry has the same shape as the blocked variant.
     */
    private ParameterImportResult mapNoRightsEntryToParameterImportResult(Map.Entry<Parameterisable, String> entry) {
        ParameterIdentifier pId = PARAMETER_MAPPER.apply(entry.getKey());
        return new ParameterImportResult(GeneralImportStatus.ERROR, pId, entry.getValue(), pId.getParameterCode(), ImportResult.ImportAction.REMOVAL);
    }

    /**
     * Status is ERROR for a function or flow without rights. The path is the function code.
     */
    private FunctionImportResult mapNoRightsEntryToFunctionImportResult(Map.Entry<Parameterisable, String> entry) {
        FunctionIdentifier fId = FUNCTION_MAPPER.apply(entry.getKey());
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportResult.ImportAction.REMOVAL, fId, entry.getValue()).withPath(fId.getFunctionCode());
    }

}
