/*
 * Persists one named collection slot that links a DomainType (type) to the DomainType its items
 * have (collectionType), with a code, a display name, flags and a sort position. Elements and
 * references point back at the slot through their own collection field, so this side only reads
 * those links. archive() retires a slot by flagging it and renaming its code rather than deleting
 * the row. equals and hashCode compare the two types, the name, the flags and the order, never the
 * id or the code.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.core.domain.mp.IdentifiableChangeMarker;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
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

import org.hibernate.type.NumericBooleanConverter;

@Entity
@Getter
@Setter
public class DomainTypeCollection extends IdentifiableChangeMarker {

    /**
     * Bean validation caps code at 100 characters, while its column allows 200, so a code at the
     * cap still fits in the column after archive() appends an underscore and a millisecond
     * timestamp.
     */
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domaintypecollection_id_generator", sequenceName = "SEQ_DOMAIN_TYPE_COLLECTION")
    @GeneratedValue(strategy = GenerationType.SEQUENCE
            , generator = "domaintypecollection_id_generator")
    private int id;

    /**
     * Both links to DomainType are required and loaded lazily; type is the owner and
     * collectionType is what the collection holds.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainType type;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainType collectionType;

    @Column(length = 200, nullable = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean multiple;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean visible;

    @Column(nullable = false)
    private int collOrder;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    /**
     * Inverse sides mapped by DomainElement.collection and DomainReference.collection, with no
     * cascade; the lists start empty so callers can add to them before the entity is loaded or
     * saved.
     */
    @OneToMany(mappedBy = "collection", fetch = FetchType.LAZY)
    private List<DomainElement> elements = new ArrayList<>();

    @OneToMany(mappedBy = "collection", fetch = FetchType.LAZY)
    private List<DomainReference> references = new ArrayList<>();

    // marks as archived and appends the current timestamp to the code
    public void archive() {
        // A code "ADDR" becomes "ADDR_" plus the current epoch milliseconds, so the archived row
        // no longer carries its original code; a second call appends a second suffix.
        this.code = this.code + "_" + new Date().getTime();
        this.archive = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a lazy Hibernate proxy subclass never equals a loaded
        // instance of the same row.
        if (o == null || this.getClass() != o.getClass()) return false;
        DomainTypeCollection that = (DomainTypeCollection) o;
        // Two slots with different ids and codes but the same types, name, flags and collOrder are
        // equal; archive and the lists play no part.
        return multiple == that.multiple && visible == that.visible && collOrder == that.collOrder && Objects.equals(type, that.type) && Objects.equals(collectionType, that.collectionType) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so changing any of them while the object sits
        // in a hash set leaves it under its old hash.
        return Objects.hash(type, collectionType, name, multiple, visible, collOrder);
    }

}
