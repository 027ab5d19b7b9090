package io.oblevik.core.imports.domain.xml;

/**
 * Builds the path segment "/code[typeCode]" of a collection; segments are concatenated from the root type.
 */
public final class CollectionPathBuilder {

    private CollectionPathBuilder() {
    }

    public static String getCollectionPath(String collectionCode, String collectionTypeCode) {
        return "/" + collectionCode + "[" + collectionTypeCode + "]";
    }
}
