package io.oblevik.core.mp.search.global.configuration;

/**
 * enumerates possible global-search related "objects" where find usages functionality could be triggered from
 */
public enum FindUsagesTarget {

    /**
     * Stored on GlobalSearchConfiguration as findUsagesTarget; it stays null unless set.
     */
    FUNCTION, DECISION_TABLE, FLOW

}
