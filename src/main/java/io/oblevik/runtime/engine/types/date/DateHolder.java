package io.oblevik.runtime.engine.types.date;

import java.util.Date;
import io.oblevik.runtime.engine.core.type.AbstractValueHolder;

/**
 * Holds a Date cell. Final: callers compare holder classes exactly.
 */
public final class DateHolder extends AbstractValueHolder {

    private final Date value;

    public DateHolder(Date value) {
        this.value = value;
    }

    @Override
    public Date getValue() {
        return value;
    }
}
