/*
 * Imports one parameter element of a snapshot from a map of its files keyed by extension, for a
 * global, profile-only or region-version element. The definition file is parsed into a model and
 * then a DTO, and the result picks a branch: a report on orphaned or unexpected files, an alias,
 * or a master that uses an external source, an AI model source, its own matrix or a matrix
 * borrowed from another element in `all`. Every import goes through importParamService. Files the
 * chosen branch does not use then turn the result into a warning, and the result path is set to
 * the definition file. Exceptions become error results from resultsCreator. shouldPostponeImport
 * flags slave definitions, and the dictionaries map is shared by every validator built here.
 */
package io.oblevik.core.snapshot.job.imp.parfun.parameter;

import io.oblevik.core.dictionary.Dictionary;
import io.oblevik.core.exception.region.RegionNotFoundException;
import io.oblevik.core.exception.region.RegionVersionNotFoundException;
import io.oblevik.core.imports.GeneralImportStatus;
import io.oblevik.core.imports.parameter.ParameterImportResult;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.imports.parameter.entry.executor.SnapshotExecutorUtil;
import io.oblevik.core.imports.parameter.entry.executor.SnapshotParameterEntriesImportExecutor;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.aimodelsource.AiModelSourceDto;
import io.oblevik.core.mp.api.dto.parameter.ParameterIdentifier;
import io.oblevik.core.snapshot.constants.FileExtension;
import io.oblevik.core.snapshot.job.imp.parfun.ElementCollision;
import io.oblevik.core.snapshot.job.imp.parfun.ElementData;
import io.oblevik.core.snapshot.job.imp.parfun.ParFunElementImporter;
import io.oblevik.core.snapshot.model.AiModelSourceModelFactory;
import io.oblevik.core.snapshot.model.ParFunRegionInfoModel;
import io.oblevik.core.snapshot.util.MatrixEntryUtil;
import io.oblevik.core.threadpool.OblevikThreadPool;
import io.oblevik.core.utils.validation.ParameterEntryValidator;
import io.oblevik.runtime.core.datasource.snapshot.Messages;
import io.oblevik.runtime.core.datasource.snapshot.SnapshotPath;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotModelConverter;
import io.oblevik.runtime.core.datasource.snapshot.domain.SnapshotTomlFileParser;
import io.oblevik.runtime.core.datasource.snapshot.parameter.AiModelSourceModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.MatrixRef;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;
import io.oblevik.runtime.helper.snapshot.FileSystemSnapshotHelper;
import io.oblevik.runtime.helper.snapshot.SnapshotFileHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ParamElementImporter implements ParFunElementImporter<ParameterImportResult> {

    /**
     * The four extensions, without separator, are the keys looked up in filesByExtension; every
     * branch below decides by comparing map keys against these strings.
     */
    private static final String PARAMETER_MATRIX_EXTENSION = FileExtension.getExtensionWithoutSeparator(FileExtension.MAT);
    private static final String PARAMETER_DEFINITION_EXTENSION = FileExtension.getExtensionWithoutSeparator(FileExtension.DEF);
    private static final String AI_MODEL_SOURCE_DEFINITION_EXTENSION = FileExtension.getExtensionWithoutSeparator(FileExtension.AIDEF);
    private static final String AI_MODEL_EXTENSION = FileExtension.getExtensionWithoutSeparator(FileExtension.AI);
    /**
     * Union of all four known extensions, used by EXCEPT_PARAMETERS_FILE_FILTER; the set is
     * unmodifiable, so it cannot change after class load.
     */
    private static final Collection<String> extensions = Collections.unmodifiableSet(Stream.of(
            PARAMETER_MATRIX_EXTENSION,
            PARAMETER_DEFINITION_EXTENSION,
            AI_MODEL_SOURCE_DEFINITION_EXTENSION,
            AI_MODEL_EXTENSION)
        .collect(Collectors.toSet()));

    /**
     * Each filter keeps the entries a branch did not use, and those entries are reported as
     * unexpected. For matrix imports, def, mat, aidef and ai all count as used, so only an unknown
     * extension such as "txt" is flagged.
     */
    private static final Predicate<Map.Entry<String, Path>> EXCEPT_PARAMETERS_FILE_FILTER = map -> !extensions.contains(map.getKey());
    /**
     * Used by alias and external-source imports, where only the definition is read; a mat, aidef
     * or ai file next to such a definition is flagged as unexpected.
     */
    private static final Predicate<Map.Entry<String, Path>> EXCEPT_DEF_PARAMETER_FILE_FILTER = map -> !PARAMETER_DEFINITION_EXTENSION.equals(map.getKey());
    /**
     * Used by AI model source imports: def, aidef and ai are used, so a leftover mat file is
     * flagged.
     */
    private static final Predicate<Map.Entry<String, Path>> EXCEPT_AI_MODEL_SOURCE_PARAMETER_FILE_FILTER = map -> !Set.of(
        PARAMETER_DEFINITION_EXTENSION,
        AI_MODEL_SOURCE_DEFINITION_EXTENSION,
        AI_MODEL_EXTENSION)
            .contains(map.getKey());
    /**
     * Path separator that getPathFromIdentifier puts between path segments, and that stands in for
     * each dot of a parameter code.
     */
    private static final String SEPARATOR = SnapshotPath.SEPARATOR.getPath();

    private final SnapshotImportParamService importParamService;
    private final MatrixEntryUtil entryUtil;
    private final ParameterImportResultsCreator resultsCreator;
    private final SnapshotFileHelper fileHelper;
    /**
     * Dictionary code mapped to its allowed values; each ParameterEntryValidator built below
     * receives this map, and addDictionary replaces entries in it.
     */
    private final Map<String, Set<String>> dictionaries;
    private final OblevikThreadPool oblevikThreadPool;
    private final SnapshotModelConverter<ParameterModel> parameterModelConverter;
    private final SnapshotModelConverter<AiModelSourceModel> aiModelSourceModelConverter;

    ParamElementImporter(SnapshotImportParamService importParamService,
                         Set<Dictionary> dictionaries,
                         OblevikThreadPool oblevikThreadPool,
                         SnapshotFileHelper fileHelper,
                         SnapshotModelConverter<ParameterModel> parameterModelConverter,
                         SnapshotModelConverter<AiModelSourceModel> aiModelSourceModelConverter)
    {
        this.importParamService = importParamService;
        // Collectors.toMap throws IllegalStateException if two dictionaries share a code, and
        // NullPointerException if a dictionary's value set is null, so construction fails on such
        // input.
        this.dictionaries = dictionaries.stream().collect(Collectors.toMap(Dictionary::getCode, Dictionary::getValues));
        this.oblevikThreadPool = oblevikThreadPool;
        this.parameterModelConverter = parameterModelConverter;
        this.aiModelSourceModelConverter = aiModelSourceModelConverter;
        // One entry utility, with its default escape strings, shared by every matrix executor this
        // importer creates.
        entryUtil = MatrixEntryUtil.createWithDefaultStringsToEscape();
        resultsCreator = new ParameterImportResultsCreator();
        this.fileHelper = fileHelper;
    }

    ParamElementImporter(SnapshotImportParamService importParamService,
                         Set<Dictionary> dictionaries,
                         OblevikThreadPool oblevikThreadPool)
    {
        // Convenience constructor that reads from the file system and parses both model types with
        // TOML-based converters.
        this(importParamService, dictionaries, oblevikThreadPool, new FileSystemSnapshotHelper(),
            new SnapshotModelConverter<>(new SnapshotTomlFileParser(), ParameterModel.class),
            new SnapshotModelConverter<>(new SnapshotTomlFileParser(), AiModelSourceModel.class));
    }

    @Override
    public void addDictionary(String dictionaryCode, Set<String> values) {
        // Remove then put leaves a single mapping with the new values; validators created
        // afterwards are given the map holding them.
        dictionaries.remove(dictionaryCode);
        dictionaries.put(dictionaryCode, values);
    }

    @Override
    public ParameterImportResult createCollisionErrorResult(ElementCollision collision) {
        // Pure delegation; collision detection happens in the caller, and this only formats the
        // result.
        return resultsCreator.getCollisionErrorResult(collision);
    }

    @Override
    public ParameterImportResult importGlobalElement(String code,
                                                     Map<String, Path> filesByExtension,
                                                     String currentProfileCode,
                                                     List<ElementData> all)
    {
        // Global import: the identifier has only a code, so getPathFromIdentifier takes its global
        // branch for error paths.
        log.info("snapshot - importing {}", code);
        final ParameterIdentifier identifier = new ParameterIdentifier(code);
        // A null or empty file map means the element directory held nothing, and no parsing is
        // attempted.
        if (filesByExtension == null || filesByExtension.isEmpty())
            return getErrorResultWhenEmptyDirectory(identifier);
        try {
            // The customizer does nothing here, because a global DTO needs no profile.
            return parseDefinitionAndImport(all, identifier, filesByExtension, currentProfileCode, dto -> {});
        } catch (Exception e) {
            log.error("Import global element error: {}", e.getMessage(), e);
            // Any failure, including an IOException from parsing or a RuntimeException from
            // matrix-reference lookup, becomes an overall error result with the path derived from
            // the identifier.
            return resultsCreator.getOverallErrorResult(identifier, e.getMessage(), getPathFromIdentifier(identifier));
        }
    }

    @Override
    public ParameterImportResult importProfileOnlyElement(String code,
                                                          String profileCode,
                                                          Map<String, Path> filesByExtension,
                                                          String currentProfileCode,
                                                          List<ElementData> all)
    {
        log.info("snapshot - importing profile-only {}, profile={}", code, profileCode);
        // Profile set with null region and version, which sends getPathFromIdentifier into its
        // profiles branch.
        final ParameterIdentifier identifier = new ParameterIdentifier(code, profileCode,null,null);
        if (filesByExtension == null || filesByExtension.isEmpty())
            return getErrorResultWhenEmptyDirectory(identifier);
        try {
            // Conversion runs with null region info, so the profile code is set on the DTO
            // afterwards by the customizer, before the master/alias decision.
            return parseDefinitionAndImport(all, identifier, filesByExtension, currentProfileCode, dto -> dto.setProfileCode(profileCode));
        } catch (Exception e) {
            log.error("Import profile only element error: {}", e.getMessage(), e);
            return resultsCreator.getOverallErrorResult(identifier, e.getMessage(), getPathFromIdentifier(identifier));
        }
    }

    /**
     * Shared flow for global and profile-only elements; the region variant repeats it inline
     * because it passes region info into conversion. An IOException from parsing propagates to the
     * caller's catch.
     */
    private ParameterImportResult parseDefinitionAndImport(List<ElementData> all,
                                                           ParameterIdentifier identifier,
                                                           Map<String, Path> filesByExtension,
                                                           String currentProfileCode,
                                                           Consumer<ParameterDto> dtoCustomizer) throws IOException
    {
        // Without a definition file the element's kind is unknown, so only the orphaned-matrix or
        // unexpected-files result can be given.
        if (!filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION))
            return getResultForOrphanedMatrixAndUnexpectedFiles(identifier, filesByExtension);

        Optional<ParameterDto> parameterDto = getParameterFromPath(filesByExtension.get(PARAMETER_DEFINITION_EXTENSION));
        // An empty Optional means the converter produced no model, reported as a conversion
        // failure at the definition path.
        if (parameterDto.isEmpty())
            return getConversionFailedResult(identifier, getParameterPathDefinitionPath(filesByExtension));

        ParameterDto dto = parameterDto.get();
        dtoCustomizer.accept(dto);
        // A master carries its own data source; anything else is imported as an alias with no
        // entries of its own.
        if (dto.isMaster())
            return validateAndImportMaster(identifier, dto, filesByExtension, currentProfileCode, all);

        return importAlias(dto, filesByExtension, currentProfileCode);
    }

    @Override
    public ParameterImportResult importRegionParamElement(String code,
                                                          ParFunRegionInfoModel regionInfo,
                                                          Map<String, Path> filesByExtension,
                                                          String currentProfileCode,
                                                          List<ElementData> all)
    {
        // Region variant: the region info goes into DTO conversion, so region lookups made in the
        // try can fail with the region exceptions handled below.
        log.info("snapshot - importing {}, ver={}", code, regionInfo);
        if (filesByExtension == null || filesByExtension.isEmpty())
            return getErrorResultWhenEmptyDirectory(new ParameterIdentifier(code, regionInfo));
        try {
            if (filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION)) {
                // If the model is absent, orElseGet builds the conversion-failed result without
                // the extra log line that the private getConversionFailedResult adds.
                return getParameterFromPath(filesByExtension.get(PARAMETER_DEFINITION_EXTENSION), regionInfo)
                    .map(parameterDto -> {
                        if (parameterDto.isMaster())
                            return validateAndImportMaster(new ParameterIdentifier(code, regionInfo), parameterDto, filesByExtension, currentProfileCode, all);
                        return importAlias(parameterDto, filesByExtension, currentProfileCode);
                    })
                    .orElseGet(() -> resultsCreator.getConversionFailedResult(
                        new ParameterIdentifier(code, regionInfo), getParameterPathDefinitionPath(filesByExtension)));
            }
            return getResultForOrphanedMatrixAndUnexpectedFiles(new ParameterIdentifier(code, regionInfo), filesByExtension);
        } catch (RegionVersionNotFoundException e) {
            log.error(e.getMessage(), e);
            // These results use the definition file path rather than the identifier path, and are
            // keyed by the raw code.
            return resultsCreator.getErrorResultWhenRegionVersionNotFound(code, e, getParameterPathDefinitionPath(filesByExtension));
        } catch (RegionNotFoundException e) {
            log.error(e.getMessage(), e);
            return resultsCreator.getErrorResultWhenRegionNotFound(code, e, getParameterPathDefinitionPath(filesByExtension));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The fallback builds a fresh identifier twice, once for the result and once for the
            // path derived from it.
            return resultsCreator.getOverallErrorResult(new ParameterIdentifier(code, regionInfo), e.getMessage(), getPathFromIdentifier(new ParameterIdentifier(code, regionInfo)));
        }
    }

    private ParameterImportResult getErrorResultWhenEmptyDirectory(ParameterIdentifier identifier) {
        // No file exists to point at, so the expected directory is rebuilt from the identifier.
        String path = getPathFromIdentifier(identifier);
        log.error("directory is empty :{}", path);
        return resultsCreator.getErrorResultWhenEmptyDirectory(identifier, path);
    }

    private ParameterImportResult getConversionFailedResult(ParameterIdentifier identifier, String path) {
        log.error("parameter: {} file  conversion failed, file path: {}", identifier, path);
        return resultsCreator.getConversionFailedResult(identifier, path);
    }

    /**
     * Handles an element with no definition file. Example: {mat} alone gives an orphaned-matrix
     * result, while {mat, toml} gives an invalid-definition-extension result located at the
     * matrix's parent directory.
     */
    private ParameterImportResult getResultForOrphanedMatrixAndUnexpectedFiles(ParameterIdentifier identifier,
                                                                               Map<String, Path> filesByExtension) {
        if (filesByExtension.containsKey(PARAMETER_MATRIX_EXTENSION)) {
            Path matrixPath = filesByExtension.get(PARAMETER_MATRIX_EXTENSION);
            log.debug("definition file not found for matrix : {}", matrixPath);
            if (filesByExtension.size() == 1)
                return resultsCreator.getOrphanedMatrixFileResult(identifier, matrixPath.toString(), fileHelper.getParent(matrixPath));
            return resultsCreator.getInvalidExtensionDefinitionFileResult(identifier, fileHelper.getParent(matrixPath));
        }
        // No matrix either: every file present is listed as unexpected.
        List<Path> paths = new ArrayList<>(filesByExtension.values());
        String path = getPathToUnexpectedFile(identifier, paths);
        return resultsCreator.getUnexpectedFilesResult(identifier, paths, path);
    }

    private String getPathToUnexpectedFile(ParameterIdentifier identifier, List<Path> paths) {
        // Reports the parent of the first path in the map's iteration order, falling back to the
        // identifier path when the list is empty.
        return paths.stream().findFirst().map(fileHelper::getParent).orElse(getPathFromIdentifier(identifier));
    }

    /**
     * Builds the relative directory of an element. For code "a.b" each dot becomes SEPARATOR:
     * global gives PARAMS/GLOBAL/a/b/, a profile gives PARAMS/PROFILES/profile/a/b/, and a region
     * adds REGIONS/region/version before a/b/, with every segment ending in SEPARATOR.
     */
    private String getPathFromIdentifier(ParameterIdentifier identifier) {
        StringUtils.substringBeforeLast(identifier.getParameterCode(), SnapshotPath.DOT.getPath());
        String parameterPath = identifier.getParameterCode().replace(SnapshotPath.DOT.getPath(), SEPARATOR);
        // Profile is tested before region, so an identifier without a profile always maps to the
        // global layout.
        if (identifier.getProfileCode() == null)
            return SnapshotPath.PARAMS.getPath() + SEPARATOR +
                SnapshotPath.GLOBAL.getPath() + SEPARATOR + parameterPath + SEPARATOR;
        if (identifier.getRegionCode() == null)
            return SnapshotPath.PARAMS.getPath() + SEPARATOR +
            SnapshotPath.PROFILES.getPath() + SEPARATOR +
                identifier.getProfileCode() + SEPARATOR + parameterPath + SEPARATOR;
        return SnapshotPath.PARAMS.getPath() + SEPARATOR +
            SnapshotPath.PROFILES.getPath() + SEPARATOR +
            identifier.getProfileCode() + SEPARATOR +
            SnapshotPath.REGIONS.getPath() + SEPARATOR +
            identifier.getRegionCode() + SEPARATOR +
            identifier.getVersion() + SEPARATOR + parameterPath + SEPARATOR;
    }

    /**
     * The order of checks decides the outcome. A dictionary bound to a region is rejected first,
     * then external source, then AI model source, then a matrix file. A definition on its own
     * falls through to the matrix reference; a definition with other files but no matrix is
     * treated as a matrix with the wrong extension, e.g. {def, csv}.
     */
    private ParameterImportResult validateAndImportMaster(ParameterIdentifier identifier,
                                                          ParameterDto parameterDto,
                                                          Map<String, Path> filesByExtension,
                                                          String currentProfileCode,
                                                          List<ElementData> all)
    {
        if (parameterDto.isDictionary() && parameterDto.getRegionCode() != null) {
            log.debug("dictionary:{} assigned to region", parameterDto);
            return resultsCreator.getDictionaryToRegionResult(identifier, getParameterPathDefinitionPath(filesByExtension));
        }
        if (parameterDto.isExternalSource())
            return importMasterWithExternalSource(identifier, parameterDto, filesByExtension, currentProfileCode);
        if (parameterDto.isAiModelSource())
            return importWithAiModelSource(identifier, parameterDto, filesByExtension, currentProfileCode);
        if (filesByExtension.containsKey(PARAMETER_MATRIX_EXTENSION))
            return importMasterWithMatrix(parameterDto, filesByExtension, currentProfileCode);
        // A size of one means only the definition is present, because the definition key is known
        // to exist at this point.
        if (filesByExtension.size() == 1)
            return importNoMatrixParam(all, identifier, parameterDto, filesByExtension, currentProfileCode);
        log.debug("parameter:{} wrong matrix file extension", parameterDto);
        return resultsCreator.getInvalidExtensionMatrixFileResult(identifier, getParameterPathDefinitionPath(filesByExtension));
    }

    /**
     * Requires the definition key; the map lookup returns null without it and the toString call
     * then throws a NullPointerException.
     */
    private String getParameterPathDefinitionPath(Map<String, Path> filesByExtension) {
        return filesByExtension.get(PARAMETER_DEFINITION_EXTENSION).toString();
    }

    private ParameterImportResult importMasterWithExternalSource(ParameterIdentifier identifier,
                                                                 ParameterDto parameterDto,
                                                                 Map<String, Path> filesByExtension,
                                                                 String currentProfileCode)
    {
        log.debug("Import parameter:{} with external source started", parameterDto.getCode());
        // An empty executor reads no entries from snapshot files; only the definition is used.
        EntriesFetchExecutorImportConfiguration configuration = EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameterDto);
        String externalDataSource = parameterDto.getExternalDataSource();
        // Both flags are worked out before the import, while the service is asked about the source
        // even when it is null.
        boolean externalNotExistInEnvironment = checkIfExternalSourceDoesntExistOnEnvironment(parameterDto);
        boolean externalIsMissing = externalDataSource == null;
        // The import runs first. Only an OK result is then swapped for a missing-source result,
        // with a missing source taking priority over one absent from the environment; a non-OK
        // result is returned unchanged.
        ParameterImportResult importResult = importParameter(configuration, filesByExtension, EXCEPT_DEF_PARAMETER_FILE_FILTER, currentProfileCode);
        if (importResult.isOk()) {
            if (externalIsMissing) {
                log.warn("external source is missing in parameter: {}", parameterDto);
                importResult = resultsCreator.getParameterWithMissingExternalSourcesResult(identifier, getParameterPathDefinitionPath(filesByExtension));
            } else if (externalNotExistInEnvironment) {
                log.warn("external source used in this parameter is not be present on current environment: {}->{}",
                    externalDataSource, parameterDto);
                importResult = resultsCreator.getParameterWithMissingExternalSourcesInEnvResult(identifier, externalDataSource, getParameterPathDefinitionPath(filesByExtension));
            }
        }
        return importResult;
    }

    private ParameterImportResult importWithAiModelSource(ParameterIdentifier identifier,
                                                          ParameterDto parameterDto,
                                                          Map<String, Path> filesByExtension,
                                                          String currentProfileCode)
    {
        log.debug("Import AI model source parameter:{} with AI model source started", parameterDto.getCode());
        // An absent aidef key, a converter failure and a null model all lead to the same
        // missing-definition result. The definition is checked before the content, so a parameter
        // lacking both reports the definition.
        Optional<AiModelSourceModel> aiModelSourceModel = Optional.ofNullable(filesByExtension.get(AI_MODEL_SOURCE_DEFINITION_EXTENSION))
            .flatMap(this::readAiModelSourceDefinition);
        if (aiModelSourceModel.isEmpty())
            return resultsCreator.getParameterWithMissingAiModelSourceDefinitionResult(identifier, getParameterPathDefinitionPath(filesByExtension));

        // The whole model file is read into memory as bytes; a missing key or a read failure gives
        // the missing-content result.
        Optional<byte[]> aiModelContent = Optional.ofNullable(filesByExtension.get(AI_MODEL_EXTENSION))
            .flatMap(this::readAiModelContent);
        if (aiModelContent.isEmpty())
            return resultsCreator.getParameterWithMissingAiModelContentResult(identifier, getParameterPathDefinitionPath(filesByExtension));

        // The source model, the raw bytes and the parameter DTO are combined into one DTO, which
        // the AI-specific configuration carries to the service.
        AiModelSourceDto aiModelSourceDto = AiModelSourceModelFactory.toDto(aiModelSourceModel.get(), aiModelContent.get(), parameterDto);
        AiModelSourceImportConfiguration configuration = new AiModelSourceImportConfiguration(parameterDto, aiModelSourceDto);
        return importParameter(configuration, filesByExtension, currentProfileCode);
    }

    /**
     * Every exception is swallowed into an empty Optional, so a malformed aidef is reported as
     * missing rather than as an error.
     */
    private Optional<AiModelSourceModel> readAiModelSourceDefinition(Path path) {
        try {
            return Optional.ofNullable(aiModelSourceModelConverter.createModel(path));
        } catch (Exception e) {
            log.warn("Could not read AI model source definition", e);
            return Optional.empty();
        }
    }

    /**
     * Same swallow-to-empty rule as the definition reader; an unreadable file counts as missing
     * content.
     */
    private Optional<byte[]> readAiModelContent(Path path) {
        try {
            return Optional.ofNullable(fileHelper.readAllBytes(path));
        } catch (Exception e) {
            log.warn("Could not read AI model content", e);
            return Optional.empty();
        }
    }

    private boolean checkIfExternalSourceDoesntExistOnEnvironment(ParameterDto parameterDto) {
        // Negates the service's answer for the DTO's external source name, which may be null.
        return !importParamService.doesExternalSourceExist(parameterDto.getExternalDataSource());
    }

    private ParameterImportResult importMasterWithMatrix(ParameterDto parameterDto,
                                                         Map<String, Path> filesByExtension,
                                                         String currentProfileCode)
    {
        Path parameterMatrixPath = filesByExtension.get(PARAMETER_MATRIX_EXTENSION);
        log.debug("Import parameter:{} with matrix:{} started", parameterDto.getCode(), parameterMatrixPath);
        // The executor reads entries from this element's own matrix file and checks each one with
        // a validator bound to the DTO and the shared dictionaries.
        EntriesFetchExecutorImportConfiguration configuration = new EntriesFetchExecutorImportConfiguration(new SnapshotParameterEntriesImportExecutor(
            new SnapshotExecutorUtil(importParamService.getImportHelper(), new FileSystemSnapshotHelper(), entryUtil), parameterMatrixPath,
            new ParameterEntryValidator(parameterDto, dictionaries), oblevikThreadPool), parameterDto);
        // The wide filter is used here, so only files with unknown extensions are reported.
        return importParameter(configuration, filesByExtension, EXCEPT_PARAMETERS_FILE_FILTER, currentProfileCode);
    }

    private ParameterImportResult importNoMatrixParam(List<ElementData> all,
                                                      ParameterIdentifier identifier,
                                                      ParameterDto param,
                                                      Map<String, Path> filesByExtension,
                                                      String currentProfileCode)
    {
        log.debug("enter importNoMatrixParam, p={}, files={}", param, filesByExtension);
        // Parses the definition file a second time to read its matrix reference, which the DTO
        // path does not carry here.
        MatrixRef matrixRef = getMatrixRef(filesByExtension);
        if (matrixRef != null) {
            // A reference resolves only to another element in the same import batch; nothing is
            // looked up outside `all`.
            ElementData refParam = findReferencedParameter(all, matrixRef);
            log.debug("using ref parameter: {}", refParam);
            if (refParam != null) {
                // The referenced element's own matrix file is borrowed. If there is no reference,
                // no matching element, or the match has no mat file, the result is a missing
                // matrix.
                Path matrixPath = refParam.getFilesByExtension().get(PARAMETER_MATRIX_EXTENSION);
                if (matrixPath != null)
                    return importWithMatrix(matrixPath, param, filesByExtension, currentProfileCode);
            }
        }
        log.debug("parameter:{} missing matrix", param);
        return resultsCreator.getMissingMatrixFileResult(identifier, getParameterPathDefinitionPath(filesByExtension));
    }

    private ElementData findReferencedParameter(List<ElementData> all, MatrixRef ref) {
        // Code must match exactly, while profile, region and version are compared with
        // Objects.equals, so a null in the reference matches only a null in the element. With
        // duplicates the first in list order wins.
        return all.stream()
            .filter(info -> info.getCode().equals(ref.getCode()))
            .filter(info -> Objects.equals(info.getProfile(), ref.getProfile()))
            .filter(info -> Objects.equals(info.getRegion(), ref.getRegion()))
            .filter(info -> Objects.equals(info.getVersion(), ref.getVersion()))
            .findFirst()
            .orElse(null);
    }

    private MatrixRef getMatrixRef(Map<String, Path> filesByExtension) {
        try {
            Path defPath = filesByExtension.get(PARAMETER_DEFINITION_EXTENSION);
            // orElseThrow raises NoSuchElementException when the converter gives no model, and the
            // IOException is wrapped; both reach the callers' generic catch and become an overall
            // error.
            ParameterModel model = getParameterModel(defPath).orElseThrow();
            return model.getMatrixRef();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same kind of executor as importMasterWithMatrix, but for a matrix path taken from
     * another element.
     */
    private ParameterImportResult importWithMatrix(Path matrixPath, ParameterDto param, Map<String, Path> filesByExtension, String currentProfileCode) {
        SnapshotParameterEntriesImportExecutor executor = new SnapshotParameterEntriesImportExecutor(
            new SnapshotExecutorUtil(importParamService.getImportHelper(), new FileSystemSnapshotHelper(), entryUtil), matrixPath,
             new ParameterEntryValidator(param, dictionaries), oblevikThreadPool);
        EntriesFetchExecutorImportConfiguration configuration = new EntriesFetchExecutorImportConfiguration(executor, param);
        return importParameter(configuration, filesByExtension, EXCEPT_PARAMETERS_FILE_FILTER, currentProfileCode);
    }

    private ParameterImportResult importAlias(ParameterDto parameterDto, Map<String, Path> filesByExtension, String currentProfileCode) {
        log.debug("Import alias:{} started", parameterDto.getCode());
        // An alias reads no entries; its definition is the only file used, so any other file
        // triggers a warning.
        EntriesFetchExecutorImportConfiguration configuration = EntriesFetchExecutorImportConfiguration.createEmptyExecutor(parameterDto);
        return importParameter(configuration, filesByExtension, EXCEPT_DEF_PARAMETER_FILE_FILTER, currentProfileCode);
    }

    private ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration configuration,
                                                  Map<String, Path> filesByExtension,
                                                  Predicate<Map.Entry<String, Path>> filter,
                                                  String currentProfileCode) {
        // The service import runs before the orphan scan. Whenever orphans exist, the status is
        // then set to WARNING whatever status the service returned.
        final ParameterImportResult parameterImportResult = importParamService.importParameter(configuration, currentProfileCode);
        Map<String, Path> orphanedFiles = findOrphanedFiles(filesByExtension, filter);

        warnAboutUnexpectedFiles(parameterImportResult, orphanedFiles);

        log.debug("Import ended with result: {}", parameterImportResult);
        // The path is set after import, so the definition file path replaces any path the service
        // put on the result.
        parameterImportResult.setPath(getParameterPathDefinitionPath(filesByExtension));
        return parameterImportResult;
    }

    private Map<String, Path> findOrphanedFiles(Map<String, Path> filesByExtension,
                                                Predicate<Map.Entry<String, Path>> filter)
    {
        // Keys come from an existing map, so toMap never meets a duplicate key here.
        return filesByExtension.entrySet().stream()
            .filter(filter)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void warnAboutUnexpectedFiles(ParameterImportResult parameterImportResult,
                                          Map<String, Path> orphanedFiles)
    {
        // The message is replaced by the unexpected-files message, which lists one path per line.
        if (!orphanedFiles.isEmpty()) {
            parameterImportResult.setImportStatus(GeneralImportStatus.WARNING);
            String unexpectedFiles = getUnexpectedFiles(orphanedFiles);
            if (log.isDebugEnabled()) {
                log.debug("Unexpected files found: {}", unexpectedFiles);
            }
            parameterImportResult.setMessage(Messages.message("import.unexpected.files", unexpectedFiles));
        }
    }

    /**
     * Paths are joined with the platform line separator, in the map's iteration order.
     */
    private String getUnexpectedFiles(Map<String, Path> filesByExtension) {
        return filesByExtension.values().stream()
                .map(Path::toString)
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Overload for AI model sources; the compile-time type of the configuration picks it, and it
     * uses the filter that counts aidef and ai files as used.
     */
    private ParameterImportResult importParameter(AiModelSourceImportConfiguration configuration,
                                                  Map<String, Path> filesByExtension,
                                                  String currentProfileCode)
    {
        final ParameterImportResult parameterImportResult = importParamService.importParameter(configuration, currentProfileCode);
        Map<String, Path> orphanedFiles = findOrphanedFiles(filesByExtension, EXCEPT_AI_MODEL_SOURCE_PARAMETER_FILE_FILTER);

        warnAboutUnexpectedFiles(parameterImportResult, orphanedFiles);

        log.debug("Import AI model source parameter ended with result: {}", parameterImportResult);
        parameterImportResult.setPath(getParameterPathDefinitionPath(filesByExtension));
        return parameterImportResult;
    }

    private Optional<ParameterDto> getParameterFromPath(Path parameterDefinitionPath) throws IOException {
        // Global and profile-only conversions pass null region info.
        return getParameterFromPath(parameterDefinitionPath, null);
    }

    private Optional<ParameterDto> getParameterFromPath(Path parameterDefinitionPath, ParFunRegionInfoModel regionInfo) throws IOException {
        final Optional<ParameterModel> parameterModel = getParameterModel(parameterDefinitionPath);
        // When there is no model the service conversion is skipped and an empty Optional is
        // returned.
        final Optional<ParameterDto> parameterDto = parameterModel.map(model -> importParamService.convertParameterModelToDto(model, regionInfo));
        log.debug("Conversion dto from model: {} ended with result: {}", parameterModel, parameterDto);
        return parameterDto;
    }

    private Optional<ParameterModel> getParameterModel(Path parameterDefinitionPath) throws IOException {
        // A null from the converter becomes an empty Optional; otherwise the model is passed
        // through trimCode before use.
        final Optional<ParameterModel> model = Optional.ofNullable(parameterModelConverter.createModel(parameterDefinitionPath))
            .map(ParameterModel::trimCode);
        log.debug("Conversion model from path: {} ended with result: {}", parameterDefinitionPath, model);
        return model;
    }

    @Override
    public boolean shouldPostponeImport(String code, Map<String, Path> filesByExtension) {
        return checkParameterIsAlias(filesByExtension);
    }

    @Override
    public boolean shouldPostponeImport(String code, ParFunRegionInfoModel regionInfo, Map<String, Path> filesByExtension) {
        // The code and region info are not used; the decision is the same as in the global
        // overload.
        return checkParameterIsAlias(filesByExtension);
    }

    /**
     * Returns true only for a readable slave definition. A missing definition, a null model, or an
     * IOException or IllegalStateException while parsing gives false, so the element goes through
     * the normal pass, where the import reports the problem; other runtime exceptions propagate.
     */
    private boolean checkParameterIsAlias(Map<String, Path> filesByExtension) {
        if (filesByExtension.containsKey(PARAMETER_DEFINITION_EXTENSION)) {
            Path parameterDefinitionPath = filesByExtension.get(PARAMETER_DEFINITION_EXTENSION);
            try {
                return getParameterModel(parameterDefinitionPath).map(ParameterModel::isSlave).orElse(false);
            } catch (IllegalStateException | IOException e) {
                log.warn(e.getMessage(), e);
            }
        }
        return false;
    }
}
