/*
 * Outcome levels of an import; PUBLISHED is left out of the import-related list.
 */
package io.oblevik.core.imports;

public enum GeneralImportStatus {
    PUBLISHED,
    OK,
    SKIP,
    WARNING,
    ERROR;

    private static final GeneralImportStatus[] IMPORTED_RELATED_STATUES = {OK, SKIP, WARNING, ERROR};

    /**
     * Returns the shared static array itself, so a caller writing into it changes it for every
     * later caller.
     */
    public static GeneralImportStatus[] getImportRelatedStatues() {
        return IMPORTED_RELATED_STATUES;
    }

    public boolean isOk() {
        return this == OK;
    }

    public boolean isSkipped() {
        return this == SKIP;
    }

}
