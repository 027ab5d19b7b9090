/*
 * Holds the outcome of an export: the total step count, how many steps ran, and one name/result
 * pair per step. @Data generates getters, equals, hashCode and toString, and no setters, because
 * every field is final.
 */
package io.oblevik.core.environment;

import java.util.Collection;

import lombok.Data;

@Data
public final class EnvironmentExportResult {

    private final int stepsCount;
    private final int executedCount;
    /**
     * Stored as passed in, without a copy.
     */
    private final Collection<StepResult> stepsResults;

    public EnvironmentExportResult(int stepsCount, int executedCount, Collection<StepResult> stepsResults) {
        this.stepsCount = stepsCount;
        this.executedCount = executedCount;
        this.stepsResults = stepsResults;
    }

    @Data
    public static final class StepResult {

        private final String stepName;
        private final String result;

        public StepResult(String stepName, String result) {
            this.stepName = stepName;
            this.result = result;
        }
    }
}
