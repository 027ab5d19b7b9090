/*
 * Adds the four audit fields to the base DTO and keeps them out of equality.
 */
package io.oblevik.core.mp.api.dto.domain;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

/**
 * Adds who created and last modified a type-level element, and when. These audit fields are
 * printed but take no part in equality.
 */
@Getter
@ToString(callSuper = true)
public abstract class AbstractTimeMarkerDto extends AbstractCommonDto {

    protected String createdBy;

    protected Date createdDate;

    protected String modifiedBy;

    protected Date modifiedDate;

    protected AbstractTimeMarkerDto(String code) {
        super(code);
    }

    /**
     * The two Date fields are copied by reference, so the copy and the source share the same
     * mutable Date objects.
     */
    protected AbstractTimeMarkerDto(AbstractTimeMarkerDto source) {
        super(source);
        this.createdBy = source.createdBy;
        this.createdDate = source.createdDate;
        this.modifiedBy = source.modifiedBy;
        this.modifiedDate = source.modifiedDate;
    }

    /**
     * This overloads copy(AbstractCommonDto) and does not override it. A caller whose argument is
     * statically typed as AbstractCommonDto reaches the base method, which copies only id, code
     * and name.
     */
    public void copy(AbstractTimeMarkerDto previous) {
        super.copy(previous);
        this.createdBy = previous.createdBy;
        this.createdDate = previous.createdDate;
        this.modifiedBy = previous.modifiedBy;
        this.modifiedDate = previous.modifiedDate;
    }

    /**
     * Delegating to the Lombok-generated base equals keeps equality on id, code and name alone.
     * Two DTOs with different audit fields therefore still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
