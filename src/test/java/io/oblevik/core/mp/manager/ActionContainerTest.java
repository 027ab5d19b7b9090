/*
 * Checks that ActionContainer keeps one pending action per element, with a later mark replacing an
 * earlier one. It matches elements by code together with region version number, hands out copies
 * of its update set, and drops elements by id.
 */
package io.oblevik.core.mp.manager;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.core.mp.api.dto.region.RegionVersionDto;

import org.junit.jupiter.api.Test;

class ActionContainerTest {

    /**
     * A region version is attached only when version is non-null, so param(2, "fee", null) builds
     * an element without one.
     */
    private static ParameterDto param(int id, String code, String version) {
        ParameterDto p = new ParameterDto(id, code, 5);
        if (version != null) {
            RegionVersionDto rv = new RegionVersionDto();
            rv.setNumber(version);
            p.setRegionVersion(rv);
        }
        return p;
    }

    @Test
    void laterMarkOfTheSameElementReplacesTheEarlierOne() {
        ActionContainer<ParameterDto> container = new ActionContainer<>();
        ParameterDto p = param(1, "rate", "2");
        container.setToUpdate(p);
        assertThat(container.isToUpdate("rate", "2")).isTrue();
        // Both the code and the version must match, and a null version does not match "2".
        assertThat(container.isToUpdate("rate", "3")).isFalse();
        assertThat(container.isToUpdate("rate", null)).isFalse();

        // Marking the same element for deletion removes its update mark.
        container.setToDelete(p);
        assertThat(container.isToUpdate("rate", "2")).isFalse();
        assertThat(container.isToDelete("rate", "2")).isTrue();
        assertThat(container.getToUpdate()).isEmpty();

        container.setToUpdate(param(2, "fee", null));
        // An element without a region version is found with a null version.
        assertThat(container.isToUpdate("fee", null)).isTrue();
        // Clearing the returned set leaves the container's own set unchanged.
        container.getToUpdate().clear();
        assertThat(container.getToUpdate()).hasSize(1);

        // Elements are removed by id; after both removals nothing is pending.
        container.remove(1);
        container.remove(2);
        assertThat(container.isEmpty()).isTrue();
    }
}
