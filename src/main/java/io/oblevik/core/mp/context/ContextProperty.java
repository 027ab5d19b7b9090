package io.oblevik.core.mp.context;

import lombok.Value;

/**
 * One named value of an evaluation context, with the name of its data type (may be null).
 */
@Value
public class ContextProperty {
    String name;
    String type;
    Object value;
}
