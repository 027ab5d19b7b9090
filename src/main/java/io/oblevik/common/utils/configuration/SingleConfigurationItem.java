package io.oblevik.common.utils.configuration;

/**
 * One typed configuration option.
 *
 * @param <T> type of the configured elements or categories
 */
public interface SingleConfigurationItem<T> {

    boolean applicableTo(T configuredElement);
}
