package io.oblevik.core.license.infrastructure.xml;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Licence dates are whole days written as yyyy-MM-dd, the form the signed details text uses. A
 * day is read as midnight of the local time zone, where the licence checks count days.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

    @Override
    public Date unmarshal(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            LocalDate day = LocalDate.parse(value.trim(), FORMAT);
            return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("licence date is not in yyyy-MM-dd form: " + value, e);
        }
    }

    @Override
    public String marshal(Date value) {
        if (value == null) {
            return null;
        }
        return value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(FORMAT);
    }
}
