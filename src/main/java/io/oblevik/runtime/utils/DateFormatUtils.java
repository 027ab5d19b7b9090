package io.oblevik.runtime.utils;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateFormatUtils {

    private static final DateTimeFormatter DATE_TIME_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private DateFormatUtils() {
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss.SSS in the default time zone; null gives null.
     */
    public static String formatDateTimeWithMillis(Date date) {
        return date == null ? null : DATE_TIME_MILLIS.format(date.toInstant());
    }
}
