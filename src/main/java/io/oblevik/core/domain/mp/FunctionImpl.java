/*
 * Abstract root of function implementations, mapped with JPA's default single-table inheritance,
 * so all subclasses share one table and are told apart by the TYPE discriminator column.
 * Subclasses report their FunctionType and body text through the two abstract getters, which are
 * marked transient so JPA does not map them as columns.
 */
package io.oblevik.core.domain.mp;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.runtime.function.FunctionType;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Transient;

import lombok.Getter;

@Entity
@Getter
@Inheritance
@DiscriminatorColumn(name = "TYPE")
public abstract class FunctionImpl extends BaseEntity {

    /**
     * Ids come from SEQ_FUNCTIONIMPL; only a getter is generated, so the provider sets the id.
     */
    @Id
    @SequenceGenerator(name = "functionimpl_id_generator", sequenceName = "SEQ_FUNCTIONIMPL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "functionimpl_id_generator")
    private int id;

    @Transient
    public abstract FunctionType getImplCode();

    @Transient
    public abstract String getBody();
}
