/*
 * JPA entity holding one element's value for one type attribute: it links a DomainElement to the
 * DomainTypeAttribute it fills and records the kind and name of what the value refers to.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import java.sql.Types;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter
@Setter
@Entity
public class DomainElementAttribute extends BaseEntity {

    @Id
    @SequenceGenerator(name = "domainelementattribute_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT_ATTRIBUTE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelementattribute_id_generator")
    private int id;

    /**
     * Owning side of DomainElement.attributes; the element's cascade and orphan removal control
     * this row's lifetime.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainElement domainElement;

    /**
     * Owning side of DomainTypeAttribute.values, tying the value to the attribute definition it
     * fills.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainTypeAttribute typeAttribute;

    /**
     * Stored as the enum constant's name in a VARCHAR column, so renaming a constant breaks
     * existing rows.
     */
    @Column
    @JdbcTypeCode(Types.VARCHAR)
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;

    /**
     * Column allows up to 4000 characters for the referenced name.
     */
    @Column(length = 4000)
    private String refName;

}
