package io.oblevik.core.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.FastDateFormat;

@Slf4j
public final class DateUtil {

    private static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");

    private DateUtil() {
        throw new UnsupportedOperationException("util class");
    }

    /**
     * Returns the current time, but always at least one millisecond after previous, so two
     * touches within the same millisecond still give strictly increasing timestamps (change
     * detection compares them with {@code >}).
     */
    public static Date touch(Date previous) {
        long now = System.currentTimeMillis();
        if (previous != null && previous.getTime() >= now) {
            now = previous.getTime() + 1;
        }
        return new Date(now);
    }

    /**
     * yyyy-MM-dd HH:mm:ss.SSS; null gives "null".
     */
    public static String printTimestamp(Date date) {
        return date == null ? "null" : TIMESTAMP_FORMAT.format(date);
    }

    /**
     * yyyy-MM-dd; null gives "null".
     */
    public static String printDate(Date date) {
        return date == null ? "null" : DATE_FORMAT.format(date);
    }

    /**
     * An interrupt ends the sleep early and is kept on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            log.debug("sleep interrupted");
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepSeconds(int seconds) {
        sleep(TimeUnit.SECONDS.toMillis(seconds));
    }

    public static Date convertToDate(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static LocalDateTime convertToLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
