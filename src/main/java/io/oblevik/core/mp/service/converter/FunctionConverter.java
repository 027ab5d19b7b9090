/*
 * Converts between the Function entity and FunctionDto in both directions, and also updates an
 * existing Function in place from a dto through sync. Tags, regions and region versions go through
 * converter instances this bean creates itself, while the implementation goes through the injected
 * FunctionImplConverterProvider. On the way to the model, the region version is not built from the
 * dto but loaded by id through RegionVersionDao. toModel starts from a new Function, whereas sync
 * keeps the entity's identity and the fields it does not touch.
 */
package io.oblevik.core.mp.service.converter;

import io.oblevik.core.dao.region.RegionVersionDao;
import io.oblevik.core.domain.mp.Function;
import io.oblevik.core.domain.mp.FunctionImpl;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.core.mp.api.dto.function.FunctionImplDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;
import io.oblevik.core.mp.service.converter.function.FunctionImplConverterProvider;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FunctionConverter extends AbstractModelConverter<Function, FunctionDto> {

    /**
     * These three converters are plain objects owned by this bean, not injected, so only the
     * provider and the DAO below depend on Spring wiring.
     */
    private TagConverter tagConverter = new TagConverter();
    private RegionConverter regionConverter = new RegionConverter();
    private RegionVersionConverter regionVersionConverter = new RegionVersionConverter();

    @Autowired
    private FunctionImplConverterProvider functionImplConverterProvider;

    @Autowired
    private RegionVersionDao regionVersionDao;

    @Override
    public FunctionDto toDto(Function model) {
        // The id, name and type go in through the constructor; the remaining fields are set one by
        // one.
        FunctionDto dto = new FunctionDto(model.getId(), model.getName(), model.getType());
        dto.setLastUpdate(model.getLastUpdate());
        dto.setArchive(model.isArchive());
        dto.setHead(model.isHead());
        dto.setSessionId(model.getWorkSessionId());
        dto.setLogLevel(model.getLogLevel());

        for (Tag cat : model.getCategories()) {
            dto.addTag(tagConverter.toDto(cat));
        }

        FunctionImpl implementation = model.getImplementation();
        if (implementation != null) {
            dto.setImpl(functionImplConverterProvider.toDto(implementation));
        }

        dto.setDescription(model.getDescription());
        // A function without a profile yields a null profile code rather than an error.
        dto.setProfileCode(model.getProfile() != null ? model.getProfile().getCode() : null);

        // The dto's region is taken from the region version, so a function with no version gets
        // neither field in its dto.
        RegionVersion ver = model.getRegionVersion();
        if (ver != null) {
            dto.setRegionVersion(regionVersionConverter.toDto(ver));
            dto.setRegion(regionConverter.toDto(ver.getRegion()));
        }

        return dto;
    }

    @Override
    public Function toModel(FunctionDto dto) {
        // The new function gets no id, last update or profile, and the dto's region field is
        // ignored; only the region version below carries region data.
        Function function = new Function();

        function.setName(dto.getName());
        function.setType(dto.getType());
        function.setArchive(dto.isArchive());
        function.setHead(dto.isHead());
        function.setWorkSessionId(dto.getSessionId());
        function.setLogLevel(dto.getLogLevel());

        Set<Tag> categories = new HashSet<>();
        // The categories are looped without a null check, so the dto must carry a list, which may
        // be empty.
        for (TagDto tagDto : dto.getCategories()) {
            categories.add(tagConverter.toSimpleModel(tagDto));
        }
        function.setCategories(categories);

        RegionVersionDto regionVersionDto = dto.getRegionVersion();
        if (regionVersionDto != null) {
            // When no row matches the id, the region version stays unset and no error is raised.
            regionVersionDao.findById(regionVersionDto.getId()).ifPresent(function::setRegionVersion);
        }

        FunctionImplDto functionImplDto = dto.getImpl();
        // A null impl leaves the new function without an implementation.
        if (functionImplDto != null) {
            function.setImplementation(functionImplConverterProvider.toModel(functionImplDto));
        }

        function.setDescription(dto.getDescription());

        return function;
    }

    /**
     * Archive, head, session id and region version are left as they were on the entity; only the
     * fields below are replaced.
     */
    public void sync(Function function, FunctionDto functionDto) {

        function.setName(functionDto.getName());
        function.setType(functionDto.getType());
        // The categories are cleared before the re-adding, so the dto's tags replace the old set
        // instead of merging with it.
        function.getCategories().clear();
        function.setLogLevel(functionDto.getLogLevel());

        for (TagDto tagDto : functionDto.getCategories()) {
            function.getCategories().add(tagConverter.toSimpleModel(tagDto));
        }

        FunctionImplDto implDto = functionDto.getImpl();
        // A null impl keeps the entity's current implementation rather than clearing it.
        if (implDto != null) {

            function.setImplementation(functionImplConverterProvider.toModel(implDto));
        }

        function.setDescription(functionDto.getDescription());

        function.touch();
    }
}
