/*
 * Imports one flow element from a snapshot. It turns the element's code into a prefixed function
 * identifier and keeps only the files whose extension key is "flow". Each of those is read through
 * the injected ElementFileReader, and what reads successfully is saved through
 * SnapshotImportFunctionService. Files are tried in turn until one save ends in OK, WARNING or
 * SKIP, and the worst status met along the way becomes the result's status. One
 * ImportMessageComposer per flow gathers the extension, read and save messages into the result
 * text, while the identifier each entry point builds later selects the save method.
 */
package io.oblevik.core.snapshot.job.imp.parfun.flow;

import io.oblevik.common.utils.compare.Comparer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult.ImportAction;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.imports.function.FunctionValidator;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.core.snapshot.job.imp.parfun.ElementCollision;
import io.oblevik.core.snapshot.job.imp.parfun.ElementData;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunElementImporter;
import io.oblevik.core.snapshot.job.imp.parfun.function.ElementFileReader;
import io.oblevik.core.snapshot.job.imp.parfun.function.FunctionReadingResult;
import io.oblevik.core.snapshot.job.imp.parfun.function.ImportMessageComposer;
import io.oblevik.core.snapshot.job.imp.parfun.function.SnapshotImportFunctionService;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.flow.FlowPrefix;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Imports flows from snapshot files
 */
@Slf4j
public class FlowElementImporter implements ParFunElementImporter<FunctionImportResult> {

    /**
     * Statuses are listed from worst to best, so taking min over this order keeps the worst one:
     * ERROR outranks WARNING, which outranks SKIP, which outranks OK.
     */
    private final Comparer<GeneralImportStatus> statusComparerFromWorstToBest = new Comparer<>(
            GeneralImportStatus.ERROR, GeneralImportStatus.WARNING, GeneralImportStatus.SKIP, GeneralImportStatus.OK);

    @NotNull
    private final ElementFileReader flowFileReader;

    @NotNull
    private final SnapshotImportFunctionService importService;

    public FlowElementImporter(@NotNull ElementFileReader flowFileReader,
                               @NotNull SnapshotImportFunctionService importService) {
        this.flowFileReader = flowFileReader;
        this.importService = importService;
    }

    @Override
    public FunctionImportResult importGlobalElement(String code, Map<String, Path> filesByExtension,
                                                    String currentProfileCode, List<ElementData> all) {
        // The identifier carries only the prefixed code with no region info, and the caller's
        // currentProfileCode is forwarded for the save.
        return importFlow(new FunctionIdentifier(FlowPrefix.withPrefix(code)), filesByExtension, currentProfileCode);
    }

    @Override
    public FunctionImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo,
                                                         Map<String, Path> filesByExtension, String currentProfileCode, List<ElementData> all) {
        return importFlow(new FunctionIdentifier(FlowPrefix.withPrefix(code), regionInfo), filesByExtension, currentProfileCode);
    }

    @Override
    public FunctionImportResult importProfileOnlyElement(String code, String profileCode,
                                                         Map<String, Path> filesByExtension, String currentProfileCode, List<ElementData> all) {
        // The profile-only identifier holds the element's profile with null region and version,
        // and that profile code is passed on in place of currentProfileCode.
        return importFlow(
                new FunctionIdentifier(FlowPrefix.withPrefix(code), new ParFunRegionInfoModel(profileCode, null, null)),
                filesByExtension, profileCode);
    }

    @Override
    public FunctionImportResult createCollisionErrorResult(ElementCollision collision) {
        // The message key comes from the collision with "flows" as the element kind, filled with
        // the code, the joined details and the joined paths.
        String message = Messages.message(collision.messageKey("flows"), collision.code(),
                collision.joinedDetails(), collision.joinedPaths());
        // Collision results are always ERROR and, having no single file to point at, use the
        // collision code as their path.
        return new FunctionImportResult(GeneralImportStatus.ERROR, ImportAction.IMPORT,
                new FunctionIdentifier(FlowPrefix.withPrefix(collision.code())), message)
                .withPath(collision.code());
    }

    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo,
                                        Map<String, Path> filesByExtension) {
        // Always false, so flows are imported in the same pass whatever their code, region or
        // files.
        return false;
    }

    @Override
    public void addDictionary(String dictionary, Set<String> values) {
        // nothing to do for flows
    }


    /**
     * Filters by extension, then for each flow file reads it, saves it when the read succeeded,
     * folds the statuses into worstStatus and records messages. The first save ending in OK,
     * WARNING or SKIP ends the loop; if none does, the failed result carries the worst status
     * seen.
     */
    private FunctionImportResult importFlow(FunctionIdentifier flowIdentifier, Map<String, Path> filesByExtension,
                                            String currentProfileCode) {
        log.debug("start importing flow {} from snapshot", flowIdentifier.getFunctionCode());
        logIfRegionAndVersionAttached(flowIdentifier);

        ImportMessageComposer messageComposer = new ImportMessageComposer();

        // Files with other extensions are never read, but each gets an invalid-extension message
        // before any flow file is processed.
        List<Entry<String, Path>> filesToProcess = getFilesWithCorrectExtension(filesByExtension, messageComposer);

        // With nothing to read, including an empty map, the flow ends as WARNING, not ERROR,
        // carrying the invalid-extension messages plus a no-matching-file message.
        if (filesToProcess.isEmpty()) {
            return getNoCorrectExtensionResult(flowIdentifier, messageComposer, getPath(filesByExtension));
        }
        // if there is more than one file, the import status starts at warning
        GeneralImportStatus worstStatus = filesByExtension.size() == 1 ? GeneralImportStatus.OK : GeneralImportStatus.WARNING;
        if (log.isTraceEnabled()) {
            log.trace("size of filesByExtension: {}, temporary import status: [{}]", filesByExtension.size(), worstStatus);
        }

        // The starting status counts every entry of filesByExtension, not just flow files. A map
        // holding a.flow and a.txt starts at WARNING, so an OK read and an OK save give
        // min(WARNING, OK, OK) = WARNING. A lone a.flow that reads OK and saves as SKIP ends as
        // SKIP.
        for (int i = 0; i < filesToProcess.size(); i++) {
            Entry<String, Path> element = filesToProcess.get(i);
            log.debug("processing file {}", element.getValue());

            FunctionReadingResult readResult = flowFileReader.readFlow(flowIdentifier.getFunctionCode(), element.getValue(),
                    element.getKey());

            FunctionImportResult saveResult = null;
            // Only OK or WARNING reads reach saveFlow; an ERROR read leaves saveResult null, so
            // only the read status is folded in.
            if (isSuccess(readResult.getStatus())) {
                saveResult = saveFlow(readResult, flowIdentifier, currentProfileCode);
            }

            if (saveResult == null) {
                worstStatus = compareResults(worstStatus, readResult);
            } else {
                worstStatus = compareResults(worstStatus, readResult, saveResult);
            }

            if (log.isTraceEnabled()) {
                log.trace("compared import status: [{}]", worstStatus);
            }

            // Runs for every attempted file and receives a null saveResult when no save was
            // attempted.
            messageComposer.addReadSaveMessage(readResult, saveResult);

            // SKIP counts as done here, so a flow the service skipped is not retried from a later
            // file; the remaining files are recorded as unprocessed before returning.
            if (saveResult != null && isSuccessOrSkip(saveResult.getImportStatus())) {
                addUnprocessedFilesMessage(filesToProcess.subList(i + 1, filesToProcess.size()), messageComposer);
                return getSuccessfulSaveResult(worstStatus, flowIdentifier, messageComposer.toString(),
                        getPath(filesByExtension));
            }
        }

        // Reached only when no save ended in OK, WARNING or SKIP, which includes the case where
        // every read failed.
        return getFailedImportResult(worstStatus, flowIdentifier, messageComposer.toString(), getPath(filesByExtension));
    }

    private void logIfRegionAndVersionAttached(FunctionIdentifier identifier) {
        if (StringUtils.isNotBlank(identifier.getRegionCode())) {
            log.debug("flow is attached to region: {} and version: {}", identifier.getRegionCode(),
                    identifier.getVersion());
        }
    }

    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult) {
        if (log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}] \n- flow reading status [{}]",
                    worstStatus, readResult.getStatus());
        }
        worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus());
        return worstStatus;
    }

    /**
     * Used when a save was attempted: the read and save statuses are folded together, so a WARNING
     * start followed by an OK read and an OK save still leaves WARNING.
     */
    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult,
                                               FunctionImportResult saveResult) {
        log.debug("flow saved with result: {}", saveResult.getImportStatus());

        if (log.isTraceEnabled()) {
            log.trace(
                    "start comparing statuses: \n- temporary import status [{}]  \n- flow reading status [{}]  \n- flow saving status [{}]",
                    worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        }
        worstStatus = statusComparerFromWorstToBest.min(worstStatus, readResult.getStatus(),
                saveResult.getImportStatus());
        return worstStatus;
    }

    private FunctionImportResult getNoCorrectExtensionResult(FunctionIdentifier flowIdentifier,
                                                             ImportMessageComposer messageComposer, String path) {
        log.debug("stop importing flow {}. No files with correct extension found. Flow import status: [{}]",
                flowIdentifier.getFunctionCode(), GeneralImportStatus.WARNING);

        messageComposer.addNoFileWithCorrectExtensionMessage();

        return new FunctionImportResult(GeneralImportStatus.WARNING, ImportAction.IMPORT, flowIdentifier,
                messageComposer.toString()).withPath(path);
    }

    /**
     * The status is the folded worst status rather than the save status alone, so an earlier
     * failed file or a WARNING start still shows in a successful result.
     */
    private FunctionImportResult getSuccessfulSaveResult(GeneralImportStatus worstStatus,
                                                         FunctionIdentifier flowIdentifier, String message, String pathForResult) {
        if (worstStatus == GeneralImportStatus.SKIP) {
            log.debug("stop importing flow {}. Flow read from file {} was skipped. Flow import status: [{}]",
                    flowIdentifier.getFunctionCode(), pathForResult, worstStatus);
        } else {
            log.debug("stop importing flow {}. Flow read from file {} saved successfully. Flow import status: [{}]",
                    flowIdentifier.getFunctionCode(), pathForResult, worstStatus);
        }

        return new FunctionImportResult(worstStatus, ImportAction.IMPORT, flowIdentifier, message)
                .withPath(pathForResult);
    }

    private FunctionImportResult getFailedImportResult(GeneralImportStatus worstStatus,
                                                       FunctionIdentifier flowIdentifier, String message, String pathForResult) {
        log.debug("stop importing flow {}. Import failed for all files associated with the flow. Import status: [{}]",
                flowIdentifier.getFunctionCode(), worstStatus);

        return new FunctionImportResult(worstStatus, ImportAction.IMPORT, flowIdentifier, message)
                .withPath(pathForResult);
    }

    /**
     * Records each file after the one that was saved, so the message shows which files were never
     * read.
     */
    private void addUnprocessedFilesMessage(List<Entry<String, Path>> unprocessedFiles,
                                            ImportMessageComposer messageComposer) {
        unprocessedFiles.forEach(entry -> {
            messageComposer.addUnprocessedFileMessage(entry.getValue());
            log.debug("skipping file {} - flow already saved", entry.getValue());
        });
    }

    /**
     * Builds the path shown in the result: null for an empty map, the file path for a single
     * entry, otherwise a wildcard from the first path the map iterates. For example, /snap/a.flow
     * among several entries gives parent /snap resolved with base name a, plus ".*", that is
     * /snap/a.*; a path without a parent gives a.*.
     */
    private String getPath(@NotNull Map<String, Path> filesByExtension) {
        if (filesByExtension.isEmpty()) {
            return null;
        }
        Path elementPath = filesByExtension.values().iterator().next();
        if (filesByExtension.size() == 1) {
            return elementPath.toString();
        }
        String baseFileName = FilenameUtils.getBaseName(elementPath.toString());
        Path parent = elementPath.getParent();
        if (parent != null) {
            return parent.resolve(baseFileName) + ".*";
        }
        return baseFileName + ".*";
    }

    private List<Entry<String, Path>> getFilesWithCorrectExtension(Map<String, Path> filesByExtension,
                                                                   ImportMessageComposer messageComposer) {
        List<Entry<String, Path>> result = new ArrayList<>();

        filesByExtension.entrySet().forEach(entry -> {
            String extension = entry.getKey();
            log.debug("verifying file extension {}", extension);
            // The map key must equal "flow" exactly, so "FLOW" or ".flow" is treated as an invalid
            // extension.
            if ("flow".equals(extension)) {
                log.debug("correct file extension");
                result.add(entry);
            } else {
                log.debug("invalid file extension");
                messageComposer.addInvalidExtensionMessage(extension, entry.getValue());
            }
        });
        return result;
    }

    /**
     * Applied to save results, where SKIP also ends the search for a usable file.
     */
    private boolean isSuccessOrSkip(GeneralImportStatus status) {
        return isSuccess(status) || status == GeneralImportStatus.SKIP;
    }

    /**
     * Gates saving after a read; SKIP is not included, so only OK and WARNING reads are saved.
     */
    private boolean isSuccess(GeneralImportStatus status) {
        return status == GeneralImportStatus.OK || status == GeneralImportStatus.WARNING;
    }

    /**
     * Chooses the service call from the identifier. No profile code means the global import with
     * currentProfileCode; a profile without a region code means the profile-only import; both
     * together mean a region parameter definition rebuilt from profile, region code and version.
     * Every branch gets the same validator configuration with categories and code enabled.
     */
    private FunctionImportResult saveFlow(FunctionReadingResult readingResult, FunctionIdentifier identifier,
                                          String currentProfileCode) {
        log.debug("saving flow {} read from file {}", identifier.getFunctionCode(), readingResult.getSourcePath());

        FunctionModel model = readingResult.getFunctionModel();
        String profile = identifier.getProfileCode();
        FunctionValidator.Configuration validatorConfiguration = new FunctionValidator.Configuration()
                .withCategories().withCode();
        FunctionImportResult result;
        if (profile == null) {
            result = importService.importGlobalFunction(model, currentProfileCode, validatorConfiguration);
        } else if (identifier.getRegionCode() == null) {
            result = importService.importProfileOnlyFunction(model, profile, validatorConfiguration);
        } else {
            ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, identifier.getRegionCode(),
                    identifier.getVersion());
            result = importService.importRegionParamDefinition(regionInfo, model, currentProfileCode,
                    validatorConfiguration);
        }

        if (isSuccessOrSkip(result.getImportStatus())) {
            log.debug("flow {} read from file {} process succesfully", identifier.getFunctionCode(),
                    readingResult.getSourcePath());
        } else {
            log.debug("saving flow {} read from file {} failed", identifier.getFunctionCode(),
                    readingResult.getSourcePath());
        }

        return result;
    }

}
