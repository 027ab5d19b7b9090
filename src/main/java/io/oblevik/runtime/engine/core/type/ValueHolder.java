package io.oblevik.runtime.engine.core.type;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A typed cell value. Holders of different kinds compare with one another (numbers numerically,
 * dates by time, anything else by text).
 */
public interface ValueHolder extends Comparable<ValueHolder> {

    Object getValue();

    boolean isNull();

    String getString();

    BigDecimal getBigDecimal();

    Integer getInteger();

    Long getLong();

    Double getDouble();

    Date getDate();

    Boolean getBoolean();

    boolean booleanValue();
}
