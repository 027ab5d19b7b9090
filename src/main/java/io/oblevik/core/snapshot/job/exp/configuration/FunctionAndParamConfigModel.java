/*
 * Immutable JSON-bound options for a name-filtered section (functions, flows or parameters). It
 * carries a name filter, remove and force-delete flags, and a tag set. resolveNameFilter picks the
 * effective filter. The legacy prefix set is read from JSON but never written back.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.oblevik.core.mp.api.dto.category.TagDto;
import io.oblevik.core.snapshot.configuration.exp.item.NameFilter;

import java.util.Collections;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;

@Value
@ToString
public class FunctionAndParamConfigModel {

    /**
     * Prefix filter that is only read from JSON; used when {@link #nameFilter} is absent.
     */
    @Getter(AccessLevel.NONE)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    Set<String> nameStartsWith;

    NameFilter nameFilter;
    boolean removeNotInSnapshot;
    boolean forceDelete;
    Set<TagDto> containsTags;

    @JsonCreator
    public FunctionAndParamConfigModel(
        @JsonProperty("nameStartsWith") Set<String> nameStartsWith,
        @JsonProperty("nameFilter") NameFilter nameFilter,
        @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
        @JsonProperty("forceDelete") boolean forceDelete,
        @JsonProperty("containsTags") Set<TagDto> containsTags) {
        // A null or absent prefix set becomes empty, so resolveNameFilter can call isEmpty without
        // a null check.
        this.nameStartsWith = nameStartsWith != null ? nameStartsWith : Collections.emptySet();
        this.nameFilter = nameFilter;
        this.removeNotInSnapshot = removeNotInSnapshot;
        this.forceDelete = forceDelete;
        this.containsTags = containsTags;
    }

    /**
     * An explicit nameFilter always wins. Otherwise the prefixes decide: with no nameFilter and
     * nameStartsWith {"a","b"} the result is includeBeginsWith({"a","b"}), and with no prefixes it
     * is NameFilter.none().
     */
    public NameFilter resolveNameFilter() {
        if (nameFilter != null) {
            return nameFilter;
        }
        return nameStartsWith.isEmpty() ? NameFilter.none() : NameFilter.includeBeginsWith(nameStartsWith);
    }

}
