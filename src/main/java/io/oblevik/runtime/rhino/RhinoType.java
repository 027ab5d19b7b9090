package io.oblevik.runtime.rhino;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Script variable {@code type}: converts any script value to the engine's types. The optional second argument of
 * getNumber / getDecimal is the scale the value is rounded to (half up).
 */
public class RhinoType {

    public Integer getInteger(Object value) {
        return ScriptValues.toInteger(value);
    }

    public Double getNumber(Object value) {
        return ScriptValues.toDouble(value);
    }

    public Double getNumber(Object value, Object scale) {
        BigDecimal d = ScriptValues.toDecimal(value, ScriptValues.toInteger(scale));
        return d == null ? null : d.doubleValue();
    }

    public BigDecimal getDecimal(Object value) {
        return ScriptValues.toDecimal(value);
    }

    public BigDecimal getDecimal(Object value, Object scale) {
        return ScriptValues.toDecimal(value, ScriptValues.toInteger(scale));
    }

    public Date getDate(Object value) {
        return ScriptValues.toDate(value);
    }

    public Boolean getBoolean(Object value) {
        return ScriptValues.toBoolean(value);
    }

    public String getString(Object value) {
        return ScriptValues.toStr(value);
    }
}
