package io.oblevik.common.persistence.jpa;

import jakarta.persistence.MappedSuperclass;

/**
 * Common JPA base of the entities. It maps no column: every entity declares its own @Id with its
 * own sequence.
 */
@MappedSuperclass
public abstract class BaseEntity {

    public abstract int getId();
}
