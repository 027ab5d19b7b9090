/*
 * A JPA entity for a profile, keyed by an upper-cased code, owning lists of domain types, domain
 * elements and regions plus a one-to-one profile configuration. All three lists are mapped by a
 * profile field on the child entities and use orphan removal, so a child removed from a list is
 * deleted. Each active-item getter copies the non-archived entries into a new list and returns an
 * empty list when the collection is null. Equality and hash code depend on code alone.
 */
package io.oblevik.core.domain;

import io.oblevik.core.domain.objects.DomainElement;
import io.oblevik.core.domain.objects.DomainType;
import io.oblevik.core.domain.region.Region;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "DOMAIN_PROFILE")
@EqualsAndHashCode(of = "code")
public class DomainProfile {

    @Id
    private String code;

    private String description;

    /**
     * With mappedBy the child side holds the foreign key, so adding to this list alone does not
     * set a child's profile.
     */
    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    private List<DomainType> domainTypes;

    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    private List<DomainElement> domainElements;

    @OneToMany(mappedBy = "profile", orphanRemoval = true)
    private List<Region> regions;

    /**
     * Every entity operation cascades to the configuration, which is loaded lazily; the
     * configuration side holds the join column.
     */
    @OneToOne(mappedBy = "profile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    private ProfileConfiguration profileConfiguration;

    /**
     * Upper-casing on set makes "abc" and "ABC" the same id; a null code throws
     * NullPointerException here.
     */
    public void setCode(String code) {
        this.code = code.toUpperCase();
    }

    public List<DomainType> getActiveDomainTypes() {
        // The empty list returned for a null collection is immutable, while the filtered result is
        // a fresh mutable copy, so changes to either never reach the mapped collection.
        return domainTypes == null ? Collections.emptyList() : getActiveTypes();
    }


    private List<DomainType> getActiveTypes() {
        List<DomainType> existingTypes = new ArrayList<>();

        for (DomainType type : domainTypes) {
            // Archived types are skipped; the same filter is applied to elements and regions
            // below.
            if (!type.isArchive()) {
                existingTypes.add(type);
            }
        }

        return existingTypes;
    }

    public List<DomainElement> getDomainActiveElements() {
        return domainElements == null ? Collections.emptyList() : getActiveElements();
    }

    private List<DomainElement> getActiveElements() {
        List<DomainElement> activeElements = new ArrayList<>();
        for (DomainElement element : domainElements) {
            if (!element.isArchive()) {
                activeElements.add(element);
            }
        }
        return activeElements;
    }

    public List<Region> getActiveProfileRegions() {
        return regions == null ? Collections.emptyList() : getActiveRegions();
    }

    private List<Region> getActiveRegions() {
        List<Region> activeRegions = new ArrayList<>();
        for (Region region : regions) {
            if (!region.isArchive()) {
                activeRegions.add(region);
            }
        }

        return activeRegions;
    }

    @Override
    public String toString() {
        // Only code and description are printed, so toString does not touch the lazily loaded
        // collections or the configuration.
        return "DomainProfile [code=" + code + ", description=" + description + "]";
    }
}
