/*
 * JPA entity recording a path-based reference from a DomainElement to a required
 * DomainTypeCollection. Rows are owned through the parent element's references list.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.common.persistence.jpa.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class DomainReference extends BaseEntity {

    @Id
    @SequenceGenerator(name = "domainreference_id_generator", sequenceName = "SEQ_DOMAIN_REFERENCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainreference_id_generator")
    private int id;

    /**
     * Used only as the column length of elementPath.
     */
    private static final int MAX_PATH_LENGTH = 512;

    /**
     * Owning side of DomainElement.references; optional in the mapping, unlike collection.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private DomainElement parent;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainTypeCollection collection;

    /**
     * Required path string, up to 512 characters.
     */
    @Column(length = MAX_PATH_LENGTH, nullable = false)
    private String elementPath;

}
