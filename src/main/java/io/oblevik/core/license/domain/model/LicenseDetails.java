/*
 * Holds the terms of a license and answers date questions about them. All date checks work at day
 * precision: resetTime clears the time of day, and isActive and isExpired compare midnight today
 * against midnight of validFrom and validTo. A null validTo means the license has no end date.
 * getDetailsAsKeyValueString renders the fields as key=value pairs joined by ':'.
 */
package io.oblevik.core.license.domain.model;

import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class LicenseDetails {

    public static final String STRING_SEPARATOR = ":";
    private static final int LICENSE_NUMBER_LENGTH = 8;

    Date validFrom;
    Date validTo;
    String licenseNumber;
    String licensee;
    Integer permittedCpuCores;
    String specialConditions;
    /**
     * Null value means PRODUCTION
     */
    LicenseType type;

    LicenseDetails(Date validFrom, Date validTo, String licenseNumber, String licensee, Integer permittedCpuCores, String specialConditions, LicenseType type) {
        this.validFrom = validFrom;
        this.validTo = validTo;
        // A null number is replaced by the first 8 hex digits of a random UUID with dashes
        // removed, upper-cased, so an id beginning 3f2a9c1b- becomes 3F2A9C1B.
        this.licenseNumber = licenseNumber == null ?
                UUID.randomUUID().toString().replaceAll("-", "").substring(0, LICENSE_NUMBER_LENGTH).toUpperCase() : licenseNumber;
        this.licensee = licensee;
        this.permittedCpuCores = permittedCpuCores;
        this.specialConditions = specialConditions;
        this.type = type;
    }

    /**
     * Callers that need a concrete type use this, since the raw field may be null.
     */
    public LicenseType getEffectiveType() {
        return this.type == null ? LicenseType.PRODUCTION : type;
    }

    private static Date getCurrentDateWithoutTime() {
        Calendar now = Calendar.getInstance();
        now = resetTime(now);
        return now.getTime();
    }

    /**
     * Changes the given Calendar in place and returns that same instance, so the caller's object
     * loses its time of day.
     */
    public static Calendar resetTime(Calendar c) {
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        // Clearing both HOUR and HOUR_OF_DAY gives midnight whichever hour field the Calendar
        // resolves from.
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }

    private static Date resetTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return resetTime(c).getTime();
    }

    public boolean isActive() {
        Date now = getCurrentDateWithoutTime();
        return isActive(now, validFrom, validTo);
    }

    public boolean isExpired() {
        if (validTo == null) {
            return false;
        }
        Date now = getCurrentDateWithoutTime();
        // A license is expired only when its end day is strictly before today, so one ending today
        // is not yet expired.
        return resetTime(validTo).before(now);
    }

    /**
     * Both ends are inclusive at day precision: a license running from the 1st to the 31st is
     * active at any time on the 31st. A null date or validFrom throws from Calendar.setTime.
     */
    public boolean isActive(Date date, Date validFrom, Date validTo) {
        date = resetTime(date);
        validFrom = resetTime(validFrom);
        validTo = validTo == null ? null : resetTime(validTo);

        return !validFrom.after(date) && (validTo == null || !validTo.before(date));
    }

    String getDetailsAsKeyValueString() {
        SimpleDateFormat dateFormat = SimpleDateFormatPool.get("yyyy-MM-dd");

        String details = "validFrom=" + dateFormat.format(validFrom) + STRING_SEPARATOR;
        // A missing end date is written as the text null rather than left out.
        details += "validTo=" + (validTo == null ? null : dateFormat.format(validTo)) + STRING_SEPARATOR;
        details += "licenseNumber=" + licenseNumber + STRING_SEPARATOR;
        details += "licensee=" + licensee + STRING_SEPARATOR;
        details += "permittedCpuCores=" + permittedCpuCores + STRING_SEPARATOR;
        details += "specialConditions=" + specialConditions;

        // The type entry is added only when a type is stored, so untyped details end with the
        // specialConditions entry.
        if (type != null) {
            details += STRING_SEPARATOR + "type=" + type;
        }

        return details;
    }
}
