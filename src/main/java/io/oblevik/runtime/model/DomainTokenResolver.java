package io.oblevik.runtime.model;

/**
 * Path tokens of domain elements: an element is addressed as "/collection[code]" below its
 * parent's path.
 */
public final class DomainTokenResolver {

    private DomainTokenResolver() {
    }

    public static String resolveFullToken(String collectionCode, String code) {
        return "/" + collectionCode + "[" + code + "]";
    }

    /**
     * The path of a child below a parent path; the root path is "/".
     */
    public static String childPath(String parentPath, String collectionCode, String code) {
        String base = parentPath == null || parentPath.equals("/") ? "" : parentPath;
        return base + resolveFullToken(collectionCode, code);
    }
}
