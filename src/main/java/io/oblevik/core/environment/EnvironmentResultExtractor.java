/*
 * Turns the raw response body of an export call into an EnvironmentExportResult.
 */
package io.oblevik.core.environment;

@FunctionalInterface
public interface EnvironmentResultExtractor {

    EnvironmentExportResult extract(String responseBody);
}
