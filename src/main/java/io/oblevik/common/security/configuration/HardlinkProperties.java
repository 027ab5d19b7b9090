package io.oblevik.common.security.configuration;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.format.datetime.standard.DurationFormatterUtils;
import org.springframework.stereotype.Component;

/**
 * Settings of matrix deduplication (hard links between equal parameter matrices). The interval uses
 * the same key as the job's fixed delay, so the logged value is the one in force.
 */
@Getter
@Component
public class HardlinkProperties {

    private final boolean enabled;
    private final boolean jobEnabled;
    private final String jobIntervalText;
    private final long jobIntervalMillis;

    public HardlinkProperties(@Value("${oblevik.studio.deduplication.enabled:false}") boolean enabled,
                              @Value("${oblevik.studio.deduplication.job.enabled:true}") boolean jobEnabled,
                              @Value("${oblevik.studio.deduplication.job.interval:30m}") String jobIntervalText) {
        this.enabled = enabled;
        this.jobEnabled = jobEnabled;
        this.jobIntervalText = jobIntervalText;
        this.jobIntervalMillis = toMillis(jobIntervalText);
    }

    /**
     * Accepts "30m"-style, ISO-8601 ("PT30M") and plain millisecond values, like @Scheduled does.
     */
    static long toMillis(String text) {
        String value = text.trim();
        if (value.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(value);
        }
        return DurationFormatterUtils.detectAndParse(value).toMillis();
    }
}
