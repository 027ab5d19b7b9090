/*
 * Exposes an item's id, name, last modifier and modification date.
 */
package io.oblevik.core.mp.api.picker;

import java.util.Date;

public interface Pickable {
    Integer getId();
    String getName();
    String getModifiedBy();
    Date getModifiedDate();
}
