/*
 * Unchecked wrapper thrown when parsing suggested enum values fails.
 */
package io.oblevik.core.mp.context.form;

final class EnumSuggestedValuesProviderException extends RuntimeException {
    EnumSuggestedValuesProviderException(String msg, Throwable t) {
        super(msg, t);
    }
}
