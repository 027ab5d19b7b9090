package io.oblevik.runtime.sandbox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

/**
 * The context model (sandbox) of a profile: its entities (types).
 */
@Getter
public class GmoSandbox {

    /**
     * Version of the stored model the sandbox was read from (0: none stored).
     */
    private final int version;
    private final List<GmoSandboxEntity> entities;

    public GmoSandbox(int version, Collection<GmoSandboxEntity> entities) {
        this.version = version;
        this.entities = new ArrayList<>(entities);
    }

    /**
     * Root first, then by name.
     */
    public void sort() {
        entities.sort(Comparator.comparing((GmoSandboxEntity e) -> !e.isRoot())
                .thenComparing(GmoSandboxEntity::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
    }

    @Override
    public String toString() {
        return "GmoSandbox{version=" + version + ", entities=" + entities + "}";
    }
}
