/*
 * Maps a bundle definition onto a new sandbox: each tuple becomes one entity in the definition's
 * order, and each of its attributes becomes one sandbox attribute. The bundle definition is passed
 * down so it can decide whether an attribute's type is simple. The result has version 0, and ids
 * stay at the builder default of 0.
 */
package io.oblevik.runtime.sandbox;

import io.oblevik.runtime.model.def.AttributeDef;
import io.oblevik.runtime.model.def.BundleDef;
import io.oblevik.runtime.model.def.TupleDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the sandbox a bundle definition describes (ids are 0: nothing is stored yet). Every attribute gets a
 * binding, NO when the definition gives none.
 */
public class SandboxConverter {

    public GmoSandbox createSandbox(BundleDef def) {
        List<GmoSandboxEntity> entities = new ArrayList<>();
        for (TupleDef tuple : def.getTuples()) {
            GmoSandboxEntity.GmoSandboxEntityBuilder entity = GmoSandboxEntity.builder()
                    .name(tuple.getName())
                    .desc(tuple.getDescription())
                    .root(tuple.isRoot())
                    .tableName(tuple.getTableName());
            for (AttributeDef attr : tuple.getAttributes()) {
                // The singular builder method appends, so attributes keep the tuple's order.
                entity.attribute(toAttribute(def, attr));
            }
            entities.add(entity.build());
        }
        return new GmoSandbox(0, entities);
    }

    private GmoSandboxAttribute toAttribute(BundleDef def, AttributeDef attr) {
        // A suggested value is built only when a provider name is given; its settings may still be
        // null.
        GmoSandboxSuggestedValue suggested = attr.getSuggestedValueProvider() == null ? null
                : new GmoSandboxSuggestedValue(attr.getSuggestedValueProvider(), attr.getSuggestedValueSettings());
        return GmoSandboxAttribute.builder()
                .name(attr.getName())
                .type(attr.getType())
                .simpleType(def.isSimpleType(attr))
                .collection(attr.isCollection())
                .description(attr.getDescription())
                .gmoBinding(attr.getGmoBinding() == null ? SandboxAttrGmoPersistence.NO.name() : attr.getGmoBinding())
                .columnName(attr.getColumnName())
                .suggestedValue(suggested)
                .build();
    }
}
