package io.oblevik.core.imports.domain.validator;

import io.oblevik.core.imports.xml.domain.DomainType;
import io.oblevik.core.imports.xml.domain.DomainTypes;
import io.oblevik.core.mp.service.domain.DomainExpImpService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Checks the type definition, then the configuration against it, then that referenced elements
 * exist, all into the shared context. A file that carries only a configuration is checked
 * against the definition stored for the profile.
 */
@Slf4j
@RequiredArgsConstructor
public class DefaultDomainStructureValidator implements DomainStructureValidator {

  private final DomainExpImpService domainExpImpService;

  @Override
  public void validate(final DomainImportValidationContext context) {
    final var importedTypes = context.getDomain().getDomainTypes();
    final boolean withDefinition =
        importedTypes != null && !importedTypes.getDomainType().isEmpty();
    final List<DomainType> types;
    if (withDefinition) {
      types = importedTypes.getDomainType();
    } else {
      types = context.isOnlyDefinition() ? List.of() : storedTypes(context);
    }
    getDomainDefinitionValidator().checkDefinition(types, context);
    if (!withDefinition) {
      // the stored types are not imported again
      context.resetTotalTypes();
    }
    if (!context.isOnlyDefinition()) {
      getConfigurationValidator().checkConfiguration(types, context);
      getReferenceValidator().checkAllReferencedElementsExists(context);
    }
  }

  private List<DomainType> storedTypes(final DomainImportValidationContext context) {
    final DomainTypes stored = domainExpImpService.findTypes(context.getConfigurationProfileCode());
    log.debug("no definition in the import, checking against the stored one of {}", context.getConfigurationProfileCode());
    return stored == null ? List.of() : stored.getDomainType();
  }
}
