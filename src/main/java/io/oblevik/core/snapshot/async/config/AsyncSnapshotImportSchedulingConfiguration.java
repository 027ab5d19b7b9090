package io.oblevik.core.snapshot.async.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Enables Spring task scheduling for the async snapshot import pipeline.
 */
@Configuration
@EnableScheduling
public class AsyncSnapshotImportSchedulingConfiguration {
}
