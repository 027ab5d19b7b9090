package io.oblevik.runtime.model.def;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The context (sandbox) definition of a profile: its types with their attributes and table
 * mappings, in definition order.
 */
@ToString
@EqualsAndHashCode
public class BundleDef {

    private final List<TupleDef> tuples = new ArrayList<>();

    /**
     * Adds the type; a second type of the same name is rejected.
     */
    public BundleDef addTuple(TupleDef tuple) {
        if (find(tuple.getName()) != null) {
            throw new IllegalArgumentException("duplicate type " + tuple.getName());
        }
        tuples.add(tuple);
        return this;
    }

    public List<TupleDef> getTuples() {
        return Collections.unmodifiableList(tuples);
    }

    /**
     * The type of that name. When there is none: null if nullIfMissing, else
     * IllegalArgumentException.
     */
    public TupleDef getTupleDef(String typeName, boolean nullIfMissing) {
        TupleDef tuple = find(typeName);
        if (tuple == null && !nullIfMissing) {
            throw new IllegalArgumentException("no type " + typeName + " in context definition");
        }
        return tuple;
    }

    /**
     * True when the attribute's type is a simple engine type, false when it names a type of this
     * bundle.
     */
    public boolean isSimpleType(AttributeDef attribute) {
        return find(attribute.getType()) == null;
    }

    public TupleDef getRootTuple() {
        for (TupleDef tuple : tuples) {
            if (tuple.isRoot()) {
                return tuple;
            }
        }
        return null;
    }

    private TupleDef find(String typeName) {
        for (TupleDef tuple : tuples) {
            if (tuple.getName().equals(typeName)) {
                return tuple;
            }
        }
        return null;
    }
}
