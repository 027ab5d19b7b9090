/*
 * Maps one row of a region's schedule file to fields by column header, using univocity
 * annotations; the three date columns are parsed with the shared DATE_FORMAT pattern.
 */
package io.oblevik.runtime.core.datasource.snapshot.version;

import com.univocity.parsers.annotations.Format;
import com.univocity.parsers.annotations.Parsed;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * One row of a region's schedule file.
 */
@Getter
@Setter
public class RegionScheduleModel {

    /**
     * One pattern for validFrom, validTo and editableTo: a 24-hour clock with seconds and no time
     * zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Parsed(field = "number")
    private String number;

    @Parsed(field = "description")
    private String description;

    @Parsed(field = "validFrom")
    @Format(formats = DATE_FORMAT)
    private Date validFrom;

    @Parsed(field = "validTo")
    @Format(formats = DATE_FORMAT)
    private Date validTo;

    @Parsed(field = "editableTo")
    @Format(formats = DATE_FORMAT)
    private Date editableTo;
}
