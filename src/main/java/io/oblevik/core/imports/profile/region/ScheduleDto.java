/*
 * Package-private value copy of a RegionVersionScheduleDto's number, description and three dates,
 * with equality and toString generated over exactly those fields.
 */
package io.oblevik.core.imports.profile.region;

import io.oblevik.core.mp.api.dto.region.RegionVersionScheduleDto;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
class ScheduleDto {
    private String number;
    private String description;
    private Date validFrom;
    private Date validTo;
    private Date editableTo;
    
    ScheduleDto(RegionVersionScheduleDto scheduleDto) {
        this.number = scheduleDto.getNumber();
        this.description = scheduleDto.getDescription();
    	this.validFrom = toDate(scheduleDto.getValidFrom());
        this.validTo = toDate(scheduleDto.getValidTo());
        this.editableTo = toDate(scheduleDto.getEditableTo());
    }
    
    /**
     * Gives each field its own Date instance, so later changes to the source dto's dates don't
     * reach this copy; null stays null.
     */
    private static Date toDate( Date date )
    {
    	return date == null ? null : new Date( date.getTime() );
    }
}
