/*
 * Converts parameter definitions between the API transfer objects and the snapshot runtime models,
 * in both directions. The static create methods build a ParameterModel from a ParameterDto without
 * any services, converting category tags, input levels and output levels through private static
 * helpers. The instance create methods go the other way and need the constructor's collaborators:
 * category names are turned back into tag objects, and optional region info is resolved through a
 * RegionHelper. Whether a parameter has an external source is carried as the presence or absence
 * of an ExternalSourceModel.
 */
package io.oblevik.core.snapshot.model;

import io.oblevik.core.imports.ImportTagUtils;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ExternalSourceModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.MatrixRef;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterInputLevelModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterModel;
import io.oblevik.runtime.core.datasource.snapshot.parameter.ParameterOutputLevelModel;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ParameterModelFactory {

    private final TagService tagService;
    private final ImportTagUtils importTagUtils;
    /**
     * Built in the constructor around the region service and used only when model-to-DTO
     * conversion is given region info.
     */
    private RegionHelper regionHelper;

    /**
     * The region service is not kept directly but wrapped in a RegionHelperImpl, which turns
     * missing regions or versions into exceptions.
     */
    public ParameterModelFactory(final RegionService regionService,
                                 final TagService tagService,
                                 final ImportTagUtils importTagUtils) {

        this.tagService = tagService;
        this.importTagUtils = importTagUtils;
        regionHelper = new RegionHelperImpl(regionService);
    }

    /**
     * Overload for parameters not tied to a matrix; the resulting model has a null matrix
     * reference.
     */
    public static ParameterModel create(final ParameterDto parameterDto) {
        return create(parameterDto, null);
    }

    /**
     * Copies scalar fields one to one, then fills the nested parts: category tags reduced to
     * names, an external source only when the DTO flags one, and input and output levels converted
     * element by element in list order. The matrix reference comes from the argument, not the DTO.
     * The DTO's category and level collections are streamed without a null check, so they must be
     * non-null.
     */
    public static ParameterModel create(final ParameterDto parameterDto, final MatrixRef matrixRef) {
        final var result = new ParameterModel();
        result.setCode(parameterDto.getCode());
        result.setDescription(parameterDto.getDescription());
        result.setNullable(parameterDto.isNullable());
        result.setDictionary(parameterDto.isDictionary());
        result.setCacheable(parameterDto.isCacheable());
        result.setDistinct(parameterDto.isDistinct());
        result.setSort(parameterDto.getSort());
        result.setMasterName(parameterDto.getMasterName());
        // Only tag names are stored, so the reverse conversion must look the tags up again through
        // the tag utilities.
        result.setCategories(getCategories(parameterDto.getCategories(true)));

        result.setExternalSource(createExternalSource(parameterDto));
        result.setMatrixRef(matrixRef);
        result.setAiModelSource(parameterDto.isAiModelSource());
        result.setEagerReload(parameterDto.isEagerReload());
        result.setHotswapReload(parameterDto.isHotswapReload());
        result.setInputLevel(getInputLevels(parameterDto.getInputLevels()));
        result.setOutputLevel(getOutputLevels(parameterDto.getOutputLevels()));
        result.setSlave(parameterDto.isSlave());
        result.setLabel(parameterDto.getLabel());

        return result;
    }

    /**
     * Returns null when the DTO is not marked external; setExternalSourceProperties relies on that
     * null to decide whether to set the flag back to true.
     */
    private static ExternalSourceModel createExternalSource(final ParameterDto parameterDto) {
        if (!parameterDto.isExternalSource()) {
            return null;
        }

        final var result = new ExternalSourceModel();
        result.setExternalDataSource(parameterDto.getExternalDataSource());
        result.setAutoRefresh(parameterDto.isAutoRefresh());
        result.setAutoRefreshPeriod(parameterDto.getAutoRefreshPeriod());
        result.setExternalInMemQuery(parameterDto.getExternalInMemQuery());
        result.setExternalNonMemQuery(parameterDto.getExternalNonMemQuery());
        result.setExternalFingerprintQuery(parameterDto.getExternalFingerprintQuery());

        return result;
    }

    /**
     * Chosen over the other single-argument create overloads by its InputLevelDto parameter when
     * getInputLevels passes the method reference.
     */
    private static ParameterInputLevelModel create(final InputLevelDto inputLevelDto) {
        final var result = new ParameterInputLevelModel();
        result.setLevelCreator(inputLevelDto.getLevelCreator());
        result.setProperty(inputLevelDto.getProperty());
        result.setCode(inputLevelDto.getCode());
        result.setLabel(inputLevelDto.getLabel());
        result.setType(inputLevelDto.getType());
        result.setSource(inputLevelDto.getSource());
        result.setMatcher(inputLevelDto.getMatcher());
        result.setReverseMatcher(inputLevelDto.isReverseMatcher());
        result.setUnion(inputLevelDto.isUnion());

        return result;
    }

    private static ParameterOutputLevelModel create(final OutputLevelDto outputLevelDto) {
        final var result = new ParameterOutputLevelModel();
        result.setCode(outputLevelDto.getCode());
        result.setLabel(outputLevelDto.getLabel());
        result.setType(outputLevelDto.getType());
        result.setExternal(outputLevelDto.isExternal());
        result.setArray(outputLevelDto.isArray());

        return result;
    }

    /**
     * Keeps each tag's name in the collection's iteration order, duplicates included.
     */
    private static List<String> getCategories(final Collection<TagDto> categories) {
        return categories.stream()
                .map(TagDto::getName)
                .collect(Collectors.toList());
    }

    /**
     * Maps each level with the matching static create overload in list order; an empty list gives
     * an empty list.
     */
    private static List<ParameterInputLevelModel> getInputLevels(final List<InputLevelDto> inputLevels) {
        return inputLevels.stream()
                .map(ParameterModelFactory::create)
                .collect(Collectors.toList());
    }

    private static List<ParameterOutputLevelModel> getOutputLevels(final List<OutputLevelDto> outputLevels) {
        return outputLevels.stream()
                .map(ParameterModelFactory::create)
                .collect(Collectors.toList());
    }

    /**
     * Rebuilds a DTO from a model; a null model yields null rather than an exception. Categories
     * are resolved only when the model has a list, and external-source fields only when an
     * external source is present. Region data is attached last, so a failed region or version
     * lookup throws after the other fields are set and the partly filled DTO is never returned.
     */
    public ParameterDto create(final ParameterModel parameterModel, final ParFunRegionInfoModel regionInfoModel) {
        if (parameterModel == null) {
            return null;
        }

        final var result = new ParameterDto();
        result.setCode(parameterModel.getCode());
        result.setDescription(parameterModel.getDescription());
        result.setNullable(parameterModel.isNullable());
        result.setDictionary(parameterModel.isDictionary());
        result.setCacheable(parameterModel.isCacheable());
        result.setDistinct(parameterModel.isDistinct());
        result.setSort(parameterModel.getSort());
        result.setMasterName(parameterModel.getMasterName());
        result.setSlave(parameterModel.isSlave());
        result.setLabel(parameterModel.getLabel());
        result.setEagerReload(parameterModel.isEagerReload());
        result.setHotswapReload(parameterModel.isHotswapReload());

        // A null list leaves the DTO's categories untouched, while an empty list still goes
        // through the tag lookup.
        if (parameterModel.getCategories() != null) {
            result.setCategories(getCategories(parameterModel.getCategories()));
        }
        result.setAiModelSource(parameterModel.isAiModelSource());

        setExternalSourceProperties(parameterModel, result);
        addLevels(parameterModel, result);

        if (regionInfoModel != null) {
            setRegion(regionInfoModel, result);
        }

        return result;
    }

    /**
     * Passes no region info, so no region or version lookup is made.
     */
    public ParameterDto create(final ParameterModel parameterModel) {
        return create(parameterModel, null);
    }

    /**
     * Writes nothing when the model has no external source, leaving the DTO's external-source flag
     * at whatever value it already had.
     */
    private void setExternalSourceProperties(final ParameterModel parameterModel, final ParameterDto result) {
        final var externalSourceModel = parameterModel.getExternalSource();
        if (externalSourceModel != null) {
            result.setExternalSource(true);
            result.setExternalDataSource(externalSourceModel.getExternalDataSource());
            result.setAutoRefresh(externalSourceModel.isAutoRefresh());
            result.setAutoRefreshPeriod(externalSourceModel.getAutoRefreshPeriod());
            result.setExternalInMemQuery(externalSourceModel.getExternalInMemQuery());
            result.setExternalNonMemQuery(externalSourceModel.getExternalNonMemQuery());
            result.setExternalFingerprintQuery(externalSourceModel.getExternalFingerprintQuery());
        }
    }

    /**
     * Throws IllegalStateException when the factory was built without a tag service, otherwise
     * hands the names to importTagUtils to get the matching tag objects.
     */
    private List<TagDto> getCategories(final List<String> categoriesNames) {
        if (tagService == null) {
            throw new IllegalStateException("tag service cannot be null!");
        }

        return importTagUtils.getExistingTags(categoriesNames);
    }

    /**
     * Appends converted levels in the model's list order; both model lists are iterated without a
     * null check, so they must be non-null.
     */
    private void addLevels(final ParameterModel parameterModel, final ParameterDto parameterDto) {
        for (ParameterInputLevelModel modelInputLevel : parameterModel.getInputLevel()) {
            parameterDto.addInputLevel(convertInputLevel(modelInputLevel));
        }

        for (ParameterOutputLevelModel modelOutputLevel : parameterModel.getOutputLevel()) {
            parameterDto.addOutputLevel(convertOutputLevel(modelOutputLevel));
        }
    }

    private InputLevelDto convertInputLevel(final ParameterInputLevelModel modelInputLevel) {
        final var inputLevel = new InputLevelDto();
        inputLevel.setCode(modelInputLevel.getCode());
        inputLevel.setLabel(modelInputLevel.getLabel());
        inputLevel.setType(modelInputLevel.getType());
        inputLevel.setLevelCreator(modelInputLevel.getLevelCreator());
        inputLevel.setProperty(modelInputLevel.getProperty());
        inputLevel.setMatcher(modelInputLevel.getMatcher());
        inputLevel.setReverseMatcher(modelInputLevel.isReverseMatcher());
        inputLevel.setUnion(modelInputLevel.isUnion());

        return inputLevel;
    }

    /**
     * Copies the same five fields that the static output-level create reads.
     */
    private OutputLevelDto convertOutputLevel(final ParameterOutputLevelModel modelOutputLevel) {
        final var outputLevel = new OutputLevelDto();
        outputLevel.setCode(modelOutputLevel.getCode());
        outputLevel.setLabel(modelOutputLevel.getLabel());
        outputLevel.setType(modelOutputLevel.getType());
        outputLevel.setExternal(modelOutputLevel.isExternal());
        outputLevel.setArray(modelOutputLevel.isArray());

        return outputLevel;
    }

    /**
     * Throws IllegalStateException when no helper is set. The DTO is wrapped in a supplier that
     * the helper reads only after both lookups succeed.
     */
    private void setRegion(final ParFunRegionInfoModel regionInfoModel, final ParameterDto parameterDto) {
        if (regionHelper == null) {
            throw new IllegalStateException("region service cannot be null!");
        }

        regionHelper.setRegion(regionInfoModel, () -> parameterDto);
    }

}
