package io.oblevik.runtime.model;

import lombok.Value;

/**
 * The open work session of a user.
 */
@Value
public class OpenSession {

    int id;
    String userName;
}
