/*
 * Converts functions in both directions between FunctionDto and FunctionModel. The static create
 * reads a DTO into a model, keeping only sorted category names. The instance create builds a DTO
 * from a model, resolving category names to existing tags through ImportTagUtils. When region info
 * is given, it hands the DTO to the RegionHelper built from the RegionService in the constructor.
 */
package io.oblevik.core.snapshot.model;

import com.google.common.collect.Sets;

import io.oblevik.core.imports.ImportTagUtils;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.service.region.RegionService;
import io.oblevik.core.mp.service.tag.TagService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Factory which create function configuration object and populate necessary fields
 *
 */

public class FunctionModelFactory {
    private final TagService tagService;
    private final ImportTagUtils importTagUtils;
    private RegionHelper regionHelper;

    public FunctionModelFactory(RegionService regionService, TagService tagService, ImportTagUtils importTagUtils) {
        this.tagService = tagService;
        this.importTagUtils = importTagUtils;
        regionHelper = new RegionHelperImpl(regionService);
    }

    public static FunctionModel create(FunctionDto functionDto) {
        FunctionModel model = new FunctionModel();

        model.setCode(functionDto.getCode());
        model.setImplementation(functionDto.getImpl());
        model.setCategories(getCategories(functionDto.getCategories()));
        model.setLogLevel(functionDto.getLogLevel());
        model.setDescription(functionDto.getDescription());

        return model;
    }

    /**
     * Sorting in natural string order makes the same tags give the same list whatever their
     * collection order.
     */
    private static List<String> getCategories(Collection<TagDto> categories) {
        return categories.stream().map(TagDto::getName).sorted().collect(Collectors.toList());
    }

    public FunctionDto create(FunctionModel model) {
        return create(model, null);
    }

    /**
     * The implementation must be non-null, since its type becomes the DTO type. A null log level
     * leaves the new DTO's own value, and null region info skips region handling.
     */
    public FunctionDto create(FunctionModel model, ParFunRegionInfoModel regionInfo) {
        final FunctionDto functionDto = new FunctionDto();

        functionDto.setName(model.getCode());
        functionDto.setImpl(model.getImplementation());
        functionDto.addCategories(getCategories(model.getCategories()));
        functionDto.setType(model.getImplementation().getType());
        functionDto.setDescription(model.getDescription());

        if (model.getLogLevel() != null) {
            functionDto.setLogLevel(model.getLogLevel());
        }

        if(regionInfo != null){
            setRegion(regionInfo, functionDto);
        }

        return functionDto;
    }

    private void setRegion(ParFunRegionInfoModel regionInfo,  FunctionDto functionDto){
        if(regionHelper == null){
            throw new IllegalStateException("region service cannot be null!");
        }

        // The helper receives the region info and a supplier that returns this same DTO.
        regionHelper.setRegion(regionInfo, () -> functionDto);
    }

    /**
     * Throws IllegalStateException when no tag service was given. A null or empty list gives an
     * empty set without a lookup; otherwise only the tags ImportTagUtils finds for the names are
     * kept.
     */
    private Set<TagDto> getCategories(List<String> categories) {
        if (tagService == null) {
            throw new IllegalStateException("tag service cannot be null!");
        }
        if (CollectionUtils.isEmpty(categories)) {
            return Sets.newHashSet();
        }

        return new HashSet<>(importTagUtils.getExistingTags(categories)); // Set<TagDto>
    }

}
