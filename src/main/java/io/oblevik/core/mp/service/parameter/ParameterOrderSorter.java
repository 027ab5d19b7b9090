/*
 * Sorts parameter DTOs in place by a Spring Sort whose properties code, region and lastUpdate
 * compare a DTO's name, region code and last-update value. Each key's direction comes from the
 * first Sort.Order that names it and is fixed when the sorter is built. sort chains the keys in
 * the order the Sort lists them, so a later key only breaks ties left by earlier ones. Nulls sort
 * first for ascending keys and last for descending ones.
 */
package io.oblevik.core.mp.service.parameter;

import io.oblevik.core.mp.api.dto.ParameterDto;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;

public class ParameterOrderSorter extends OrderSorter<ParameterDto> {

    private final Sort orders;
    private final Comparator<ParameterDto> codeComparator;
    private final Comparator<ParameterDto> regionCodeComparator;
    private final Comparator<ParameterDto> lastUpdateComparator;

    @RequiredArgsConstructor
    private enum Property {
        CODE("code"),
        REGION("region"),
        LAST_UPDATE("lastUpdate");

        public final String value;

        /**
         * Matches the property name exactly and case-sensitively; anything else makes orElseThrow
         * throw NoSuchElementException.
         */
        public static Property by(String value) {
            return Arrays.stream(values())
                    .filter(property -> property.value.equals(value))
                    .findFirst()
                    .orElseThrow();
        }

    }


    public ParameterOrderSorter(Sort orders) {
        // Without at least one order there is nothing to sort by, so construction fails.
        if (orders.isEmpty()) {
            throw new OblevikRuntimeException("Order list should have at least 1 order element");
        }
        this.orders = orders;
        this.codeComparator = Comparator.comparing(ParameterDto::getName, getOrder(orders, Property.CODE.value));
        // Example: for Sort.by(asc("region")) only this comparator has a direction, while code and
        // lastUpdate treat every pair as equal.
        this.regionCodeComparator = Comparator.comparing(ParameterDto::getRegionCode, getOrder(orders, Property.REGION.value));
        this.lastUpdateComparator = Comparator.comparing(ParameterDto::getLastUpdate, getOrder(orders, Property.LAST_UPDATE.value));
    }

    @Override
    public void sort(List<ParameterDto> dtos) {
        dtos.sort(combineComparators());
    }

    private Comparator<ParameterDto> combineComparators() {
        // Example: Sort.by(asc("region"), desc("lastUpdate")) sorts by region code with nulls
        // first, then, within one region, by the largest last-update value first with nulls last.
        // A property repeated in the Sort adds its comparator twice, both times with the first
        // Order's direction.
        return orders.stream()
                .map(this::getComparator)
                .reduce(NOOP_COMPARATOR, Comparator::thenComparing);
    }

    private Comparator<ParameterDto> getComparator(Sort.Order order) {
        return switch (Property.by(order.getProperty())) {
            case CODE -> codeComparator;
            case REGION -> regionCodeComparator;
            case LAST_UPDATE -> lastUpdateComparator;
        };
    }

}
