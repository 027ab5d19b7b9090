/*
 * Holds the context type to open and an optional attribute id, whose presence decides the kind of
 * open action.
 */
package io.oblevik.core.mp.api.dto.context;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@Getter
public class OpenContextElementDto {

    private final int contextTypeId;

    private Integer contextAttributeId;

    /**
     * True only when an attribute id was given through the all-args constructor, because the
     * required-args constructor leaves it null.
     */
    public boolean isOpenSandboxAttributeAction() {
        return this.contextAttributeId != null;
    }
}
