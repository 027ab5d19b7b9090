package io.oblevik.runtime.mp.simulation.samples;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The values a simulation puts into the context one after another; may be iterated any number of times.
 */
public interface Samples<T> extends Iterable<T> {

    int size();

    /**
     * Samples given as a list.
     */
    class ListBasedSamples<T> implements Samples<T> {

        private final List<T> values;

        public ListBasedSamples(List<T> values) {
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
        }

        @Override
        public Iterator<T> iterator() {
            return values.iterator();
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public String toString() {
            return "ListBasedSamples" + values;
        }
    }
}
