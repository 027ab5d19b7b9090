/*
 * Counts what one domain import did, for types, type collections, type attributes, elements,
 * element attributes, extra attributes and references. Each group has a total plus created,
 * modified, unchanged and deleted counters, which the importers bump one at a time, or several at
 * once for deletions. Scoped message lists sit alongside the counters. At the end, resolveStatus
 * sums the change counters to choose between OK and SKIP.
 */
package io.oblevik.core.imports.domain.xml;

import io.oblevik.core.imports.GeneralImportStatus;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics of one domain import. The "howMany..." counters are serialized with the import
 * history; messages are grouped by scope (the codes changed in that scope).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class DomainImportStatus {

    /**
     * Total types handled; like the other plain totals it is not part of the change sum in
     * resolveStatus.
     */
    private int howManyTypes;
    private int howManyTypesCreated;
    private int howManyTypesModified;
    private int howManyTypesTheSame;
    private int howManyTypesDeleted;

    /**
     * Same five counters for the collections of types.
     */
    private int howManyTypesCollection;
    private int howManyTypesCollectionCreated;
    private int howManyTypesCollectionModified;
    private int howManyTypesCollectionTheSame;
    private int howManyTypesCollectionDeleted;

    /**
     * Same five counters for type attributes, where created and modified share one incrementer
     * that takes a flag.
     */
    private int howManyTypesAttribute;
    private int howManyTypesAttributeCreated;
    private int howManyTypesAttributeModified;
    private int howManyTypesAttributeTheSame;
    private int howManyTypesAttributeDeleted;

    /**
     * Element counters; deletions can be added one at a time or as a batch.
     */
    private int howManyElements;
    private int howManyElementsCreated;
    private int howManyElementsModified;
    private int howManyElementsTheSame;
    private int howManyElementsDeleted;

    /**
     * Element attribute counters; countModifiedAttributes sums created, modified and deleted.
     */
    private int howManyElementsAttribute;
    private int howManyElementsAttributeCreated;
    private int howManyElementsAttributeModified;
    private int howManyElementsAttributeTheSame;
    private int howManyElementsAttributeDeleted;

    /**
     * Extra-attribute counters, summed the same way by countModifiedExtraAttributes.
     */
    private int howManyElementsExtraAttr;
    private int howManyElementsExtraAttrCreated;
    private int howManyElementsExtraAttrModified;
    private int howManyElementsExtraAttrTheSame;
    private int howManyElementsExtraAttrDeleted;

    /**
     * Reference counters, summed by countModifiedReferences.
     */
    private int howManyElementsReference;
    private int howManyElementsReferenceCreated;
    private int howManyElementsReferenceModified;
    private int howManyElementsReferenceTheSame;
    private int howManyElementsReferenceDeleted;

    /**
     * LinkedHashMap keeps scopes in the order their first message arrived; each list keeps codes
     * in insertion order, duplicates included.
     */
    private Map<String, List<String>> messages = new LinkedHashMap<>();

    public void incrementType() {
        howManyTypes++;
    }

    public void incrementTypeCreated() {
        howManyTypesCreated++;
    }

    public void incrementTypeModified() {
        howManyTypesModified++;
    }

    public void incrementTypeTheSame() {
        howManyTypesTheSame++;
    }

    public void incrementTypeDeleted() {
        howManyTypesDeleted++;
    }

    public void incrementTypeCollection() {
        howManyTypesCollection++;
    }

    public void incrementTypesCollectionCreated() {
        howManyTypesCollectionCreated++;
    }

    public void incrementTypesCollectionModified() {
        howManyTypesCollectionModified++;
    }

    public void incrementTypeCollectionTheSame() {
        howManyTypesCollectionTheSame++;
    }

    public void incrementTypesCollectionDeleted() {
        howManyTypesCollectionDeleted++;
    }

    public void incrementTypeAttribute() {
        howManyTypesAttribute++;
    }

    public void incrementTypeAttributeTheSame() {
        howManyTypesAttributeTheSame++;
    }

    /**
     * true counts a creation, false a modification; there is no separate increment method for
     * either case.
     */
    public void incrementTypeAttributeChanged(boolean created) {
        if (created) {
            howManyTypesAttributeCreated++;
        } else {
            howManyTypesAttributeModified++;
        }
    }

    public void incrementTypeAttributeDeleted() {
        howManyTypesAttributeDeleted++;
    }

    /**
     * Bulk form for deletions counted together, e.g. all attributes removed with their type.
     */
    public void addDeletedTypesAttributes(int count) {
        howManyTypesAttributeDeleted += count;
    }

    public void incrementElement() {
        howManyElements++;
    }

    public void incrementElementTheSame() {
        howManyElementsTheSame++;
    }

    public void incrementElementsChanged(boolean created) {
        if (created) {
            howManyElementsCreated++;
        } else {
            howManyElementsModified++;
        }
    }

    public void incrementElementDeleted() {
        howManyElementsDeleted++;
    }

    /**
     * Overload that adds a batch count, next to the single increment above.
     */
    public void incrementElementDeleted(int count) {
        howManyElementsDeleted += count;
    }

    public void incrementElementAttribute() {
        howManyElementsAttribute++;
    }

    public void incrementElementsAttributeCreated() {
        howManyElementsAttributeCreated++;
    }

    public void incrementElementsAttributeModified() {
        howManyElementsAttributeModified++;
    }

    public void incrementElementAttributeTheSame() {
        howManyElementsAttributeTheSame++;
    }

    public void addDeletedElementsAttributes(int count) {
        howManyElementsAttributeDeleted += count;
    }

    /**
     * Counts created, modified and deleted element attributes; unchanged ones are left out.
     */
    public int countModifiedAttributes() {
        return howManyElementsAttributeCreated + howManyElementsAttributeModified + howManyElementsAttributeDeleted;
    }

    public void incrementElementExtraAttr() {
        howManyElementsExtraAttr++;
    }

    public void incrementElementsExtraAttrCreated() {
        howManyElementsExtraAttrCreated++;
    }

    public void incrementElementsExtraAttrModified() {
        howManyElementsExtraAttrModified++;
    }

    public void incrementElementExtraAttrTheSame() {
        howManyElementsExtraAttrTheSame++;
    }

    public void addDeletedElementsExtraAttr(int count) {
        howManyElementsExtraAttrDeleted += count;
    }

    public int countModifiedExtraAttributes() {
        return howManyElementsExtraAttrCreated + howManyElementsExtraAttrModified + howManyElementsExtraAttrDeleted;
    }

    public void incrementElementsReference() {
        howManyElementsReference++;
    }

    public void incrementElementsReferenceCreated() {
        howManyElementsReferenceCreated++;
    }

    public void incrementElementsReferenceModified() {
        howManyElementsReferenceModified++;
    }

    public void incrementElementReferenceTheSame() {
        howManyElementsReferenceTheSame++;
    }

    public void addDeletedElementsReference(int count) {
        howManyElementsReferenceDeleted += count;
    }

    public int countModifiedReferences() {
        return howManyElementsReferenceCreated + howManyElementsReferenceModified + howManyElementsReferenceDeleted;
    }

    public void addMessage(String scope, String code) {
        // The list for a scope is created on its first message.
        messages.computeIfAbsent(scope, s -> new ArrayList<>()).add(code);
    }

    /**
     * SKIP when the import created, modified and deleted nothing; OK otherwise.
     */
    public GeneralImportStatus resolveStatus() {
        // Totals and unchanged counters are left out: an import whose types were all unchanged
        // sums to 0, while one deleted element attribute gives 1.
        int changes = howManyTypesCreated + howManyTypesModified + howManyTypesDeleted
                + howManyTypesCollectionCreated + howManyTypesCollectionModified + howManyTypesCollectionDeleted
                + howManyTypesAttributeCreated + howManyTypesAttributeModified + howManyTypesAttributeDeleted
                + howManyElementsCreated + howManyElementsModified + howManyElementsDeleted
                + countModifiedAttributes() + countModifiedExtraAttributes() + countModifiedReferences();
        // Only SKIP or OK; errors are not decided here.
        return changes == 0 ? GeneralImportStatus.SKIP : GeneralImportStatus.OK;
    }
}
