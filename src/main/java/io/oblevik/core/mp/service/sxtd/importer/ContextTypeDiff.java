/*
 * Computes the difference between the current and the imported version of one entity: the
 * attributes to create, update and delete, and whether the entity's own metadata changed. compare
 * fills those lists and the flag. Its result, like isDiff, is true when anything differs. The
 * counts, getters and by-name lookups only reflect the entity after compare has run. Attributes
 * are paired by name, and text fields are compared after trimming, with a blank value treated as
 * null.
 */
package io.oblevik.core.mp.service.sxtd.importer;

import io.oblevik.runtime.sandbox.GmoSandboxAttribute;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class ContextTypeDiff {
    
    /**
     * Taken from the current entity, so it keeps the stored name even when the imported root
     * carries a different one.
     */
    private final String typeName;
    
    private final GmoSandboxEntity curr;
    private final GmoSandboxEntity next;

    @Getter
    private final List<GmoSandboxAttribute> attrsToDelete = new LinkedList<>();
    
    @Getter
    private final List<GmoSandboxAttribute> attrsToCreate = new LinkedList<>();
    
    @Getter
    private final List<GmoSandboxAttribute> attrsToUpdate = new LinkedList<>();
    
    @Getter
    private boolean metadataChanged;
    
    ContextTypeDiff(GmoSandboxEntity curr, GmoSandboxEntity next) {
        this.typeName = curr.getName();
        this.curr = curr;
        this.next = next;
    }

    /**
     * Meant to run once per instance: the lists are appended to and never cleared, so a second
     * call would add every entry again.
     */
    public boolean compare() {
        
        for (GmoSandboxAttribute nextAttr : next.getAttributes()) {
            GmoSandboxAttribute currAttr = curr.findAttribute(nextAttr.getName());
            if (currAttr == null) {
                // does not exists
                attrsToCreate.add(nextAttr);
            } else {
                // compare next and curr
                if (!eq(currAttr, nextAttr)) {
                    // The imported attribute is queued so the update carries the new values;
                    // SandboxImporter looks up its stored id later by type id and name.
                    attrsToUpdate.add(nextAttr);
                }
            }
        }

        for (GmoSandboxAttribute currAttr : curr.getAttributes()) {
            GmoSandboxAttribute nextAttr = next.findAttribute(currAttr.getName());
            if (nextAttr == null) {
                // The current attribute is queued here, and SandboxImporter passes its id to
                // deleteAttribute.
                attrsToDelete.add(currAttr);
            }
        }

        metadataChanged = !equalMetadata(curr, next);

        return isDiff();
    }
    
    /**
     * Name and description use the trimmed, blank-folded comparison, but the table name is
     * compared with plain equals, so a difference only in surrounding spaces still counts as a
     * metadata change.
     */
    private boolean equalMetadata(GmoSandboxEntity e1, GmoSandboxEntity e2) {
        return 
                eq(e1.getName(), e2.getName()) && 
                e1.getTableName().equals(e2.getTableName()) &&
                eq(e1.getDesc(), e2.getDesc());
    }
    
    /**
     * Attributes are equal only when all five text fields match after normalization and both flags
     * agree; any single difference puts the imported attribute on the update list.
     */
    private boolean eq(GmoSandboxAttribute a1, GmoSandboxAttribute a2) {
        return 
                eq(a1.getName(), a2.getName()) && 
                eq(a1.getType(), a2.getType()) &&
                eq(a1.getDescription(), a2.getDescription()) && 
                eq(a1.getColumnName(), a2.getColumnName()) &&
                eq(a1.getGmoBinding(), a2.getGmoBinding()) && 
                a1.isCollection() == a2.isCollection() &&
                a1.isColumnMapping() == a2.isColumnMapping();
    }

    private boolean eq(String s1, String s2) {
        return Objects.equals(normalize(s1), normalize(s2));
    }

    /**
     * Null and whitespace-only values become null, and everything else is trimmed, so " id "
     * equals "id" and a whitespace-only description equals a missing one.
     */
    private String normalize(String s) {
        return StringUtils.isBlank(s) ? null : s.trim();
    }
    
    public GmoSandboxAttribute getAttrToDelete(String name) {
        return findByName(attrsToDelete, name);
    }
    
    public GmoSandboxAttribute getAttrToCreate(String name) {
        return findByName(attrsToCreate, name);
    }

    public GmoSandboxAttribute getAttrToUpdate(String name) {
        return findByName(attrsToUpdate, name);
    }

    private GmoSandboxAttribute findByName(List<GmoSandboxAttribute> list, String name) {
        for (GmoSandboxAttribute attr : list) {
            if (attr.getName().equals(name)) {
                return attr;
            }
        }
        return null;
    }

    public boolean isDiff() {
        return metadataChanged || hasToInsert() || hasToUpdate() || hasToDelete();
    }

    public boolean hasToInsert() {
        return countToInsert() > 0;
    }

    public boolean hasToUpdate() {
        return countToUpdate() > 0;
    }

    public boolean hasToDelete() {
        return countToDelete() > 0;
    }

    public int countToInsert() {
        return attrsToCreate.size();
    }

    public int countToUpdate() {
        return attrsToUpdate.size();
    }

    public int countToDelete() {
        return attrsToDelete.size();
    }

    @Override
    public String toString() {
        return "ContextTypeDiff[" +
                "type=" + typeName +
                ", attrsToDelete=" + attrsToDelete +
                ", attrsToCreate=" + attrsToCreate +
                ", attrsToUpdate=" + attrsToUpdate +
                ']';
    }

}
