package io.oblevik.common.utils.functional;

/**
 * An action without arguments or result that throws no checked exception.
 */
@FunctionalInterface
public interface Doable {

    void execute();
}
