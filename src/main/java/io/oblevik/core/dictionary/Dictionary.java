package io.oblevik.core.dictionary;

import java.util.Set;

import lombok.Value;

/**
 * A dictionary parameter: its code and the values it allows (its distinct first-level entries).
 */
@Value
public class Dictionary {
    String code;
    Set<String> values;
}
