package io.oblevik.runtime.model;

import lombok.Value;

/**
 * Runtime form of a tag (category).
 */
@Value
public class Tag {

    int id;
    String name;
    String description;
    boolean active;
    boolean accessControl;
}
