package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;

import jakarta.validation.constraints.NotNull;

/**
 * Provides the domain export configuration services.
 */
@FunctionalInterface
public interface SnapshotExportDomainConfigServiceProvider {

  /**
   * Creates/returns applicable service based on given element
   * configuration.
   * 
   * @param elementConfiguration element configuration determining services
   * @return applicable domain configuration service
   */
  DomainConfigExportService getConfigService(@NotNull ElementConfiguration elementConfiguration);

}
