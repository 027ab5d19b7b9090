/*
 * Collects a profile's domain elements into two lists: root elements and other versions of
 * elements. The add methods return `this` so calls can be chained. Equality compares the profile
 * code and both lists, and list order matters.
 */
package io.oblevik.core.snapshot.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class DomainElementsModel {
    private final String profileCode;
    private final Collection<DomainElementModel> rootElements = new ArrayList<>();
    private final Collection<DomainElementModel> otherVersionsOfElements = new ArrayList<>();

    public DomainElementsModel(final String profileCode) {
        this.profileCode = profileCode;
    }

    public DomainElementsModel addElement(final DomainElementModel domainElementModel){
        rootElements.add(domainElementModel);
        return this;
    }

    /**
     * The elements are copied into the internal list. A null collection makes `addAll` throw a
     * `NullPointerException`.
     */
    public DomainElementsModel addRootElements(final Collection<DomainElementModel> rootElements){
        this.rootElements.addAll(rootElements);
        return this;
    }

    public DomainElementsModel addOtherVersionElements(final Collection<DomainElementModel> otherVersionsForPath){
        otherVersionsOfElements.addAll(otherVersionsForPath);
        return this;
    }

    /**
     * Only root elements are counted, so a model holding nothing but other versions still reports
     * empty.
     */
    public boolean isEmpty() {
        return rootElements.isEmpty();
    }
}
