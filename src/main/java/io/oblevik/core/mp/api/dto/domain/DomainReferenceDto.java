package io.oblevik.core.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A reference from a domain element (the parent) to another element, given by its full path such
 * as "a[x].b[y]"; the code is the text in the last brackets.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainReferenceDto extends DomainElementBasicDto {

    private String path;

    public DomainReferenceDto() {
        super();
    }

    public DomainReferenceDto(DomainReferenceDto source) {
        super(source);
        this.path = source.path;
    }
}
