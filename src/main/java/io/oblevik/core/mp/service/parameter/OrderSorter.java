/*
 * Base for sorters that reorder parameterisable DTOs in place from a Spring Sort, with an
 * always-equal comparator and a per-property direction lookup.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.Parameterisable;

import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.Sort;

public abstract class OrderSorter<T extends Parameterisable> {

    protected final Comparator NOOP_COMPARATOR = (o1, o2) -> 0;

    abstract void sort(List<T> dtos);

    /**
     * Uses the first Order naming the property: ascending gives natural order with nulls first,
     * descending gives reverse order with nulls last, and a missing property gives the
     * always-equal comparator.
     */
    protected <R> Comparator<R> getOrder(Sort orders, String property) {
        return (Comparator) orders.stream()
                .filter(order -> order.getProperty().equals(property))
                .findFirst()
                .map(order -> order.isAscending() ? Comparator.nullsFirst(Comparator.naturalOrder()) : Comparator.nullsLast(Comparator.reverseOrder()))
                .orElse(NOOP_COMPARATOR);
    }

}
