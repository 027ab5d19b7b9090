/*
 * Maps region versions to DTOs and back. Entity to DTO reads the parent region's id and code
 * through null-safe helpers. DTO to entity builds a new Region that holds only that id and code,
 * with its other fields unset. The list method passes each element to entityToDto.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.region.Region;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import java.util.ArrayList;
import java.util.List;

public class RegionVersionMapperImpl implements RegionVersionMapper {

    @Override
    public List<RegionVersionDto> entitiesToDtos(List<RegionVersion> entity) {
        // A null list returns null, while an empty list returns a new empty list.
        if ( entity == null ) {
            return null;
        }

        // The new list is sized to the input and keeps its order, and null elements become null
        // entries because entityToDto returns null for them. For example, [a, null, b] maps to
        // [dtoA, null, dtoB].
        List<RegionVersionDto> list = new ArrayList<RegionVersionDto>( entity.size() );
        for ( RegionVersion regionVersion : entity ) {
            list.add( entityToDto( regionVersion ) );
        }

        return list;
    }

    @Override
    public RegionVersionDto entityToDto(RegionVersion entity) {
        if ( entity == null ) {
            return null;
        }

        RegionVersionDto regionVersionDto = new RegionVersionDto();

        regionVersionDto.setRegionId( entityRegionId( entity ) );
        regionVersionDto.setRegionCode( entityRegionCode( entity ) );
        regionVersionDto.setId( entity.getId() );
        regionVersionDto.setNumber( entity.getNumber() );
        regionVersionDto.setDescription( entity.getDescription() );
        regionVersionDto.setCreatedDate( entity.getCreatedDate() );
        regionVersionDto.setCreatedBy( entity.getCreatedBy() );
        regionVersionDto.setActive( entity.isActive() );
        regionVersionDto.setEditionDisable( entity.isEditionDisable() );

        return regionVersionDto;
    }

    @Override
    public RegionVersion dtoToEntity(RegionVersionDto dto) {
        if ( dto == null ) {
            return null;
        }

        RegionVersion regionVersion = new RegionVersion();

        // regionVersionDtoToRegion always returns a Region here because dto is already known to be
        // non-null. The entity therefore gets a region even when regionId and regionCode are both
        // null.
        regionVersion.setRegion( regionVersionDtoToRegion( dto ) );
        regionVersion.setId( dto.getId() );
        regionVersion.setNumber( dto.getNumber() );
        regionVersion.setDescription( dto.getDescription() );
        regionVersion.setCreatedDate( dto.getCreatedDate() );
        regionVersion.setCreatedBy( dto.getCreatedBy() );
        regionVersion.setActive( dto.isActive() );
        regionVersion.setEditionDisable( dto.isEditionDisable() );

        return regionVersion;
    }

    /**
     * Returns null when the version has no region, so the DTO's regionId becomes null instead of
     * the call throwing.
     */
    private Integer entityRegionId(RegionVersion regionVersion) {
        Region region = regionVersion.getRegion();
        if ( region == null ) {
            return null;
        }
        return region.getId();
    }

    private String entityRegionCode(RegionVersion regionVersion) {
        Region region = regionVersion.getRegion();
        if ( region == null ) {
            return null;
        }
        return region.getCode();
    }

    protected Region regionVersionDtoToRegion(RegionVersionDto regionVersionDto) {
        if ( regionVersionDto == null ) {
            return null;
        }

        Region region = new Region();

        region.setId( regionVersionDto.getRegionId() );
        region.setCode( regionVersionDto.getRegionCode() );

        return region;
    }
}
