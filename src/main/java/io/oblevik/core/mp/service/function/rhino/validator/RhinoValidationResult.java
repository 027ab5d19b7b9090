/*
 * Rhino-specific subtype of ValidationResult that adds no members of its own.
 */
package io.oblevik.core.mp.service.function.rhino.validator;

import io.oblevik.core.mp.service.function.ValidationResult;

public class RhinoValidationResult extends ValidationResult {
}
