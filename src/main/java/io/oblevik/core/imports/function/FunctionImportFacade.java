/*
 * Imports a single function in three guarded steps, each of which can end the call early with an
 * ERROR result: validation, the write-rights check, and the manager's import. The manager's
 * outcome is translated case by case into an import status, with a skip message or the manager's
 * info text. Runtime exceptions from the import are logged and turned into an ERROR result
 * carrying the exception's message. Every result is marked as an IMPORT action and carries the
 * function's identifier and log level.
 */
package io.oblevik.core.imports.function;

import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult.ImportAction;
import io.oblevik.core.imports.ValidationResult;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.core.mp.service.FunctionManager;
import io.oblevik.core.mp.service.ImportResult;
import io.oblevik.core.mp.service.function.ValidationMessageType;
import io.oblevik.core.mp.service.tag.TagAuthFacade;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.util.EnumSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Imports one function (or flow): validates it as the configuration says, checks the user's
 * write rights, then hands it to the FunctionManager. Every outcome, failures included, comes
 * back as a FunctionImportResult.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FunctionImportFacade {

    private final FunctionManager functionManager;
    private final FunctionValidator functionValidator;
    private final TagAuthFacade tagAuthFacade;

    /**
     * @param currentProfileCode profile the function goes to; null for a global function
     */
    public FunctionImportResult importFunction(FunctionDto function, FunctionValidator.Configuration validatorConfiguration,
                                               String currentProfileCode) {
        // Built before validation, so even a rejected function can be identified in its result.
        FunctionIdentifier identifier = new FunctionIdentifier(function.getName(), function.getProfileCode(),
                function.getRegionCode(), function.getRegionVersionNumber());
        ValidationResult validation = functionValidator.validate(function, validatorConfiguration, currentProfileCode);
        if (validation.isNotValid()) {
            // Errors and warnings are joined with the platform line separator; stripEnd with null
            // removes trailing whitespace, including a final separator.
            String message = StringUtils.stripEnd(validation.getMessage(
                    EnumSet.of(ValidationMessageType.ERROR, ValidationMessageType.WARN), System.lineSeparator()), null);
            log.debug("function {} not valid: {}", function.getName(), message);
            return result(GeneralImportStatus.ERROR, identifier, message, function);
        }
        // Only reached for a valid function; the missing rights are shown in Set.toString form,
        // e.g. "[a, b]".
        if (!functionManager.isWriteAccess(function)) {
            Set<String> missingRights = tagAuthFacade.getUserMissingRightsToModifyFunction(function);
            return result(GeneralImportStatus.ERROR, identifier, Messages.message("parametrization.functions.import.noRights",
                    function.getName(), missingRights.toString()), function);
        }
        try {
            ImportResult importResult = functionManager.importFunction(function, currentProfileCode);
            log.debug("function {} imported: {}", function.getName(), importResult);
            // Switch expression over the manager's status; a new constant needs a case here,
            // otherwise the switch no longer compiles.
            return switch (importResult.getStatus()) {
                case DONE -> result(GeneralImportStatus.OK, identifier, null, function);
                case SKIP -> result(GeneralImportStatus.SKIP, identifier,
                        Messages.message("import.progressWindow.elementWasSkipped"), function);
                case ERROR -> result(GeneralImportStatus.ERROR, identifier, importResult.getInfo(), function);
            };
        } catch (RuntimeException e) {
            log.error("import of function {} failed", function.getName(), e);
            return result(GeneralImportStatus.ERROR, identifier, e.getMessage(), function);
        }
    }

    private static FunctionImportResult result(GeneralImportStatus status, FunctionIdentifier identifier, String message,
                                               FunctionDto function) {
        // The action is always IMPORT, whatever the status.
        return new FunctionImportResult(status, ImportAction.IMPORT, identifier, message, function.getLogLevel());
    }
}
