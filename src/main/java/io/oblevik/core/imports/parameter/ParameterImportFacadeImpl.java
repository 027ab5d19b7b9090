/*
 * Implements parameter import and deletion. Each public import overload picks an entries executor
 * (the configured one, one built around pre-fetched rows and all dictionaries, or an empty one for
 * AI model sources) and passes it to one private pipeline: optional validation, then a
 * write-access check, then saving through the parameter manager. Validation failures, missing
 * rights and exceptions while saving are returned as ERROR results rather than thrown. Deletion
 * reads the parameter view of the given profile inside a bound work session, filters it by code,
 * and marks each match for deletion in turn, reporting progress before each.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.common.profiler.annotation.LogExecutionTime;
import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.imports.FakeProgressListener;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.ImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;
import io.oblevik.core.imports.parameter.entry.executor.EmptyEntriesImportExecutor;
import io.oblevik.core.imports.parameter.entry.executor.PreFetchedParameterEntriesImportExecutor;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;
import io.oblevik.core.mp.service.DictionaryService;
import io.oblevik.core.mp.service.ImportParameterEntriesExecutor;
import io.oblevik.core.mp.service.ImportResult;
import io.oblevik.core.mp.service.ParameterManager;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.perspective.PerspectiveProvider;
import io.oblevik.core.mp.service.tag.TagAuthFacade;
import io.oblevik.core.mp.service.worksession.WorkSessionBinder;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ParameterImportFacadeImpl implements ParameterImportFacade {

    private final ParameterManager parameterManager;
    private final ImportHelper importHelper;
    private final TagAuthFacade tagAuthFacade;
    private final ParameterValidator validator;
    /**
     * Used only to run the parameter-view query of getParamsToDelete inside a bound session.
     */
    private final WorkSessionBinder bindHelperService;
    private final PerspectiveProvider perspectiveProvider;
    private final DictionaryService dictionaryService;

    @Override
    public ParameterImportResult importParameter(
            EntriesFetchExecutorImportConfiguration importConfiguration, String currentProfileCode) {
        log.debug("enter importParameter, code={}", importConfiguration.getParameter());
        // Start time in milliseconds, so the leave log can show how long the whole import took.
        long t = System.currentTimeMillis();
        ParameterImportResult result = importParameter(importConfiguration, importConfiguration.getEntriesExecutor(),
                currentProfileCode);
        log.debug("leave importParameter, time={}, result={}", System.currentTimeMillis() - t, result);
        return result;
    }

    @Override
    public ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration,
            String currentProfileCode) {
        ParameterDto parameter = importConfiguration.getParameter();
        Collection<String[]> entries = importConfiguration.getEntries();
        log.debug("importing parameter:{} with {} entries", parameter, entries);
        log.trace("entries:{}", entries);
        // All dictionaries are loaded once per call and handed to the executor together with the
        // raw string-array rows.
        Set<Dictionary> dictionaries = dictionaryService.findAllDictionaries();
        return importParameter(importConfiguration, new PreFetchedParameterEntriesImportExecutor(importHelper, entries,
                importConfiguration.getProgressListener(), dictionaries), currentProfileCode);
    }
    
    @Override
    public ParameterImportResult importParameter(AiModelSourceImportConfiguration importConfiguration, String currentProfileCode) {
        log.debug("enter importParameter AI model source, code={}", importConfiguration.getParameter());
        long t = System.currentTimeMillis();
        // AI model sources bring no entry rows, so an empty executor fills the executor slot of
        // the shared pipeline, which then saves the AI model source instead.
        ParameterImportResult result = importParameter(importConfiguration, new EmptyEntriesImportExecutor(), currentProfileCode);
        log.debug("leave importParameter AI model source, time={}, result={}", System.currentTimeMillis() - t, result);
        return result;
    }

    /**
     * Validation runs only when the configuration asks for it and comes before the access check,
     * so an invalid parameter returns its validation messages even when the user also lacks write
     * rights.
     */
    private ParameterImportResult importParameter(ImportConfiguration importConfiguration,
            ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {

        ParameterDto parameter = importConfiguration.getParameter();

        if (importConfiguration.isValidateParameter()) {
            log.debug("validating parameter:{}", parameter.getCode());
            ValidationResult validationResult = validator.validate(parameter);
            log.debug("validation result:{}", validationResult);
            if (validationResult.isNotValid()) {
                return createValidationErrorImportResult(parameter, validationResult);
            }
        }

        if (parameterManager.hasWriteAccess(parameter)) {
            // The instanceof check sends AI model source configurations to the saving overload
            // that takes the source; the empty executor passed in is not used on that path.
            if (importConfiguration instanceof AiModelSourceImportConfiguration) {
                return saveParameter(parameter, ((AiModelSourceImportConfiguration) importConfiguration).getAiModelSource(), currentProfileCode);
            } else {
                return saveParameter(parameter, entriesExecutor, currentProfileCode);
            }
        } else {
            return createMissingRightsImportResult(parameter);
        }
    }

    private ParameterImportResult saveParameter(ParameterDto parameter,
            ImportParameterEntriesExecutor entriesExecutor, String currentProfileCode) {
        try {
            log.debug("importing parameter: {}", parameter);
            // The profile used for the import is the one stored on the parameter itself, not
            // currentProfileCode.
            String effectiveProfileCode = parameter.getProfileCode();
            ImportResult result = parameterManager.importParameter(parameter, entriesExecutor, effectiveProfileCode);
            // A skipped parameter gets SKIP status and a localized message, with no entries result
            // attached.
            if (result == ImportResult.SKIP) {
                String msg = Messages.message("import.progressWindow.elementWasSkipped");
                return new ParameterImportResult(GeneralImportStatus.SKIP, createIdentifier(parameter), msg);
            }
            return new ParameterImportResult(GeneralImportStatus.OK, createIdentifier(parameter))
                    .withEntriesImportResult(entriesExecutor.getResult());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage())
                    .withEntriesImportResult(entriesExecutor.getResult());
        }
    }
    
    /**
     * Same flow as the executor overload, but no entries result is attached on any path.
     */
    private ParameterImportResult saveParameter(ParameterDto parameter, AiModelSourceDto aiModelSource, String currentProfileCode) {
        try {
            log.debug("importing AI model source parameter: {}", parameter);
            String effectiveProfileCode = parameter.getProfileCode();
            ImportResult result = parameterManager.importParameter(parameter, aiModelSource, effectiveProfileCode);
            if (result == ImportResult.SKIP) {
                String msg = Messages.message("import.progressWindow.elementWasSkipped");
                return new ParameterImportResult(GeneralImportStatus.SKIP, createIdentifier(parameter), msg);
            }
            return new ParameterImportResult(GeneralImportStatus.OK, createIdentifier(parameter));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage());
        }
    }

    /**
     * Joins every non-INFO validation message, each followed by the platform line separator; two
     * non-INFO messages plus one INFO give two lines.
     */
    private ParameterImportResult createValidationErrorImportResult(
            ParameterDto parameter, ValidationResult validationResult) {

        StringBuilder sb = new StringBuilder();
        for (ValidationResult.ValidationMessage validationMessage : validationResult.getMessages()) {
            if (validationMessage.getType() != ValidationMessageType.INFO) {
                sb.append(validationMessage.getMessage()).append(System.lineSeparator());
            }
        }
        log.debug("returning validation error:{} for parameter:{}", sb, parameter.getCode());
        return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter),
                sb.toString());
    }

    /**
     * The localized message gets the parameter code and the missing right names formatted by
     * Arrays.toString, such as "[a, b]".
     */
    private ParameterImportResult createMissingRightsImportResult(ParameterDto parameter) {
        Set<String> missingRightsNames = tagAuthFacade.getUserMissingRightsToModifyParameter(parameter);
        log.debug("missing rights:{} for import parameter:{}", missingRightsNames, parameter.getCode());
        return new ParameterImportResult(GeneralImportStatus.ERROR, createIdentifier(parameter), Messages.message(
                "parametrization.parameters.import.noRights", new Object[]{parameter.getCode(),
                Arrays.toString(missingRightsNames.toArray())}));
    }

    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes,
            String currentProfileCode) {
        // Delegates with a FakeProgressListener in place of a caller-supplied listener.
        return deleteParameters(parameterCodes, deleteGivenCodes, new FakeProgressListener(), currentProfileCode);
    }

    @LogExecutionTime
    @Override
    public Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes,
            ProgressListener progressListener, String currentProfileCode) {

        Collection<ParameterRemovalResult> deleteResults = new ArrayList<>();
        // The full list is collected before any deletion, so its size can be passed as the total
        // on every progress call.
        Collection<ParameterDto> paramsToDelete = getParamsToDelete(parameterCodes, deleteGivenCodes,
                currentProfileCode);
        paramsToDelete.forEach(parameter -> {
            // Progress is reported before each parameter is deleted, with the same total each
            // time.
            progressListener.nextFile(parameter.getCode(), paramsToDelete.size());
            deleteResults.add(deleteParameter(parameter, currentProfileCode));
        });
        log.debug("deleting functions finished");
        return deleteResults;
    }

    private Collection<ParameterDto> getParamsToDelete(Set<String> parameterCodes, boolean deleteGivenCodes,
            String currentProfileCode) {

        // The view for currentProfileCode is streamed, filtered by code and collected into a list,
        // all inside the bound-session call.
        return bindHelperService.computeWithBoundSession(false,
                () -> perspectiveProvider.getParameterView(currentProfileCode).stream()
                        .filter(paramDto -> isParamToDelete(parameterCodes, deleteGivenCodes, paramDto.getCode()))
                        .collect(Collectors.toList()));
    }

    /**
     * Compares two booleans: with deleteGivenCodes true, parameters whose code is in the set are
     * selected; with false, every parameter whose code is not in the set is selected, so an empty
     * set with false selects the whole view.
     */
    private boolean isParamToDelete(Set<String> functionCodes, boolean deleteGivenCodes, String functionCode) {

        return deleteGivenCodes == functionCodes.contains(functionCode);
    }

    /**
     * Marks the parameter for deletion by id within currentProfileCode; a RuntimeException becomes
     * an ERROR result, so the loop in deleteParameters carries on with the remaining parameters.
     */
    private ParameterRemovalResult deleteParameter(ParameterDto parameter, String currentProfileCode) {
        log.debug("deleting parameter:{}, region:{}", parameter.getCode(), parameter.getRegionString());
        try {
            parameterManager.markParameterToDelete(parameter.getId(), currentProfileCode);
            log.debug("parameter:{}, region:{} marked to delete", parameter.getCode(), parameter.getRegionString());
            return new ParameterRemovalResult(GeneralImportStatus.OK, createIdentifier(parameter));
        } catch (RuntimeException e) {
            log.error("", e);
            return new ParameterRemovalResult(GeneralImportStatus.ERROR, createIdentifier(parameter), e.getMessage());
        }
    }

    /**
     * Builds the identifier from code, profile code, region code and region version number, so
     * each result names one region version of the parameter.
     */
    private ParameterIdentifier createIdentifier(ParameterDto parameter) {
        return new ParameterIdentifier(parameter.getCode(), parameter.getProfileCode(),
                parameter.getRegionCode(), parameter.getRegionVersionNumber());
    }
}
