package io.oblevik.core.domain.mp;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * Common part of the input and output levels of a parameter. Both kinds share the table
 * parameterlevel; the column leveltype holds "input" or "output", as the level SQL reads it.
 */
@Entity
@Getter
@Setter
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "leveltype", discriminatorType = DiscriminatorType.STRING, length = 10)
public abstract class ParameterLevel {

    public enum Type {
        INPUT, OUTPUT
    }

    @Id
    @SequenceGenerator(name = "parameterlevel_id_generator", sequenceName = "SEQ_PARAMETER_LEVEL")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterlevel_id_generator")
    private int id;

    private String code;

    private String label;

    /** Name of the value type of the level, e.g. "string". */
    private String type;

    private String foreignKey;

    /** Position among all levels of the parameter: inputs first, then outputs. */
    @Column(nullable = false)
    private int orderNo;

    @Transient
    public abstract Type getLevelType();
}
