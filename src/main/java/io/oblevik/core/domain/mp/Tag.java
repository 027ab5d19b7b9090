package io.oblevik.core.domain.mp;

import io.oblevik.core.domain.objects.DomainElement;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.type.NumericBooleanConverter;

/**
 * A tag, stored under the older entity name Category (table Category). Parameters, functions and
 * domain elements own the links (join tables Parameter_Category, HYP_FUNCTION_Category,
 * DomainElement_Category); the inverse collections here exist for the queries that join from the
 * tag side.
 */
@Entity(name = "Category")
@Getter
@Setter
@NoArgsConstructor
public class Tag {

    @Id
    @SequenceGenerator(name = "category_id_generator", sequenceName = "SEQ_CATEGORY")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "category_id_generator")
    private int id;

    private String name;

    private String description;

    /** Tags are never deleted, only made inactive. */
    @Convert(converter = NumericBooleanConverter.class)
    private boolean active = true;

    /** An access-control tag grants read/write rights named after its upper-cased name. */
    @Convert(converter = NumericBooleanConverter.class)
    private boolean accessControl;

    @ManyToMany(mappedBy = "categories")
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<Parameter> parameters = new HashSet<>();

    @ManyToMany(mappedBy = "categories")
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<Function> functions = new HashSet<>();

    @ManyToMany(mappedBy = "categories")
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<DomainElement> domainElements = new HashSet<>();

    /** A reference to a stored tag, e.g. built from a DTO id. */
    public Tag(int id) {
        this.id = id;
    }

    public Tag(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void upperCaseName() {
        if (name != null) {
            name = name.toUpperCase();
        }
    }

    /**
     * Tags are compared by id, since owners collect detached references that carry only the id.
     * Tags not stored yet (id 0) are equal only to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag other)) {
            return false;
        }
        return id != 0 && id == other.getId();
    }

    @Override
    public int hashCode() {
        return Tag.class.hashCode();
    }

    @Override
    public String toString() {
        return "Tag[id=" + id + ", name=" + name + ", active=" + active + ", accessControl=" + accessControl + "]";
    }
}
