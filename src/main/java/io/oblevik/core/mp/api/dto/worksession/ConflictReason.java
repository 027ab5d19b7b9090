package io.oblevik.core.mp.api.dto.worksession;

/**
 * Reasons of work session elements conflict. Represents reasons, “why” we have observed a conflict between two work session elements.
 */
public enum ConflictReason {

  /**
   * Represents conflict with reasons: when element does not exist.
   */
  NO_LONGER_AVAILABLE,

  /**
   * Represents conflict with reasons: when element already exists.
   */
  ALREADY_EXISTS,

  /**
   * Represents conflict with reasons: when element has been modified.
   */
  MODIFIED,

  /**
   * Represents conflict with reasons: when dependencies of domain objects not exist e.g. domain objects is based on deleted domain object.
   */
  DOMAIN
}
