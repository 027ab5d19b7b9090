package io.oblevik.common.configuration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the daily diagnostic clean-up (prefix oblevik.studio.diagnostic.retention). A day
 * value of 0 or less keeps that table forever.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "oblevik.studio.diagnostic.retention")
public class DiagnosticRetentionProperties {

    /**
     * false makes the retention job do nothing.
     */
    private boolean enabled = true;

    private int metricsRetentionDays = 30;

    private int callStackRetentionDays = 30;

    private int threadStateSnapshotRetentionDays = 7;
}
