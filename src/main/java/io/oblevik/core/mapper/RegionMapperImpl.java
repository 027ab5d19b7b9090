/*
 * Converts regions both ways. Toward the DTO it reads the profile code through a null-safe helper,
 * and toward the entity it builds a new DomainProfile that holds only that code. Id, code,
 * description and creation fields are copied directly in both directions.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.region.Region;
import io.oblevik.core.mp.api.dto.region.RegionDto;

public class RegionMapperImpl implements RegionMapper {

    @Override
    public RegionDto entityToDto(Region entity) {
        if ( entity == null ) {
            return null;
        }

        RegionDto regionDto = new RegionDto();

        // A region without a profile gives a null profileCode instead of failing.
        regionDto.setProfileCode( entityProfileCode( entity ) );
        regionDto.setId( entity.getId() );
        regionDto.setCode( entity.getCode() );
        regionDto.setDescription( entity.getDescription() );
        regionDto.setCreatedDate( entity.getCreatedDate() );
        regionDto.setCreatedBy( entity.getCreatedBy() );

        return regionDto;
    }

    @Override
    public Region dtoToEntity(RegionDto dto) {
        if ( dto == null ) {
            return null;
        }

        Region region = new Region();

        // A non-null DTO always produces a new profile object, even when profileCode is null, so
        // this mapping never leaves the entity's profile null.
        region.setProfile( regionDtoToDomainProfile( dto ) );
        region.setId( dto.getId() );
        region.setCode( dto.getCode() );
        region.setDescription( dto.getDescription() );
        region.setCreatedDate( dto.getCreatedDate() );
        region.setCreatedBy( dto.getCreatedBy() );

        return region;
    }

    private String entityProfileCode(Region region) {
        DomainProfile profile = region.getProfile();
        if ( profile == null ) {
            return null;
        }
        return profile.getCode();
    }

    protected DomainProfile regionDtoToDomainProfile(RegionDto regionDto) {
        if ( regionDto == null ) {
            return null;
        }

        DomainProfile domainProfile = new DomainProfile();

        // The code is set only when present, so a null profileCode leaves the new profile's code
        // unset.
        if ( regionDto.getProfileCode() != null ) {
            domainProfile.setCode( regionDto.getProfileCode() );
        }

        return domainProfile;
    }
}
