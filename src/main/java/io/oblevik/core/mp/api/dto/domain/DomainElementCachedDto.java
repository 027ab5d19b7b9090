package io.oblevik.core.mp.api.dto.domain;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A head element taken from the domain cache, which also knows the path of the element's parent
 * in the tree ("/" separated).
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class DomainElementCachedDto extends DomainElementDto {

    private String path;

    public DomainElementCachedDto() {
        super();
    }
}
