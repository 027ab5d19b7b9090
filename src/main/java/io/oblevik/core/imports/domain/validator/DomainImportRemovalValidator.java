/*
 * Decides what an import would remove from the current profile when removeUnused is set and the
 * XML holds neither domain elements nor domain types. Both public checks require the profile to
 * already hold at least one domain type. They differ only in whether stored domain configuration
 * exists, so for a given state at most one of them returns true. Because of short-circuiting, the
 * DAO and service are queried only after the flag and file checks pass.
 */
package io.oblevik.core.imports.domain.validator;

import io.oblevik.core.dao.domain.DomainTypeDao;
import io.oblevik.core.imports.domain.DomainImportContext;
import io.oblevik.core.mp.service.domain.DomainElementService;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class DomainImportRemovalValidator {

  private final DomainTypeDao domainTypeDao;
  private final DomainElementService domainElementService;

  public boolean isDefinitionAndConfigurationRemoval(
      final boolean removeUnused,
      final DomainImportContext domainImportContext,
      final String currentProfileCode) {
    return removeUnused
        && isEmptyXMLFile(domainImportContext)
        && isDefinitionAndConfigurationPresent(currentProfileCode);
  }

  public boolean isDefinitionRemoval(
      final boolean removeUnused,
      final DomainImportContext domainImportContext,
      final String currentProfileCode) {
    return removeUnused
        && isEmptyXMLFile(domainImportContext)
        && isOnlyDefinitionPresent(currentProfileCode);
  }

  private boolean isOnlyDefinitionPresent(final String currentProfileCode) {
    return isEmptyDomainConfiguration(currentProfileCode)
        && isNotEmptyDomainDefinition(currentProfileCode);
  }

  private boolean isDefinitionAndConfigurationPresent(final String currentProfileCode) {
    return !isEmptyDomainConfiguration(currentProfileCode)
        && isNotEmptyDomainDefinition(currentProfileCode);
  }

  private boolean isEmptyDomainConfiguration(final String currentProfileCode) {
    return domainElementService.isEmptyDomain(currentProfileCode);
  }

  private boolean isNotEmptyDomainDefinition(final String currentProfileCode) {
    return CollectionUtils.isNotEmpty(domainTypeDao.findAllByProfile(currentProfileCode));
  }

  /**
   * Null lists count as empty, because CollectionUtils.isEmpty treats null as empty.
   */
  private boolean isEmptyXMLFile(final DomainImportContext domainImportContext) {
    return CollectionUtils.isEmpty(domainImportContext.getDomainElements())
        && CollectionUtils.isEmpty(domainImportContext.getDomainTypes());
  }
}
