/*
 * Holds one sandbox type with final fields, built through the Lombok builder, whose @Singular
 * attribute method adds one attribute per call. Lookups and both text forms read that attribute
 * list. The table name is exposed only wrapped in an Optional.
 */
package io.oblevik.runtime.sandbox;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * A type of the context model (sandbox) with its attributes; at most one entity of a sandbox is the root.
 */
@Getter
@Builder
public class GmoSandboxEntity {

    private final int id;
    private final String name;
    private final String desc;
    private final boolean root;
    /**
     * The generated getter is switched off so the Optional getter below is the only accessor for
     * the table name.
     */
    @Getter(lombok.AccessLevel.NONE)
    private final String tableName;
    @Singular
    private final List<GmoSandboxAttribute> attributes;

    public Optional<String> getTableName() {
        return Optional.ofNullable(tableName);
    }

    public GmoSandboxAttribute findAttribute(String attrName) {
        for (GmoSandboxAttribute a : attributes) {
            // Exact, case-sensitive name match; the first match wins and null means no attribute
            // has that name.
            if (a.getName().equals(attrName)) {
                return a;
            }
        }
        return null;
    }

    public String toStringInline() {
        // For a root entity Client with a string attribute name and a collection orders of type
        // Order, this gives "Client (root) [name:string, orders:Order[]]".
        return name + (root ? " (root)" : "") + " [" + attributes.stream()
                .map(a -> a.getName() + ":" + a.getType() + (a.isCollection() ? "[]" : ""))
                .collect(Collectors.joining(", ")) + "]";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GmoSandboxEntity{id=").append(id).append(", name=").append(name)
                .append(", root=").append(root).append(", table=").append(tableName).append(", desc=").append(desc);
        for (GmoSandboxAttribute a : attributes) {
            sb.append("\n  ").append(a);
        }
        return sb.append('}').toString();
    }
}
