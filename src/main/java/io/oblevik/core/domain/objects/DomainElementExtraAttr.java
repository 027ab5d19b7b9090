/*
 * JPA entity for a free-form attribute attached to one DomainElement outside its type's attribute
 * definitions, carrying its own code, name, type text, a short value and a reference kind. Its
 * lifetime is governed by the parent element's extraAttributes list.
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
import jakarta.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class DomainElementExtraAttr extends BaseEntity {

    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;
    private static final int MAX_VALUE_LENGTH = 128;

    @Id
    @SequenceGenerator(name = "domainelementextraattr_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT_EA")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelementextraattr_id_generator")
    private int id;

    /**
     * Owning side of DomainElement.extraAttributes; required, so an extra attribute cannot exist
     * without its element.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainElement domainElement;

    @Column(length = MAX_CODE_LENGTH, nullable = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    /**
     * Optional, but when present it is limited to MAX_NAME_LENGTH by validation.
     */
    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column
    private String description;

    @Column
    private String attrType;

    @Column(length = MAX_VALUE_LENGTH)
    private String attrValue;

    /**
     * Saved by enum name, matching the refType column of DomainElementAttribute.
     */
    @Column
    @Enumerated(EnumType.STRING)
    private DomainObjectTypeAttributeValueType refType;

}
