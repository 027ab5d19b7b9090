package io.oblevik.core.imports.domain.validator;

import static io.oblevik.runtime.core.datasource.snapshot.Messages.message;

import io.oblevik.core.imports.xml.domain.DomainElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration checks of a snapshot import. A snapshot holds every region version of an element
 * explicitly (regions/region/version folders) and is imported into the profile it is read for,
 * so a regional element must name its version, and the element profile is not compared.
 */
public class SnapshotConfigurationValidator extends ConfigurationValidator {

  public SnapshotConfigurationValidator() {
    super();
  }

  @Override
  protected void checkElementOrigin(final DomainElement element, final DomainImportValidationContext ctx) {
    if (StringUtils.isNotBlank(element.getRegionCode()) && StringUtils.isBlank(element.getVersionNumber())) {
      addError(
          ctx,
          DomainImportValidationContext.ELEMENT_LEVEL,
          message("domain.import.element.missingVersion", element.getCode(), element.getRegionCode()));
    }
  }
}
