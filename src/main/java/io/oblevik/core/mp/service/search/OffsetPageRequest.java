/*
 * A Spring PageRequest whose offset is stored directly instead of being derived from a page
 * number, so callers can ask for rows starting at any offset. The superclass is built with page 0
 * and only supplies size and sort; getOffset returns the stored value.
 */
package io.oblevik.core.mp.service.search;

import lombok.EqualsAndHashCode;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Lombok includes the superclass fields in equals and hashCode along with the offset.
 */
@EqualsAndHashCode(callSuper = true)
public class OffsetPageRequest extends PageRequest {

    private static final long serialVersionUID = 7130819600243773075L;

    private int offset;

    public OffsetPageRequest(int offset, int size, Sort.Direction direction, String... properties) {
        super(0, size, Sort.by(direction, properties));
        this.offset = offset;
    }

    public OffsetPageRequest(int offset, int size) {
        super(0, size, Sort.unsorted());
        this.offset = offset;
    }

    /**
     * Any caller that asks for a page number gets UnsupportedOperationException, since the offset
     * need not be a multiple of the size.
     */
    @Override
    public int getPageNumber() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "OffsetPageRequest{offset=" + offset + ",size=" + getPageSize() + "]";
    }

}
