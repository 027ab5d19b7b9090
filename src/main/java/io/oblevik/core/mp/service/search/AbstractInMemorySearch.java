/*
 * Lets search services cut one page out of a list that is already filtered and sorted in memory.
 * Offset and end are clamped to the list size, so a page past the end yields an empty view instead
 * of an exception.
 */
package io.oblevik.core.mp.service.search;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;

public abstract class AbstractInMemorySearch {
   public final Logger log = LoggerFactory.getLogger(getClass());

    private int getBeginIndex(long offset, int totalCount) {
        return (int) Math.min(offset, totalCount);
    }

    private int getEndIndex(long beginOffset, int pageSize, int totalCount) {
        return (int) Math.min(beginOffset + pageSize, totalCount);
    }

    /**
     * Returns a subList view backed by the given list. Example: with 25 items, offset 20 and page
     * size 10 give [20, 25); offset 40 gives [25, 25), which is empty.
     */
    public <E> List<E> getPage(List<E> list, Pageable page) {
        int fromIndex = getBeginIndex(page.getOffset(), list.size());
        int toIndex = getEndIndex(fromIndex, page.getPageSize(), list.size());
        log.trace("returning view: [{}, {}]", fromIndex, toIndex);
        return list.subList(fromIndex, toIndex);
    }
}
