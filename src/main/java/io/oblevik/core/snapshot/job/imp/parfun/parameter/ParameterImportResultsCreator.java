/*
 * Builds ParameterImportResult values for the problems found while importing parameters. Each
 * method keeps no state: it chooses a status, a localized message from Messages.message and an
 * identifier, and attaches the source path. Collisions, missing regions or versions, empty
 * directories, failed conversions, regions on dictionaries, missing AI model parts and general
 * failures give ERROR. Missing or misnamed matrix files, orphaned matrices, invalid definition
 * extensions, unexpected files and external source problems give WARNING.
 */
package io.oblevik.core.snapshot.job.imp.parfun.parameter;

import io.oblevik.core.exception.region.RegionNotFoundException;
import io.oblevik.core.exception.region.RegionVersionNotFoundException;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;
import io.oblevik.core.snapshot.job.imp.parfun.ElementCollision;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import java.nio.file.Path;
import java.util.List;

import static io.oblevik.core.imports.GeneralImportStatus.ERROR;
import static io.oblevik.core.imports.GeneralImportStatus.WARNING;

class ParameterImportResultsCreator {

    /**
     * The collision supplies the message key for "parameters", and the message arguments are the
     * code, the joined details and the joined paths. The fourth constructor argument is the
     * collision code itself.
     */
    ParameterImportResult getCollisionErrorResult(ElementCollision collision) {
        return new ParameterImportResult(ERROR,
                new ParameterIdentifier(collision.code()), Messages.message(collision.messageKey("parameters"),
                collision.code(), collision.joinedDetails(), collision.joinedPaths()),collision.code());
    }

    ParameterImportResult getErrorResultWhenRegionVersionNotFound(String code, RegionVersionNotFoundException exception, String path) {
        // Region info is rebuilt from the exception's profile, region and version, so the
        // identifier names the exact region version. The message lists version, region and profile
        // in that order.
        var regionInfo = new ParFunRegionInfoModel(exception.getProfileCode(), exception.getRegionCode(), exception.getVersionNumber());
        return new ParameterImportResult(ERROR,
                new ParameterIdentifier(code, regionInfo), Messages.message("parametrization.parameters.import.error.region.version.not.found",
                exception.getVersionNumber(), exception.getRegionCode(), exception.getProfileCode()), path);
    }

    ParameterImportResult getErrorResultWhenRegionNotFound(String code, RegionNotFoundException exception, String path) {
        // Only the region is missing, so the identifier's region info carries no version number.
        var regionInfo = ParFunRegionInfoModel.createModelWithNullVersionNumber(exception.getProfileCode(), exception.getRegionCode());
        return new ParameterImportResult(ERROR,
                new ParameterIdentifier(code, regionInfo), Messages.message("parametrization.parameters.import.error.region.not.found",
                exception.getRegionCode(), exception.getProfileCode()), path);
    }

    /**
     * The path is used both as the message argument and as the result's path.
     */
    ParameterImportResult getErrorResultWhenEmptyDirectory(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(ERROR,
                identifier, Messages.message("parametrization.parameters.import.error.empty.directory", path), path);
    }

    ParameterImportResult getConversionFailedResult(ParameterIdentifier identifier, String path) {
        // The identifier object is passed as a message argument, so its string form appears in the
        // text.
        final String message = Messages.message("parametrization.parameters.import.error.file.conversion.failed", identifier, path);
        return new ParameterImportResult(ERROR,
                identifier, message, path);
    }

    ParameterImportResult getMissingMatrixFileResult(ParameterIdentifier identifier, String path) {
        // Marked WARNING even though the message key sits under the error keys; the same holds for
        // the invalid-extension and not-found-definition results below.
        return new ParameterImportResult(WARNING,
                identifier, Messages.message("parametrization.parameters.import.error.not.found.matrix.file"), path);
    }

    /**
     * Only the parameter code goes into the message, not the region details from the identifier.
     */
    ParameterImportResult getDictionaryToRegionResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(ERROR,
                identifier, Messages.message("parametrization.parameters.import.error.regionAssignedToDictionary", identifier.getParameterCode()), path);
    }

    ParameterImportResult getInvalidExtensionMatrixFileResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(WARNING,
                identifier, Messages.message("parametrization.parameters.import.error.extension.invalid.matrix.file"), path);
    }

    /**
     * The caller's text is inserted into the definition-not-found template rather than used as the
     * whole message.
     */
    ParameterImportResult getOrphanedMatrixFileResult(ParameterIdentifier identifier, String message, String path) {
        return new ParameterImportResult(WARNING,
                identifier, Messages.message("parametrization.parameters.import.error.not.found.definition", message), path);
    }

    ParameterImportResult getInvalidExtensionDefinitionFileResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(WARNING,
                identifier, Messages.message("parametrization.parameters.import.error.extension.invalid.definition"), path);
    }

    /**
     * The whole list of paths is passed as one message argument.
     */
    ParameterImportResult getUnexpectedFilesResult(ParameterIdentifier identifier, List<Path> unexpectedFiles, String path) {
        var message = Messages.message("import.unexpected.files", unexpectedFiles);
        return new ParameterImportResult(WARNING, identifier, message, path);
    }

    /**
     * The caller passes the missing external source codes as one string, which fills the template.
     */
    ParameterImportResult getParameterWithMissingExternalSourcesInEnvResult(ParameterIdentifier identifier, String externalDataSources, String path) {
        return new ParameterImportResult(WARNING, identifier, Messages.message("parametrization.parameters.import.warn.externalSourceNotAvailable", externalDataSources), path);
    }

    ParameterImportResult getParameterWithMissingExternalSourcesResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(WARNING, identifier, Messages.message("parametrization.parameters.import.warn.externalSourceNull"), path);
    }

    ParameterImportResult getParameterWithMissingAiModelSourceDefinitionResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(ERROR, identifier, Messages.message("parametrization.parameters.import.error.aiModelSourceDefinitionMissing"), path);
    }

    ParameterImportResult getParameterWithMissingAiModelContentResult(ParameterIdentifier identifier, String path) {
        return new ParameterImportResult(ERROR, identifier, Messages.message("parametrization.parameters.import.error.aiModelContentMissing"), path);
    }

    /**
     * The caller's message is used as it is, with no resource lookup.
     */
    ParameterImportResult getOverallErrorResult(ParameterIdentifier identifier, String message, String path) {
        return new ParameterImportResult(ERROR, identifier, message, path);
    }
}
