/*
 * Imports one function from its snapshot files. It first filters the files by extension, then
 * reads each valid file with an ElementFileReader, and saves through SnapshotImportFunctionService
 * the first read that succeeds. The three ParFunElementImporter entry points differ only in the
 * FunctionIdentifier they build, and saveFunction later uses that identifier to pick a global,
 * profile-only or region-parameter save. A fresh ImportMessageComposer per import collects
 * messages for invalid extensions, each read and save attempt, and the files left untried. The
 * returned result carries the worst status seen and a path describing the element's files. Files
 * are tried in the map's iteration order, and processing stops at the first save that ends OK,
 * WARNING or SKIP.
 */
package io.oblevik.core.snapshot.job.imp.parfun.function;

import io.oblevik.common.utils.compare.Comparer;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.ImportResult;
import io.oblevik.core.imports.function.FunctionImportResult;
import io.oblevik.core.imports.function.FunctionValidator;
import io.oblevik.core.mp.api.dto.function.FunctionIdentifier;
import io.oblevik.core.mp.service.function.FunctionImplementationFilesUtil;
import io.oblevik.core.snapshot.job.imp.parfun.ElementCollision;
import io.oblevik.core.snapshot.job.imp.parfun.ElementData;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunElementImporter;
import io.oblevik.core.snapshot.model.FunctionModel;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.runtime.core.datasource.snapshot.Messages;

import jakarta.validation.constraints.NotNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class FunctionElementImporter implements ParFunElementImporter<FunctionImportResult> {

    /**
     * Lists statuses from worst to best, and min over this comparer keeps the most severe status.
     * For example, min(OK, OK, SKIP) gives SKIP, while min(WARNING, SKIP) gives WARNING because
     * SKIP ranks as better than WARNING.
     */
    private final Comparer<GeneralImportStatus> statusComparerFromWorstToBest =
            new Comparer<>(GeneralImportStatus.ERROR, GeneralImportStatus.WARNING, GeneralImportStatus.SKIP, GeneralImportStatus.OK);

    @NotNull
    private final ElementFileReader functionFileReader;

    @NotNull
    private final SnapshotImportFunctionService functionService;

    public FunctionElementImporter(@NotNull ElementFileReader functionFileReader, @NotNull SnapshotImportFunctionService functionService) {
        this.functionFileReader = functionFileReader;
        this.functionService = functionService;
    }

    /**
     * Builds an identifier from the code alone and passes the caller's current profile on to the
     * save. The list of all elements is not used here.
     */
    @Override
    public FunctionImportResult importGlobalElement(String code, Map<String, Path> filesByExtension, String currentProfileCode, List<ElementData> all) {
        return importFunction(new FunctionIdentifier(code), filesByExtension, currentProfileCode);
    }

    /**
     * The given profile code goes both into the identifier and into the current-profile argument
     * of the save. Region and version are null, so saveFunction takes the profile-only branch.
     */
    @Override
    public FunctionImportResult importProfileOnlyElement(String code, String profileCode, Map<String, Path> filesByExtension, String currentProfileCode, List<ElementData> all) {
        return importFunction(new FunctionIdentifier(code, new ParFunRegionInfoModel(profileCode, null, null)), filesByExtension, profileCode);
    }

    /**
     * Region info is passed on unchanged, and the caller's current profile is kept.
     */
    @Override
    public FunctionImportResult importRegionParamElement(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension, String currentProfileCode, List<ElementData> all) {
        return importFunction(new FunctionIdentifier(code, regionInfo), filesByExtension, currentProfileCode);
    }

    /**
     * Reports an element whose code clashes with another. The message key is derived for the
     * "functions" kind and filled with the code, the joined details and the joined paths. The
     * result's path is set to the code itself rather than to a file path.
     */
    @Override
    public FunctionImportResult createCollisionErrorResult(ElementCollision collision) {
        String message = Messages.message(
                collision.messageKey("functions"),
                collision.code(),
                collision.joinedDetails(),
                collision.joinedPaths()
        );
        return new FunctionImportResult(
                GeneralImportStatus.ERROR,
                ImportResult.ImportAction.IMPORT,
                new FunctionIdentifier(collision.code()),
                message
        ).withPath(collision.code());
    }

    /**
     * Functions are never deferred: every call answers false whatever its arguments.
     */
    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        return false;
    }

    @Override
    public void addDictionary(String dictionary, Set<String> values) {
        // Functions does not support dictionary
    }

    private FunctionImportResult importFunction(FunctionIdentifier functionIdentifier, Map<String, Path> filesByExtension, String currentProfileCode) {
        log.debug("start importing function {} from snapshot", functionIdentifier.getFunctionCode());
        logIfRegionAndVersionAttached(functionIdentifier);

        ImportMessageComposer messageComposer = new ImportMessageComposer();

        // Entries whose extension FunctionImplementationFilesUtil rejects are dropped, but each is
        // still recorded as a message. Those messages therefore appear in the final text even when
        // another file saves successfully.
        List<Map.Entry<String, Path>> filesToProcess = getFilesWithCorrectExtension(filesByExtension, messageComposer);
        // With no usable file, nothing is read or saved, and the result is a WARNING rather than
        // an ERROR.
        if (filesToProcess.isEmpty()) {
            return getNoCorrectExtensionResult(functionIdentifier, messageComposer, getPath(filesByExtension));
        }

        // The starting status counts every supplied file, including those with invalid extensions.
        // One file starts at OK; two or more start at WARNING, so such an element can finish at
        // best as WARNING.
        GeneralImportStatus worstStatus = filesByExtension.size() == 1 ? GeneralImportStatus.OK : GeneralImportStatus.WARNING;
        if (log.isTraceEnabled()) {
            log.trace("size of filesByExtension: {}, temporary import status: [{}]", filesByExtension.size(), worstStatus);
        }
        // An index loop is used because the tail of the list after the current file is needed once
        // a save succeeds.
        for (int i = 0; i < filesToProcess.size(); i++) {
            Map.Entry<String, Path> element = filesToProcess.get(i);
            log.debug("processing file {}", element.getValue());

            // The reader receives the function code, the file path and the extension key of this
            // map entry.
            FunctionReadingResult readResult = functionFileReader.readFlow(functionIdentifier.getFunctionCode(), element.getValue(), element.getKey());
            FunctionImportResult saveResult = null;
            // Only reads ending OK or WARNING are saved. An ERROR read leaves saveResult null, and
            // the service is not called.
            if (isSuccess(readResult.getStatus())) {
                saveResult = saveFunction(readResult, functionIdentifier, currentProfileCode);
            }

            // Without a save, only the read status is folded in. After a save, both statuses are
            // folded in, so a failed save after a good read still lowers the worst status.
            if (saveResult == null) {
                worstStatus = compareResults(worstStatus, readResult);
            } else {
                worstStatus = compareResults(worstStatus, readResult, saveResult);
            }
            if (log.isTraceEnabled()) {
                log.trace("compared import status: [{}]", worstStatus);
            }

            // Each attempt's read and save messages are appended in file order.
            messageComposer.addReadSaveMessage(readResult, saveResult);

            // A save ending OK, WARNING or SKIP ends the import, and later files are never read.
            // Example: with three valid files where the second saves OK, subList(2, 3) holds only
            // the third, which gets an unprocessed-file message.
            if (saveResult != null && isSuccessOrSkip(saveResult.getImportStatus())) {
                addUnprocessedFilesMessage(filesToProcess.subList(i + 1, filesToProcess.size()), messageComposer);
                return getSuccessfulSaveResult(worstStatus, functionIdentifier, messageComposer.toString(), getPath(filesByExtension));
            }
        }

        // Reached only when no save finished OK, WARNING or SKIP. For example, a WARNING start
        // followed by an ERROR read folds to ERROR.
        return getFailedImportResult(worstStatus, functionIdentifier, messageComposer.toString(), getPath(filesByExtension));
    }

    private void logIfRegionAndVersionAttached(FunctionIdentifier functionIdentifier) {
        if (StringUtils.isNotBlank(functionIdentifier.getRegionCode())) {
            log.debug("function is attached to region: {} and version: {}", functionIdentifier.getRegionCode(), functionIdentifier.getVersion());
        }
    }

    /**
     * Folds a read status alone into the running worst status; used when no save took place.
     */
    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult) {
        if (log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}] \n- function reading status [{}]", worstStatus, readResult.getStatus());
        }
        worstStatus = statusComparerFromWorstToBest
                .min(worstStatus, readResult.getStatus());
        return worstStatus;
    }

    /**
     * Used after a save: logs the save status, then folds the read and save statuses together with
     * the running one.
     */
    private GeneralImportStatus compareResults(GeneralImportStatus worstStatus, FunctionReadingResult readResult, FunctionImportResult saveResult) {
        log.debug("function saved with result: {}", saveResult.getImportStatus());
        if (log.isTraceEnabled()) {
            log.trace("start comparing statuses: \n- temporary import status [{}]  \n- function reading status [{}]  \n- function saving status [{}]",
                    worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        }
        worstStatus = statusComparerFromWorstToBest
                .min(worstStatus, readResult.getStatus(), saveResult.getImportStatus());
        return worstStatus;
    }

    /**
     * The no-valid-extension message is appended after any invalid-extension messages already
     * collected, so those are listed first.
     */
    private FunctionImportResult getNoCorrectExtensionResult(FunctionIdentifier functionIdentifier, ImportMessageComposer messageComposer, String path) {
        log.debug("stop importing function {}. No files with correct extension found. Function import status: [{}]", functionIdentifier.getFunctionCode(), GeneralImportStatus.WARNING);
        messageComposer.addNoFileWithCorrectExtensionMessage();
        return new FunctionImportResult(GeneralImportStatus.WARNING, ImportResult.ImportAction.IMPORT,
                functionIdentifier, messageComposer.toString()).withPath(path);
    }

    /**
     * Returns the folded worst status, which can be below OK, for example WARNING when the element
     * had several files. The skipped-log branch is taken only when the folded status is exactly
     * SKIP.
     */
    private FunctionImportResult getSuccessfulSaveResult(GeneralImportStatus worstStatus, FunctionIdentifier functionIdentifier, String message, String path) {
        if (worstStatus == GeneralImportStatus.SKIP) {
            log.debug("stop importing function {}. Function read from file {} was skipped. Function import status: [{}]", functionIdentifier.getFunctionCode(), path, worstStatus);
        } else {
            log.debug("stop importing function {}. Function read from file {} saved successfully. Function import status: [{}]", functionIdentifier.getFunctionCode(), path, worstStatus);
        }
        return new FunctionImportResult(worstStatus, ImportResult.ImportAction.IMPORT,
                functionIdentifier, message).withPath(path);
    }

    /**
     * The worst status here reflects every failed read or save, with the composed messages for
     * each file.
     */
    private FunctionImportResult getFailedImportResult(GeneralImportStatus worstStatus, FunctionIdentifier functionIdentifier, String message, String path) {
        log.debug("stop importing function {}. Import failed for all files associated with the function. Import status: [{}]",
                functionIdentifier.getFunctionCode(), worstStatus);
        return new FunctionImportResult(
                worstStatus,
                ImportResult.ImportAction.IMPORT,
                functionIdentifier,
                message
        ).withPath(path);
    }

    /**
     * Each untried file gets its own message, in list order.
     */
    private void addUnprocessedFilesMessage(List<Map.Entry<String, Path>> unprocessedFiles, ImportMessageComposer messageComposer) {
        unprocessedFiles.forEach(entry -> {
            messageComposer.addUnprocessedFileMessage(entry.getValue());
            log.debug("skipping file {} - function already saved", entry.getValue());
        });
    }

    /**
     * Returns a path pointing to the element's file.
     *
     * @param filesByExtension element's files
     * @return path to the file, if the element has a single file,
     * or path without an extension with wildcard suffix - ".*", if more than single file for a given element,
     * or null in case when element has no files
     */
    private String getPath(@NotNull Map<String, Path> filesByExtension) {
        // An empty map yields null, for example when importFunction takes its no-usable-file
        // branch with no files at all.
        if (filesByExtension.isEmpty()) return null;

        // When several files exist, only this first entry in iteration order shapes the returned
        // name and directory.
        Path elementPath = filesByExtension.values().iterator().next();

        if (filesByExtension.size() == 1) {
            return elementPath.toString();
        } else {
            // getBaseName drops both directory and extension. For example, entries dir/calc.a and
            // dir/calc.b give dir/calc.*.
            String baseFileName = FilenameUtils.getBaseName(elementPath.toString());
            Path parent = elementPath.getParent();
            if (parent != null) {
                return parent.resolve(baseFileName).toString() + ".*";
            } else {
                // A path with no parent yields just the base name with the wildcard, such as
                // calc.*.
                return baseFileName + ".*";
            }
        }
    }

    /**
     * The result keeps the map's iteration order, which decides which file importFunction tries
     * first.
     */
    private List<Map.Entry<String, Path>> getFilesWithCorrectExtension(Map<String, Path> filesByExtension, ImportMessageComposer messageComposer) {
        List<Map.Entry<String, Path>> result = new ArrayList<>();
        filesByExtension.entrySet().forEach(entry -> {
            String extension = entry.getKey();
            log.debug("verifying file extension {}", extension);
            if (FunctionImplementationFilesUtil.isValidExtension(extension)) {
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
     * SKIP counts as a finished save, so importFunction stops on it just as on OK or WARNING.
     */
    private boolean isSuccessOrSkip(GeneralImportStatus status) {
        return isSuccess(status) || status == GeneralImportStatus.SKIP;
    }

    /**
     * Gates saving: only reads with these statuses reach saveFunction.
     */
    private boolean isSuccess(GeneralImportStatus status) {
        return status == GeneralImportStatus.OK || status == GeneralImportStatus.WARNING;
    }

    /**
     * Picks the service call from the identifier. No profile means a global import under
     * currentProfileCode. A profile without a region code means a profile-only import. A region
     * code means a region-parameter import.
     */
    private FunctionImportResult saveFunction(FunctionReadingResult readingResult, FunctionIdentifier functionIdentifier, String currentProfileCode) {
        log.debug("saving function {} read from file {}", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        FunctionModel functionModel = readingResult.getFunctionModel();
        String profile = functionIdentifier.getProfileCode();
        // Every validation runs except the region check, in all three branches.
        FunctionValidator.Configuration validatorConfiguration =
                new FunctionValidator.Configuration().withAllValidations().exceptRegion();
        FunctionImportResult result;

        if (profile == null) {
            result = functionService.importGlobalFunction(functionModel, currentProfileCode, validatorConfiguration);
        } else if (functionIdentifier.getRegionCode() == null) {
            result = functionService.importProfileOnlyFunction(functionModel, profile, validatorConfiguration);
        } else {
            // Rebuilds region info from the identifier's profile, region code and version;
            // currentProfileCode is passed alongside it.
            ParFunRegionInfoModel regionInfo = new ParFunRegionInfoModel(profile, functionIdentifier.getRegionCode(),
                    functionIdentifier.getVersion());
            result = functionService.importRegionParamDefinition(regionInfo, functionModel, currentProfileCode, validatorConfiguration);
        }

        // The outcome is only logged here, and the service result is returned unchanged.
        if (isSuccessOrSkip(result.getImportStatus())) {
            log.debug("function {} read from file {} process succesfully", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        } else {
            log.debug("saving function {} read from file {} failed", functionIdentifier.getFunctionCode(), readingResult.getSourcePath());
        }

        return result;
    }

}
