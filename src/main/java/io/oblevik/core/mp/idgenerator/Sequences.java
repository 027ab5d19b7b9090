package io.oblevik.core.mp.idgenerator;

import io.oblevik.core.domain.mp.ExternalStorage;
import io.oblevik.core.domain.mp.ParameterEntry;
import io.oblevik.core.domain.mp.worksession.WorkSessionElementJPA;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Database sequences that application code draws ids from. Each one is bound to the entity whose
 * JPA generator uses that sequence, so ids handed out for JDBC inserts never collide with ids JPA
 * assigns.
 */
@Getter
@RequiredArgsConstructor
public enum Sequences {

  /** SEQ_PARAMETER_ENTRY. */
  PARAMETER_ENTRY(ParameterEntry.class),
  /** SEQ_EXTERNAL_STORAGE. */
  EXTERNAL_STORAGE(ExternalStorage.class),
  /**
   * Group ids of work-session elements. No sequence of their own exists, so they are drawn from
   * SEQ_WORK_SESSION_ELEMENT: unique, and never equal to another group's id.
   */
  WORK_SESSION_ELEMENT_GROUP(WorkSessionElementJPA.class);

  private final Class<?> entityClass;
}
