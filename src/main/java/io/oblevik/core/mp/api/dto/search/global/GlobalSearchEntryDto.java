package io.oblevik.core.mp.api.dto.search.global;

import io.oblevik.core.mp.search.global.configuration.GlobalSearchCategory;
import io.oblevik.core.mp.search.global.configuration.GlobalSearchElement;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * One global-search hit as shown to the user: where it was found (category and element kind), the
 * name of the owning element, how many matches it holds and the matched value.
 */
@Getter
@ToString
@EqualsAndHashCode
public class GlobalSearchEntryDto implements Serializable {

    private final GlobalSearchCategory category;
    private final GlobalSearchElement element;
    private final EntryNameWrapper name;
    private final int matchesCount;
    private final String value;

    public GlobalSearchEntryDto(GlobalSearchCategory category, GlobalSearchElement element, EntryNameWrapper name,
                                int matchesCount, String value) {
        this.category = category;
        this.element = element;
        this.name = name;
        this.matchesCount = matchesCount;
        this.value = value;
    }

    /**
     * Display name of the element holding the hit, with an optional qualifier that tells apart
     * equal names: the parameter id, or the owning type / domain object path.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    public static class EntryNameWrapper implements Serializable {

        private final String name;
        private final String qualifier;

        public EntryNameWrapper(Object name) {
            this(name, null);
        }

        public EntryNameWrapper(Object name, Object qualifier) {
            this.name = name == null ? null : name.toString();
            this.qualifier = qualifier == null ? null : qualifier.toString();
        }
    }
}
