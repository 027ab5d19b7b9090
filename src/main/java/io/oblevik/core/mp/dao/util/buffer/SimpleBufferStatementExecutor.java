package io.oblevik.core.mp.dao.util.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Example of using this class:
 * simpleBufferStatementExecutor.doBufferAction(components, (List<Component> elementsFromBuffer) -> jpaBatchInsertStatement(elementsFromBuffer));
 * Is similar to (instead of):
 * components.forEach(component -> em.createNativeQuery())..
 *
 * @param <T> - type of buffer elements for bufferAction
 */
public class SimpleBufferStatementExecutor<T> {

    private final int bufferSize;
    /**
     * One list is reused for every call and never synchronized, so an instance serves one caller
     * at a time.
     */
    private final List<T> buffer;

    /**
     * A negative bufferSize makes the ArrayList constructor throw.
     */
    public SimpleBufferStatementExecutor(int bufferSize) {
        this.bufferSize = bufferSize;
        this.buffer = new ArrayList<>(bufferSize);
    }

    public void doBufferAction(Collection<T> elements, FlushBufferAction<T> action) {
        for (T element: elements) {
            buffer.add(element);
            // Flushes at exactly bufferSize, e.g. 5 elements with size 2 flush as 2, 2, 1. With
            // size 0 this never matches and everything goes in the final flush.
            if (buffer.size() == bufferSize) {
                doAction(action, buffer);
            }
        }
        // if buffer isn't empty -> empty buffer
        if (!buffer.isEmpty()) {
            doAction(action, buffer);
        }
    }

    private void doAction(FlushBufferAction<T> action, List<T> buffer) {
        action.flushBuffer(buffer);
        buffer.clear();
    }
}
