package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.core.snapshot.model.DomainElementsModel;

import java.util.Set;

/**
 * Service for retrieving domain snapshot data.
 */
@FunctionalInterface
public interface DomainConfigExportService {

  /**
   * Retrieves domain configuration.
   * 
   * @param profileCode profile code
   * @param tags tags filter
   * @return domain elements model
   */
  DomainElementsModel getDomainConfiguration(String profileCode, Set<String> tags);  
}
