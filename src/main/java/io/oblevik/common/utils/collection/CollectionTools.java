package io.oblevik.common.utils.collection;

import java.util.Collection;

public final class CollectionTools {

    private CollectionTools() {
    }

    /**
     * @return true when the element was not null and the target changed
     */
    public static <T> boolean addIfNotNull(Collection<T> target, T element) {
        return element != null && target.add(element);
    }

    /**
     * Adds the non-null elements of source; a null source adds nothing.
     *
     * @return true when the target changed
     */
    public static <T> boolean addAllIfNotNull(Collection<T> target, Collection<? extends T> source) {
        if (source == null) {
            return false;
        }
        boolean changed = false;
        for (T element : source) {
            changed |= addIfNotNull(target, element);
        }
        return changed;
    }
}
