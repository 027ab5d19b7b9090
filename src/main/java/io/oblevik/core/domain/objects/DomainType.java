/*
 * JPA entity defining a domain type within a profile: its code, name, nature, root flag and lazy
 * lists of its attributes and of the DomainTypeCollection rows that point at it either as type or
 * as collectionType. Archiving keeps the row but renames its code with a timestamp suffix so the
 * original code can be reused. Equality is by value fields, not by id.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.IdentifiableChangeMarker;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.type.NumericBooleanConverter;

@Getter
@Setter
@Entity
public class DomainType extends IdentifiableChangeMarker {

    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domaintype_id_generator", sequenceName = "SEQ_DOMAIN_TYPE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domaintype_id_generator")
    private int id;

    @ManyToOne
    private DomainProfile profile;

    /**
     * The column is twice the validated length to leave room for the suffix archive() appends: a
     * 100-character code plus "_" plus 13 epoch-millisecond digits gives 114, within 200.
     */
    @Column(length = MAX_CODE_LENGTH * 2, nullable = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean rootType;

    @Enumerated(EnumType.STRING)
    private TypeNature typeNature;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    @Column
    private String description;

    /**
     * Collections mapped by the DomainTypeCollection field "type"; with orphanRemoval but no
     * cascade, removing an entry deletes it on flush but saving the type does not save new
     * entries.
     */
    @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<DomainTypeCollection> subTypes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "type", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<DomainTypeAttribute> attributes = new ArrayList<>();

    /**
     * Mapped by the DomainTypeCollection field "collectionType", a separate relation from
     * subTypes.
     */
    @OneToMany(mappedBy = "collectionType", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<DomainTypeCollection> collections = new ArrayList<>();

    /** Marks the type archived and frees its code by appending a timestamp. */
    public void archive() {
        this.code = code + "_" + new Date().getTime();
        this.archive = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainType that = (DomainType) o;
        return rootType == that.rootType && Objects.equals(profile, that.profile) && Objects.equals(name, that.name) && Objects.equals(description, that.description) && typeNature == that.typeNature;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, so equal types always get equal hashes.
        return Objects.hash(profile, name, rootType, typeNature);
    }

}
