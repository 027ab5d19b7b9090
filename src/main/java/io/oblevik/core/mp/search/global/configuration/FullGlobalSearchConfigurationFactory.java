/*
 * Builds a preset GlobalSearchConfiguration for a broad like-search over the given codes. Search
 * flags are set first, then search elements and their extra settings are registered per category,
 * and each category entry is created on the configuration as a side effect. DOMAIN, FUNCTION, FLOW
 * and PARAMETER are always included, and PARAMETER_MATRIX only when matrix search is allowed.
 */
package io.oblevik.core.mp.search.global.configuration;

import io.oblevik.core.mp.api.dto.worksession.WorkSession;
import io.oblevik.core.mp.search.global.util.ParameterMatrixSearchMode;

import java.util.Set;

public final class FullGlobalSearchConfigurationFactory {

    /**
     * Throwing here blocks instantiation even through reflection; the class offers only static
     * builders.
     */
    private FullGlobalSearchConfigurationFactory() {
        throw new UnsupportedOperationException("Not allowed");
    }

    /**
     * builds a like-search configuration over domain attribute values, function and flow bodies, parameter levels
     * and, when allowed, parameter matrix cells; regex search of function bodies is enabled
     */
    public static GlobalSearchConfiguration buildFullConfig(Set<String> codes, boolean canSearchWithinMatrix, WorkSession workSession) {
        return buildFullConfig(codes, canSearchWithinMatrix, true, workSession);
    }

    public static GlobalSearchConfiguration buildFullConfig(Set<String> codes, boolean canSearchWithinMatrix, boolean regexSearchFunctionBody, WorkSession workSession) {
        GlobalSearchConfiguration configuration = new GlobalSearchConfiguration(codes);
        // All three flags are switched on regardless of the arguments.
        configuration.setBreakOnFirstMatch(true);
        configuration.setLikeSearch(true);
        configuration.setConsiderAllPossiblePerspectives(true);
        configuration.addSearchElement(
                GlobalSearchCategory.DOMAIN,
                GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE
        );
        configuration.addSearchElement(
                GlobalSearchCategory.FUNCTION,
                GlobalSearchElement.FUNCTION_BODY
        );
        // The regex flag is stored as a boxed Boolean under REGEX_SEARCH_FUNCTION_BODY of
        // FUNCTION_BODY, so getAdditionalConfig hands back a Boolean for it.
        configuration.addAdditionalConfig(
                GlobalSearchCategory.FUNCTION,
                GlobalSearchElement.FUNCTION_BODY,
                CategoryConfiguration.AdditionalConfigKey.REGEX_SEARCH_FUNCTION_BODY,
                regexSearchFunctionBody
        );
        configuration.addSearchElement(
                GlobalSearchCategory.FLOW,
                GlobalSearchElement.FLOW_BODY
        );
        // Only the level code and level source elements of PARAMETER are searched, not the
        // parameter code or description that the category also lists.
        configuration.addSearchElement(
                GlobalSearchCategory.PARAMETER,
                GlobalSearchElement.PARAMETER_LEVEL_CODE
        );
        configuration.addSearchElement(
                GlobalSearchCategory.PARAMETER,
                GlobalSearchElement.PARAMETER_LEVEL_SOURCE
        );
        // Example: with canSearchWithinMatrix false, the result holds four categories and
        // workSession is never read.
        if(canSearchWithinMatrix) {
            configuration.addSearchElement(
                    GlobalSearchCategory.PARAMETER_MATRIX,
                    GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE
            );
            configuration.addAdditionalConfig(
                    GlobalSearchCategory.PARAMETER_MATRIX, GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                    CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE,
                    ParameterMatrixSearchMode.CURRENT_VIEW
            );
            // The work session id is added only when matrix search is allowed and a session is
            // given; a null session leaves the matrix element with just the CURRENT_VIEW search
            // mode setting.
            if(workSession != null) {
                configuration.addAdditionalConfig(
                        GlobalSearchCategory.PARAMETER_MATRIX, GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                        CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID,
                        workSession.getId()
                );
            }
        }
        return configuration;
    }

}
