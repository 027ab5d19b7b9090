/*
 * Jackson-bound, immutable package settings with a remove-not-in-snapshot flag, an input-only set
 * of name prefixes and an optional NameFilter. resolveNameFilter picks the filter used for
 * selection: the explicit one if given, otherwise one built from the prefixes.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.oblevik.core.snapshot.configuration.exp.item.NameFilter;

import java.util.Collections;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

@Value
public class TestPackageConfigModel {

    private final boolean removeNotInSnapshot;

    /**
     * Accepted on deserialization only; it is neither serialized nor exposed by a getter.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private final Set<String> nameStartsWith;

    private final NameFilter nameFilter;

    @JsonCreator
    public TestPackageConfigModel(@JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
                                  @JsonProperty("nameStartsWith") Set<String> nameStartsWith,
                                  @JsonProperty("nameFilter") NameFilter nameFilter) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        // Null input becomes an empty set, which makes resolveNameFilter fall back to
        // NameFilter.none().
        this.nameStartsWith = nameStartsWith != null ?
                nameStartsWith : Collections.emptySet();
        this.nameFilter = nameFilter;
    }

    public NameFilter resolveNameFilter() {
        if (nameFilter != null) {
            return nameFilter;
        }
        // With nameFilter absent, prefixes {"x"} yield includeBeginsWith({"x"}), and an empty set
        // yields none().
        return nameStartsWith.isEmpty() ?
                NameFilter.none() : NameFilter.includeBeginsWith(nameStartsWith);
    }
}
