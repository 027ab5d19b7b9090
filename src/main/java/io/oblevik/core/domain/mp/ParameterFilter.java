package io.oblevik.core.domain.mp;

import io.oblevik.common.security.domain.SystemUserJPA;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.type.NumericBooleanConverter;

/**
 * A named parameter filter saved by a user. A global filter is offered to every user, the others
 * only to their owner.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ParameterFilter {

    @Id
    @SequenceGenerator(name = "parameterfilter_id_generator", sequenceName = "SEQ_PARAMETER_FILTER")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "parameterfilter_id_generator")
    private Integer id;

    @Column(nullable = false, length = 512)
    private String name;

    @Column(length = 1024)
    private String description;

    /** The serialized filter; it may name parameters, which a rename rewrites in place. */
    @Lob
    @Column(length = 1048576)
    private String filter;

    @Convert(converter = NumericBooleanConverter.class)
    private boolean global;

    /** No cascade: the owner is set as a bare user that carries only its id. */
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemUserJPA owner;

    public ParameterFilter(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
