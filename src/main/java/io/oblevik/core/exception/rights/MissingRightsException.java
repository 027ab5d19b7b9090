/*
 * Checked exception for missing access rights, with or without a message.
 */
package io.oblevik.core.exception.rights;

public class MissingRightsException extends Exception {


    public MissingRightsException() {
    }

    public MissingRightsException(String message) {
        super(message);
    }

}
