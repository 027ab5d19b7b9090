/*
 * Converts between the Parameter entity and ParameterDto in both directions. toModel copies the
 * scalar fields and builds the input and output levels through ParameterLevelConverter. It then
 * fixes the level ordering, adds the categories as simple tags and resolves the region version and
 * the profile through their DAOs. toDto copies the same fields plus the id, the head flag and the
 * session id, and takes the region from the region version.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.dao.domain.DomainProfileDao;
import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.mp.InputLevel;
import io.oblevik.core.domain.mp.OutputLevel;
import io.oblevik.core.domain.mp.Parameter;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.InputLevelDto;
import io.oblevik.core.mp.api.dto.OutputLevelDto;
import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParameterConverter extends AbstractModelConverter<Parameter, ParameterDto> {

    /**
     * Its package-private toInputLevel and toOutputLevel are used here for the dto-to-entity
     * direction.
     */
    private ParameterLevelConverter levelConverter = new ParameterLevelConverter();
    private TagConverter tagConverter = new TagConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Autowired
    private DomainProfileDao profileDao;

    @Override
    public Parameter toModel(ParameterDto dto) {
        // The id, head and session id are not copied onto the new entity; toDto does carry them.
        Parameter p = new Parameter();
        p.setName(dto.getCode());
        p.setLabel(dto.getLabel());
        p.setDescription(dto.getDescription());
        p.setSort(dto.getSort());
        p.setNullable(dto.isNullable());
        p.setDictionary(dto.isDictionary());
        p.setCacheable(dto.isCacheable());
        p.setArchive(dto.isArchive());
        p.setLastUpdate(dto.getLastUpdate());
        p.setDigest(dto.getDigest());
        p.setSlave(dto.isSlave());
        p.setMasterName(dto.getMasterName());
        p.setDistinct(dto.isDistinct());
        p.setExternalSource(dto.isExternalSource());
        p.setExternalInMemQuery(dto.getExternalInMemQuery());
        p.setExternalNonMemQuery(dto.getExternalNonMemQuery());
        p.setExternalFingerprintQuery(dto.getExternalFingerprintQuery());
        p.setExternalDataSource(dto.getExternalDataSource());
        p.setAutoRefresh(dto.isAutoRefresh());
        p.setAutoRefreshPeriod(dto.getAutoRefreshPeriod());
        p.setAiModelSource(dto.isAiModelSource());
        p.setEagerReload(dto.isEagerReload());
        p.setHotswapReload(dto.isHotswapReload());
        p.setLinkedParamId(dto.getLinkedParamId());

        // A null level list is skipped, but the categories loop below has no such check.
        if (dto.getInputLevels() != null) {
            for (InputLevelDto level : dto.getInputLevels()) {
                p.addInputLevel(levelConverter.toInputLevel(level));
            }
        }

        if (dto.getOutputLevels() != null) {
            for (OutputLevelDto level : dto.getOutputLevels()) {
                p.addOutputLevel(levelConverter.toOutputLevel(level));
            }
        }

        // This runs once, after both level loops, so it sees every input and output level that was
        // added.
        p.setupLevelOrdering();

        // The categories must be non-null here, or the loop throws NullPointerException.
        for (TagDto cat : dto.getCategories()) {
            p.addCategory(tagConverter.toSimpleModel(cat));
        }

        RegionVersionDto rv = dto.getRegionVersion();
        // The lookup runs only when the dto names a version id; if no row matches, the version
        // stays unset.
        if (rv != null && rv.getId() != null) {
            regionVersionDao.findByIdEager(rv.getId()).ifPresent(p::setRegionVersion);
        }

        if (dto.getProfileCode() != null) {
            // orElseThrow() throws NoSuchElementException for an unknown profile code, so the
            // whole conversion fails instead of dropping the profile.
            p.setProfile(profileDao.findByCode(dto.getProfileCode()).orElseThrow());
        }

        return p;
    }

    @Override
    public ParameterDto toDto(Parameter model) {
        ParameterDto dto = new ParameterDto();
        dto.setId(model.getId());
        dto.setCode(model.getName());
        dto.setLabel(model.getLabel());
        dto.setDescription(model.getDescription());
        dto.setSort(model.getSort());
        dto.setNullable(model.isNullable());
        dto.setDictionary(model.isDictionary());
        dto.setCacheable(model.isCacheable());
        dto.setArchive(model.isArchive());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setDigest(model.getDigest());
        dto.setHead(model.isHead());
        dto.setSessionId(model.getWorkSessionId());
        dto.setSlave(model.isSlave());
        dto.setMasterName(model.getMasterName());
        dto.setDistinct(model.isDistinct());
        dto.setExternalSource(model.isExternalSource());
        dto.setExternalInMemQuery(model.getExternalInMemQuery());
        dto.setExternalNonMemQuery(model.getExternalNonMemQuery());
        dto.setExternalDataSource(model.getExternalDataSource());
        dto.setExternalFingerprintQuery(model.getExternalFingerprintQuery());
        dto.setAutoRefresh(model.isAutoRefresh());
        dto.setAutoRefreshPeriod(model.getAutoRefreshPeriod());
        dto.setAiModelSource(model.isAiModelSource());
        dto.setEagerReload(model.isEagerReload());
        dto.setHotswapReload(model.isHotswapReload());
        dto.setLinkedParamId(model.getLinkedParamId());
        // A parameter without a profile yields a null code.
        dto.setProfileCode(model.getProfile() != null ? model.getProfile().getCode() : null);

        // The region comes from the version's own region; with no version, the dto gets neither.
        RegionVersion ver = model.getRegionVersion();
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }

        // Levels are added in the model's list order; each dto's index comes from the level's
        // orderNo.
        for (InputLevel level : model.getInputParameterLevels()) {
            dto.addInputLevel(levelConverter.toInputLevelDto(level));
        }

        for (OutputLevel level : model.getOutputParameterLevels()) {
            dto.addOutputLevel(levelConverter.toOutputLevelDto(level));
        }

        for (Tag cat : model.getCategories()) {
            dto.addCategory(tagConverter.toDto(cat));
        }

        return dto;
    }
}
