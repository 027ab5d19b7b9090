/*
 * Collects the outcome of comparing a stored context with an import: the types to create, the
 * per-type diffs to apply and the types to delete, along with the profile, the bundle definition
 * and the root entity of each side. ContextActionQueuePreparer fills the three lists through the
 * package-private add methods, and SandboxImporter.save reads them back to write the changes.
 * Entries keep insertion order, and save processes them in that order.
 */
package io.oblevik.core.mp.service.sxtd.importer;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class ContextActionQueue {

    private final String profile;
    private final BundleDef def;
    /**
     * Root entity of the current context, or null when it has none; nextRoot holds the same for
     * the imported definition.
     */
    private final GmoSandboxEntity currRoot;
    private final GmoSandboxEntity nextRoot;

    ContextActionQueue(String profile, BundleDef def, GmoSandboxEntity currRoot, GmoSandboxEntity nextRoot) {
        this.def = def;
        this.profile = profile;
        this.currRoot = currRoot;
        this.nextRoot = nextRoot;
    }

    @Getter
    private final List<GmoSandboxEntity> typesToCreate = new ArrayList<>();

    @Getter
    private final List<GmoSandboxEntity> typesToDelete = new ArrayList<>();

    @Getter
    private final List<ContextTypeDiff> typesToUpdate = new ArrayList<>();

    void addToCreate(GmoSandboxEntity type) {
        typesToCreate.add(type);
    }

    void addToDelete(GmoSandboxEntity type) {
        typesToDelete.add(type);
    }

    void addToUpdate(ContextTypeDiff type) {
        typesToUpdate.add(type);
    }

    /**
     * Searches linearly by type name and returns the first diff whose name equals the argument, or
     * null when that type has no pending update. The name is the one on the current entity, so a
     * renamed root is found under its stored name.
     */
    public ContextTypeDiff getToUpdate(String type) {
        for (ContextTypeDiff e : typesToUpdate) {
            if (e.getTypeName().equals(type)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True when at least one of the three lists is non-empty; an empty queue means the import
     * changes nothing.
     */
    public boolean hasActions() {
        return hasToInsert() || hasToUpdate() || hasToDelete();
    }

    private boolean hasToInsert() {
        return countToInsert() > 0;
    }

    private boolean hasToUpdate() {
        return countToUpdate() > 0;
    }

    private boolean hasToDelete() {
        return countToDelete() > 0;
    }

    public int countToInsert() {
        return typesToCreate.size();
    }

    public int countToUpdate() {
        return typesToUpdate.size();
    }

    public int countToDelete() {
        return typesToDelete.size();
    }

    @Override
    public String toString() {
        return "ContextActionQueue[" + Separator.DEFAULT.getValue()
                + "currRoot = " + currRoot
                + Separator.DEFAULT.getValue()
                + "nextRoot = " + nextRoot + Separator.DEFAULT.getValue()
                + Printer.print(typesToCreate, "types to create")
                + Printer.print(typesToDelete, "types to delete")
                + Printer.print(typesToUpdate, "types to update")
                + "]";
    }

}
