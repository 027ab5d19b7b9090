/*
 * Immutable options for a test run, built with a builder: profiler and verification off, a single
 * repeat, and no tolerance unless set.
 */
package io.oblevik.core.mp.service.test;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class TestRunningConfiguration {

    @Builder.Default
    private final boolean profilerEnabled = false;

    @Builder.Default
    private final boolean verifyResultValue = false;

    private final SimulationTolerance tolerance;

    @Builder.Default
    private final RepeatableTestRunningConfiguration repeatConfiguration = RepeatableTestRunningConfiguration.single();

}
