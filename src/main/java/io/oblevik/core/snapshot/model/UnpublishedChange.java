package io.oblevik.core.snapshot.model;

import lombok.Value;

/**
 * A domain object that could not be published after an autocommitted import.
 */
@Value
public class UnpublishedChange {

    String code;
    String message;
}
