/*
 * Exposes a parameter name, the first level value and an id.
 */
package io.oblevik.core.mp.dao.parameter.entry;

public interface ParameterEntryView {

    String getParameterName();
    String getLevel1();
    int getId();
}
