/*
 * Callback that receives each batch of buffered elements to process.
 */
package io.oblevik.core.mp.dao.util.buffer;

import java.util.Collection;

@FunctionalInterface
public interface FlushBufferAction<T> {
    void flushBuffer(Collection<T> actionElements);
}
