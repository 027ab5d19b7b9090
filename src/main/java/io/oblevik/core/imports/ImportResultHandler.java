/*
 * Callback that receives an ImportStatus; having one method, it can be a lambda.
 */
package io.oblevik.core.imports;

@FunctionalInterface
public interface ImportResultHandler {
    void handleResult(ImportStatus result);
}
