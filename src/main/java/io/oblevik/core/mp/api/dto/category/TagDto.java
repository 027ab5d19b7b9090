package io.oblevik.core.mp.api.dto.category;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tag as the editor and the snapshot configuration see it. Two tags are the same tag when id
 * and name agree, so a tag named in a filter matches the fully loaded tag of an element.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(of = {"id", "name"})
public class TagDto implements Serializable {

    private Integer id;
    private String name;
    private String description;
    private boolean active;
    private boolean accessControl;

    public TagDto copy() {
        TagDto copy = new TagDto();
        copy.setId(id);
        copy.setName(name);
        copy.setDescription(description);
        copy.setActive(active);
        copy.setAccessControl(accessControl);
        return copy;
    }
}
