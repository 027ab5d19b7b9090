/*
 * Immutable JSON-bound options for the domain section of the export config: whether to remove
 * items missing from the snapshot, and a tag set. The tag set is stored as given and may be null.
 */
package io.oblevik.core.snapshot.job.exp.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.oblevik.core.mp.api.dto.category.TagDto;

import java.util.Set;

import lombok.ToString;
import lombok.Value;

@Value
@ToString
public class DomainConfigModel {

    boolean removeNotInSnapshot;
    Set<TagDto> containsTags;

    @JsonCreator
    public DomainConfigModel(
        @JsonProperty("removeNotInSnapshot") boolean removeNotInSnapshot,
        @JsonProperty("containsTags") Set<TagDto> containsTags) {
        this.removeNotInSnapshot = removeNotInSnapshot;
        this.containsTags = containsTags;
    }

}
