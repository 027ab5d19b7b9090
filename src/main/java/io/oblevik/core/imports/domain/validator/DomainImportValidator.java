/*
 * One import check that reports problems by adding messages to the context.
 */
package io.oblevik.core.imports.domain.validator;

public interface DomainImportValidator {

  void validate(DomainImportValidationContext context);
}
