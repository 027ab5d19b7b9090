package io.oblevik.core.mp.context.form;

import java.io.Serializable;
import java.util.List;

import lombok.Value;

/**
 * A context attribute as an input form shows it: its full path, the name of its data type, whether
 * it holds several values, the value to start with (may be null) and the values suggested by its
 * suggested-values provider (empty when it has none).
 */
@Value
public class FormProperty implements Serializable {
    String path;
    String dataType;
    boolean multivalue;
    String value;
    List<String> suggestedValues;
}
