/*
 * JPA entity for one node of a domain element tree. Each node belongs to a profile, a required
 * DomainTypeCollection and optionally a region version and a parent node. It owns its children,
 * attribute values, extra attributes and references through four one-to-many lists that all
 * cascade every operation and remove orphans, so saving or deleting an element carries its whole
 * subtree and dependants with it. lastUpdate is moved forward through DateUtil.touch both by the
 * JPA pre-update callback and by explicit touch() calls. Tags sit in a many-to-many set that can
 * be grown one at a time or replaced wholesale.
 */
package io.oblevik.core.domain.objects;

import io.oblevik.common.persistence.jpa.BaseEntity;
import io.oblevik.core.domain.DomainProfile;
import io.oblevik.core.domain.mp.Tag;
import io.oblevik.core.domain.region.RegionVersion;
import io.oblevik.core.utils.DateUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.SequenceGenerator;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.type.NumericBooleanConverter;

@Getter
@Setter
@Entity
public class DomainElement extends BaseEntity {

    /**
     * Serves as both the DDL column length and the bean-validation limit for code, so the two
     * checks cannot drift apart.
     */
    public static final int MAX_CODE_LENGTH = 100;
    public static final int MAX_NAME_LENGTH = 255;

    @Id
    @SequenceGenerator(name = "domainelement_id_generator", sequenceName = "SEQ_DOMAIN_ELEMENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "domainelement_id_generator")
    private int id;

    @ManyToOne
    private DomainProfile profile;

    /**
     * Inverse end of the children list; a null parent marks a top-level element.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private DomainElement parent;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private DomainTypeCollection collection;

    @ManyToOne(fetch = FetchType.LAZY)
    private RegionVersion regionVersion;

    @Column(length = MAX_CODE_LENGTH, nullable = false)
    @Size(max = MAX_CODE_LENGTH)
    private String code;

    @Column(nullable = false)
    @Size(max = MAX_NAME_LENGTH)
    private String name;

    @Column
    private String description;

    /**
     * NumericBooleanConverter stores the flag as a number (0 or 1) rather than a native boolean
     * column.
     */
    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean archive;

    @Column
    private Integer copyFromId;

    @Column(nullable = false)
    @Convert(converter = NumericBooleanConverter.class)
    private boolean head;

    @Column(nullable = false)
    private int workSessionId;

    /**
     * Set when the object is constructed, so a new element satisfies the non-null column before
     * its first update.
     */
    @Column(nullable = false)
    private Date lastUpdate = new Date();

    /**
     * Removing an element from this list deletes its row on flush because of orphanRemoval; loaded
     * children come back sorted by code.
     */
    @OneToMany(mappedBy = "parent", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("code")
    private List<DomainElement> children = new ArrayList<>();

    /**
     * BatchSize lets Hibernate initialise this lazy list for up to 20 elements in one query
     * instead of one query per element.
     */
    @BatchSize(size = 20)
    @OneToMany(mappedBy = "domainElement", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainElementAttribute> attributes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "domainElement", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainElementExtraAttr> extraAttributes = new ArrayList<>();

    @BatchSize(size = 20)
    @OneToMany(mappedBy = "parent", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<DomainReference> references = new ArrayList<>();

    /**
     * Held as a set, so adding a tag that equals one already present leaves the set unchanged.
     */
    @ManyToMany
    @BatchSize(size = 20)
    private Set<Tag> categories = new HashSet<>();

    /**
     * Runs before Hibernate flushes an UPDATE for this element, so any change to its fields also
     * refreshes lastUpdate the same way touch() does.
     */
    @PreUpdate
    public void onUpdate() {
        this.lastUpdate = DateUtil.touch(this.lastUpdate);
    }

    /**
     * Public counterpart of onUpdate, for callers that need the timestamp moved on demand.
     */
    public void touch() {
        this.lastUpdate = DateUtil.touch(this.lastUpdate);
    }

    public void addTag(Tag category) {
        categories.add(category);
    }

    /** Replaces all current tags with the given ones. */
    public void addFreshTags(Collection<Tag> tagList) {
        // The clear comes first, so an empty collection leaves no tags; a null argument makes
        // addAll throw after the old tags are already gone.
        categories.clear();
        categories.addAll(tagList);
    }

}
