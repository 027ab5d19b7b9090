package io.oblevik.core.mp.context;

public interface ContextInspector {

    /**
     * Context passes its current profile code as parameterCode, and these two get paths with
     * indices removed.
     */
    boolean isCollection(String path, String parameterCode);
    boolean isSubPath(String path, String parameterCode);

    void invalidateIsCollectionCache();
    void invalidateIsSubPathCache();

    String getType(String path, String parameterCode);
}
