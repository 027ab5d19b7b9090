/*
 * Immutable, Jackson-built settings holding a remove-not-in-snapshot flag and two ways to choose
 * names: a set of name prefixes that is only read from input, and an explicit NameFilter.
 * resolveNameFilter merges the two, and the explicit filter wins.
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
public class TestConfigModel {

    private final boolean removeNotInSnapshot;

    /**
     * WRITE_ONLY means the field is read from JSON but never serialized, and with no getter it is
     * reachable only through resolveNameFilter.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private final Set<String> nameStartsWith;
    private final NameFilter nameFilter;

    @JsonCreator
    public TestConfigModel(@JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
                           @JsonProperty("nameStartsWith") Set<String> nameStartsWith,
                           @JsonProperty("nameFilter") NameFilter nameFilter) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        // A null or absent prefix set becomes empty, so resolveNameFilter never sees null.
        this.nameStartsWith = nameStartsWith != null ?
                nameStartsWith : Collections.emptySet();
        this.nameFilter = nameFilter;
    }

    public NameFilter resolveNameFilter() {
        if (nameFilter != null) {
            return nameFilter;
        }
        // Example: no filter and prefixes {"a","b"} give includeBeginsWith of that set, while no
        // filter and no prefixes give NameFilter.none().
        return nameStartsWith.isEmpty() ?
                NameFilter.none() : NameFilter.includeBeginsWith(nameStartsWith);
    }
}
