package io.oblevik.runtime.engine.types.number;

import java.math.BigDecimal;

/**
 * The decimal type: decodes texts such as "12.5" or "12,5"; a blank text is a null value.
 */
public class NumberType {

    public NumberHolder decode(String text) {
        if (text == null || text.isBlank()) {
            return new NumberHolder(null);
        }
        return new NumberHolder(new BigDecimal(text.trim().replace(',', '.')));
    }
}
