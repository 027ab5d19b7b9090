package io.oblevik.core.mp.context;

public interface ContextInspector {

    /**
     * Context passes its current profile code as currentProfileCode, and these two get paths with
     * indices removed.
     */
    boolean isCollection(String path, String currentProfileCode);
    boolean isSubPath(String path, String currentProfileCode);

    void invalidateIsCollectionCache();
    void invalidateIsSubPathCache();

    String getType(String path, String currentProfileCode);
}
