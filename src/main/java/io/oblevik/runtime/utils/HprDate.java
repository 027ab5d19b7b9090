package io.oblevik.runtime.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Human readable timestamps for logs and toString.
 */
public final class HprDate {

    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private HprDate() {
    }

    /**
     * A non-positive value (0 is the timestamp of a cache that was never loaded) is printed as
     * the bare number.
     */
    public static String formatTimestamp(long millis) {
        if (millis <= 0) {
            return String.valueOf(millis);
        }
        return FORMAT.format(Instant.ofEpochMilli(millis)) + " (" + millis + ")";
    }

    public static String formatTimestamp(Date date) {
        return date == null ? "null" : formatTimestamp(date.getTime());
    }
}
