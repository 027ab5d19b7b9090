package io.oblevik.core.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Builds file names such as {@code snapshot_20240131_235959_123.zip}:
 * {@code name("snapshot").time().ext("zip").get()}.
 */
public final class FileName {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS");

    private final StringBuilder name;

    private FileName(String base) {
        this.name = new StringBuilder(base);
    }

    public static FileName name(String base) {
        return new FileName(base);
    }

    /**
     * Appends "_" and the current time down to milliseconds.
     */
    public FileName time() {
        name.append('_').append(LocalDateTime.now().format(TIME_FORMAT));
        return this;
    }

    /**
     * Appends "." and the extension, given without the dot.
     */
    public FileName ext(String extension) {
        name.append('.').append(extension);
        return this;
    }

    public String get() {
        return name.toString();
    }
}
