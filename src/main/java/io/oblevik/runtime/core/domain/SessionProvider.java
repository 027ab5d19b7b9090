package io.oblevik.runtime.core.domain;

/**
 * Gives the name of the user whose session the current call runs in.
 */
@FunctionalInterface
public interface SessionProvider {

    String getUsername();
}
