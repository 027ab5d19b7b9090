/*
 * Converts schedules both ways. Toward the DTO, three null-safe helpers each read the linked
 * region version for its number, description and id. Toward the entity, one helper creates a new
 * RegionVersion that carries just those three values. Schedule id, validFrom and editableTo are
 * copied directly in both directions.
 */
package io.oblevik.core.mapper;

import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.domain.region.RegionVersionSchedule;
import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

public class RegionVersionScheduleMapperImpl implements RegionVersionScheduleMapper {

    @Override
    public RegionVersionScheduleDto entityToDto(RegionVersionSchedule entity) {
        if ( entity == null ) {
            return null;
        }

        RegionVersionScheduleDto regionVersionScheduleDto = new RegionVersionScheduleDto();

        // Each helper fetches the region version separately, and a schedule without one leaves
        // number, description and regionVersionId all null.
        regionVersionScheduleDto.setNumber( entityRegionVersionNumber( entity ) );
        regionVersionScheduleDto.setDescription( entityRegionVersionDescription( entity ) );
        regionVersionScheduleDto.setRegionVersionId( entityRegionVersionId( entity ) );
        regionVersionScheduleDto.setId( entity.getId() );
        regionVersionScheduleDto.setValidFrom( entity.getValidFrom() );
        // validTo is not set because the interface ignores it.
        regionVersionScheduleDto.setEditableTo( entity.getEditableTo() );

        return regionVersionScheduleDto;
    }

    @Override
    public RegionVersionSchedule dtoToEntity(RegionVersionScheduleDto dto) {
        if ( dto == null ) {
            return null;
        }

        RegionVersionSchedule regionVersionSchedule = new RegionVersionSchedule();

        // A non-null DTO always yields a new RegionVersion here, even if all three fields are
        // null, so this mapping never leaves the schedule's region version null.
        regionVersionSchedule.setRegionVersion( regionVersionScheduleDtoToRegionVersion( dto ) );
        regionVersionSchedule.setId( dto.getId() );
        regionVersionSchedule.setValidFrom( dto.getValidFrom() );
        regionVersionSchedule.setEditableTo( dto.getEditableTo() );

        return regionVersionSchedule;
    }

    /**
     * Returns the linked version's number, or null when the schedule has no version.
     */
    private String entityRegionVersionNumber(RegionVersionSchedule regionVersionSchedule) {
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        return regionVersion.getNumber();
    }

    private String entityRegionVersionDescription(RegionVersionSchedule regionVersionSchedule) {
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        return regionVersion.getDescription();
    }

    private Integer entityRegionVersionId(RegionVersionSchedule regionVersionSchedule) {
        RegionVersion regionVersion = regionVersionSchedule.getRegionVersion();
        if ( regionVersion == null ) {
            return null;
        }
        return regionVersion.getId();
    }

    /**
     * Only number, description and id are filled in, and the region and all other fields of the
     * new version stay unset.
     */
    protected RegionVersion regionVersionScheduleDtoToRegionVersion(RegionVersionScheduleDto regionVersionScheduleDto) {
        if ( regionVersionScheduleDto == null ) {
            return null;
        }

        RegionVersion regionVersion = new RegionVersion();

        regionVersion.setNumber( regionVersionScheduleDto.getNumber() );
        regionVersion.setDescription( regionVersionScheduleDto.getDescription() );
        regionVersion.setId( regionVersionScheduleDto.getRegionVersionId() );

        return regionVersion;
    }
}
