/*
 * Iterates a collection path as child contexts: the nth element is a Context at "path[n]" under
 * the same parent, so it shares that parent's property map and result. The size is fixed at
 * construction, and a size of zero or less counts as empty.
 */
package io.oblevik.core.mp.context;

import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ContextCollection implements Iterable {

    private final Context parent;
    private final String path;

    private final int size;

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {

            private int i = 0;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public Object next() {
                if (hasNext()) {
                    // The post-increment builds the path from the current index, for example
                    // "items[0]" on the first call.
                    String path = String.format("%s[%s]", ContextCollection.this.path, i++);
                    return new Context(parent, path);
                } else {
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                // removal is not supported, does nothing
            }
        };
    }
}
