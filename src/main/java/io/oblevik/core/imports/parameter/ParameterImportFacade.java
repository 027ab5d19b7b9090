/*
 * Declares the import entry points for one parameter, one overload per configuration kind (entries
 * fetched by an executor, entries already fetched as rows, or an AI model source), plus bulk
 * deletion by parameter code. Each import returns a single result, while deletion returns one
 * result per parameter handled and can report progress to a listener.
 */
package io.oblevik.core.imports.parameter;

import io.oblevik.core.imports.ProgressListener;
import io.oblevik.core.imports.parameter.configuration.AiModelSourceImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.EntriesFetchExecutorImportConfiguration;
import io.oblevik.core.imports.parameter.configuration.PreFetchedEntriesImportConfiguration;

import java.util.Collection;
import java.util.Set;

/**
 * Allows to import and delete specified parameters.
 *
 */
public interface ParameterImportFacade {

    ParameterImportResult importParameter(EntriesFetchExecutorImportConfiguration importConfiguration,
            String currentProfileCode);

    ParameterImportResult importParameter(PreFetchedEntriesImportConfiguration importConfiguration,
            String currentProfileCode);
    
    ParameterImportResult importParameter(AiModelSourceImportConfiguration importConfiguration, String currentProfileCode);

    /**
     * deleteGivenCodes decides whether the codes name the parameters to delete or the ones to
     * keep.
     */
    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes, String currentProfileCode);

    Collection<ParameterRemovalResult> deleteParameters(Set<String> parameterCodes, boolean deleteGivenCodes,
            ProgressListener progressListener, String currentProfileCode);

}
