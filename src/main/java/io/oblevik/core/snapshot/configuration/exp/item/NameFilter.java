/*
 * Holds a filter type and a set of name prefixes as an immutable value. Jackson builds it through
 * the annotated constructor, and that constructor replaces a null type or null values with
 * defaults.
 */
package io.oblevik.core.snapshot.configuration.exp.item;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Code-prefix filter; values are never null and an empty set lets every code pass.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class NameFilter {

    /**
     * Returned by none(). It can be shared because both fields are final and the empty set cannot
     * be changed.
     */
    private static final NameFilter NONE = new NameFilter(NameFilterType.NONE, Collections.emptySet());

    private final NameFilterType type;
    private final Set<String> values;

    @JsonCreator
    public NameFilter(@JsonProperty("type") NameFilterType type, @JsonProperty("values") Set<String> values) {
        // A missing "type" property falls back to NONE.
        this.type = type == null ? NameFilterType.NONE : type;
        // Copying into a LinkedHashSet keeps the caller's order and detaches the filter from later
        // changes to the given set. The unmodifiable wrapper blocks changes through getValues().
        this.values = values == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    public static NameFilter none() {
        return NONE;
    }

    /**
     * A null prefix set becomes an empty set in the constructor.
     */
    public static NameFilter includeBeginsWith(Set<String> prefixes) {
        return new NameFilter(NameFilterType.INCLUDE_BEGINS_WITH, prefixes);
    }
}
