/*
 * Groups the search elements into categories, with each constant listing the elements that belong
 * to it.
 */
package io.oblevik.core.mp.search.global.configuration;

import lombok.Getter;

public enum GlobalSearchCategory {

    PARAMETER(
            GlobalSearchElement.PARAMETER_CODE,
            GlobalSearchElement.PARAMETER_DESCRIPTION,
            GlobalSearchElement.PARAMETER_LEVEL_CODE,
            GlobalSearchElement.PARAMETER_LEVEL_SOURCE),
    PARAMETER_MATRIX(
            GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE),
    FUNCTION(
            GlobalSearchElement.FUNCTION_CODE,
            GlobalSearchElement.FUNCTION_BODY,
            GlobalSearchElement.FUNCTION_TAG),
    FLOW(
            GlobalSearchElement.FLOW_CODE,
            GlobalSearchElement.FLOW_BODY,
            GlobalSearchElement.FLOW_TAG
    ),
    DOMAIN(
            GlobalSearchElement.DOMAIN_ELEMENT_CODE,
            GlobalSearchElement.DOMAIN_ATTRIBUTE_CODE,
            GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE,
            GlobalSearchElement.DOMAIN_ELEMENT_TAG
    ),
    CONTEXT(
            GlobalSearchElement.CONTEXT_TYPE_NAME,
            GlobalSearchElement.CONTEXT_ATTRIBUTE_NAME
    );

    /**
     * The getter returns the backing array rather than a copy, so writing to it changes the
     * constant for every caller.
     */
    @Getter
    private final GlobalSearchElement[] searchElements;

    /**
     * Nothing ties this array to what is searched: GlobalSearchConfiguration.addSearchElement
     * accepts any element for any category.
     */
    GlobalSearchCategory(GlobalSearchElement... elements) {
        this.searchElements = elements;
    }

}
