/*
 * Builds a ContextActionQueue by comparing the entities of an existing sandbox with the entities
 * produced from a bundle definition. prepare converts the definition into a sandbox and then makes
 * three passes. Imported entities with no current match are queued for creation. Matched pairs are
 * queued as updates only when their ContextTypeDiff reports a difference. Current entities with no
 * imported match are queued for deletion. Matching is by name, except that an imported root pairs
 * with the first current root, and the reverse.
 */
package io.oblevik.core.mp.service.sxtd.importer;

import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.sandbox.GmoSandbox;
import io.oblevik.runtime.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.sandbox.SandboxConverter;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContextActionQueuePreparer {

    private SandboxConverter sandboxConverter = new SandboxConverter();

    public ContextActionQueue prepare(GmoSandbox current, BundleDef def, String profile) {
        log.debug("enter prepare, profile={}", profile);

        List<GmoSandboxEntity> currEntities = current.getEntities();
        GmoSandbox nextSx = sandboxConverter.createSandbox(def);
        List<GmoSandboxEntity> nextEntities = nextSx.getEntities();

        printEntities(currEntities, "current context entities");
        printEntities(nextEntities, "entities to be imported");

        GmoSandboxEntity currRoot = findRoot(currEntities);
        GmoSandboxEntity nextRoot = findRoot(nextEntities);

        ContextActionQueue queue = new ContextActionQueue(profile, def, currRoot, nextRoot);

        // detect types to create
        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());
            if (curr == null) {
                queue.addToCreate(next);
            }
        }

        // detect types and attrs to update
        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());
            if (curr != null) {
                ContextTypeDiff diff = new ContextTypeDiff(curr, next);
                if (diff.compare()) {
                    queue.addToUpdate(diff);
                }
            }
        }

        // detect types to delete
        for (GmoSandboxEntity curr : currEntities) {
            String name = curr.getName();
            GmoSandboxEntity next = findEntity(nextEntities, name, curr.isRoot());
            if (next == null) {
                queue.addToDelete(curr);
            }
        }

        log.debug("action queue: {}", queue);

        return queue;
    }

    private void printEntities(List<GmoSandboxEntity> entities, String title) {
        // Guarded so that the inline rendering of every entity is only built when trace logging is
        // on.
        if (log.isTraceEnabled()) {
            log.trace(
                    title
                            + Separator.DEFAULT.getValue()
                            + Printer.print(entities, title, 0, obj -> ((GmoSandboxEntity) obj).toStringInline())
            );
        }
    }

    private GmoSandboxEntity findEntity(List<GmoSandboxEntity> entities, String name, boolean root) {
        // A root matches whatever root the other list holds, regardless of name. With a current
        // root Ctx and an imported root Context, the pair is diffed as a metadata change rather
        // than one being deleted and the other created.
        if (root) {
            return findRoot(entities);
        }
        for (GmoSandboxEntity e : entities) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the first root found, or null when the list has none. If the current context has no
     * root, an imported root is queued for creation.
     */
    private GmoSandboxEntity findRoot(List<GmoSandboxEntity> currEntities) {
        for (GmoSandboxEntity e : currEntities) {
            if (e.isRoot()) {
                return e;
            }
        }
        return null;
    }

}
