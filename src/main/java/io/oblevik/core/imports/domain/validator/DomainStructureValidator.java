/*
 * Adds default accessors to the shared configuration, definition and reference validator
 * singletons, so implementations need no wiring for them.
 */
package io.oblevik.core.imports.domain.validator;

public interface DomainStructureValidator extends DomainImportValidator {

  default ConfigurationValidator getConfigurationValidator() {
    return ConfigurationValidator.getInstance();
  }

  default DomainDefinitionValidator getDomainDefinitionValidator() {
    return DomainDefinitionValidator.getInstance();
  }

  default ReferenceValidator getReferenceValidator() {
    return ReferenceValidator.getInstance();
  }
}
