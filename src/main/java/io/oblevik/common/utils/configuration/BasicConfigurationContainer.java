package io.oblevik.common.utils.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Holds at most one configuration item per item class; a later item of the same class replaces the
 * earlier one in place. Items are returned whether or not they apply to a given element.
 *
 * @param <T> type of the configured elements or categories
 */
public class BasicConfigurationContainer<T> {

    protected final List<SingleConfigurationItem<T>> items = new ArrayList<>();

    public void addConfigurationItem(SingleConfigurationItem<T> item) {
        addSingleConfigurationItem(item);
    }

    public void addSingleConfigurationItem(SingleConfigurationItem<T> item) {
        if (item == null) {
            throw new IllegalArgumentException("configuration item must not be null");
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getClass() == item.getClass()) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    public <I extends SingleConfigurationItem<T>> Optional<I> getConfigurationItem(Class<I> itemClass) {
        return items.stream().filter(itemClass::isInstance).map(itemClass::cast).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + items;
    }
}
