/*
 * Sorts a list of function DTOs in place by a multi-key order given as a Spring Sort, where the
 * keys code, type and lastUpdate compare a DTO's name, type and last-update value. The constructor
 * builds one comparator per key and takes each key's direction from the first Sort.Order that
 * names it. sort chains the comparators in the order the Sort lists them. Ascending keys put null
 * values first and descending keys put them last.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.function.FunctionDto;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;

public class FunctionOrderSorter extends OrderSorter<FunctionDto> {

    private final Sort orders;
    private final Comparator<FunctionDto> nameComparator;
    private final Comparator<FunctionDto> typeComparator;
    private final Comparator<FunctionDto> lastUpdateComparator;

    @RequiredArgsConstructor
    private enum Property {
        CODE("code"),
        TYPE("type"),
        LAST_UPDATE("lastUpdate");

        public final String value;

        /**
         * Matches the property name exactly and case-sensitively; any other name makes orElseThrow
         * throw NoSuchElementException.
         */
        public static Property by(String value) {
            return Arrays.stream(values())
                    .filter(property -> property.value.equals(value))
                    .findFirst()
                    .orElseThrow();
        }

    }


    public FunctionOrderSorter(Sort orders) {
        if (orders.isEmpty()) {
            throw new OblevikRuntimeException("Order list should have at least 1 order element");
        }
        this.orders = orders;
        // A key missing from the Sort gets the always-equal comparator, so building these never
        // fails; an unknown property name is only detected when sort runs.
        this.nameComparator = Comparator.comparing(FunctionDto::getName, getOrder(orders, Property.CODE.value));
        this.typeComparator = Comparator.comparing(FunctionDto::getType, getOrder(orders, Property.TYPE.value));
        this.lastUpdateComparator = Comparator.comparing(FunctionDto::getLastUpdate, getOrder(orders, Property.LAST_UPDATE.value));
    }

    @Override
    public void sort(List<FunctionDto> dtos) {
        dtos.sort(combineComparators());
    }

    private Comparator<FunctionDto> combineComparators() {
        // Example: for Sort.by(desc("type"), asc("code")) the chain is the always-equal start,
        // then type reversed with null types last, then name ascending, so equal types fall back
        // to the name.
        return orders.stream()
                .map(this::getComparator)
                .reduce(NOOP_COMPARATOR, Comparator::thenComparing);
    }

    private Comparator<FunctionDto> getComparator(Sort.Order order) {
        // An unknown property throws here while the comparator is being built, so sort fails
        // before the list is touched.
        return switch (Property.by(order.getProperty())) {
            case CODE -> nameComparator;
            case TYPE -> typeComparator;
            case LAST_UPDATE -> lastUpdateComparator;
        };
    }
}
