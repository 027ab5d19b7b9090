/*
 * Wraps the inherited container of configuration items for one snapshot element, and its toString
 * prints only the container's items collection.
 */
package io.oblevik.core.snapshot.configuration.exp;

import io.oblevik.common.utils.configuration.BasicConfigurationContainer;
import io.oblevik.core.snapshot.SnapshotElement;

public class ElementConfiguration extends BasicConfigurationContainer<SnapshotElement> {

    @Override
    public String toString(){
        return items.toString();
    }
}
