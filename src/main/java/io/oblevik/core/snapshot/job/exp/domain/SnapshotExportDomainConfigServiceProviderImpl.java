/*
 * A Spring component that answers every element configuration with the same service, the bean
 * qualified "fullExport". The configuration argument plays no part in the choice.
 */
package io.oblevik.core.snapshot.job.exp.domain;

import io.oblevik.core.snapshot.configuration.exp.ElementConfiguration;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The only domain configuration service is the full export of the stored domain.
 */
@Component
public class SnapshotExportDomainConfigServiceProviderImpl implements SnapshotExportDomainConfigServiceProvider {

    private final DomainConfigExportService fullExportService;

    /**
     * The qualifier picks which DomainConfigExportService bean is injected.
     */
    public SnapshotExportDomainConfigServiceProviderImpl(@Qualifier("fullExport") DomainConfigExportService fullExportService) {
        this.fullExportService = fullExportService;
    }

    @Override
    public DomainConfigExportService getConfigService(ElementConfiguration elementConfiguration) {
        // The same instance is returned on every call.
        return fullExportService;
    }
}
