/*
 * Pairs the attributes parsed from a function file's header comment with the body that follows it.
 */
package io.oblevik.runtime.core.datasource.snapshot.function;

import lombok.Value;

@Value
public class FunctionResult {

    FunctionAttributesModel attributes;
    String body;
}
