/*
 * Two boolean queries; nothing here requires isNew and isOld to disagree.
 */
package io.oblevik.core;

public interface StudioEnvironment {
    public boolean isNew();

    public boolean isOld();
}
